/*
 * Describes one card issue request handed to DispenserMachine: the session, the card type name
 * that selects a dispenser, a device id, and a listener that receives the job's progress as
 * DispenserEvent values. The session, card type and device id carry explicit Gson names.
 */
package ru.torteza.hdw.dev.cvd.machine;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;
import proguard.annotation.KeepGettersSetters;

@Keep
@KeepClassMembers
@KeepGettersSetters
public class DispenserJob {

    @Keep
    @KeepClassMembers
    public enum Event {Failure, Issued, Taken, Captured}

    @Keep
    @KeepClassMembers
    @KeepGettersSetters
    public static class DispenserEvent {
        private final Event event;
        private final String barcode;

        /**
         * Event without a barcode; DispenserMachine sends Failure, Captured and Taken this way.
         */
        public DispenserEvent(Event event) {
            this(event, null);
        }

        /**
         * In DispenserMachine only an Issued event carries a barcode, and even that one is null
         * when no scan arrived first.
         */
        public DispenserEvent(Event event, String barcode) {
            if (event == null) throw new IllegalArgumentException("Event is null");
            this.event = event;
            this.barcode = barcode;
        }

        public Event getEvent() {
            return event;
        }

        public String getBarcode() {
            return barcode;
        }

        @Override
        public String toString() {
            return "DispenserEvent{" +
                    "event=" + event +
                    ", barcode='" + barcode + '\'' +
                    '}';
        }
    }

    /**
     * Receives the job's events as DispenserMachine translates the dispenser's states.
     */
    public interface Listener {
        void onEvent(DispenserEvent event);
    }

    @SerializedName("sessionId")
    private final UUID sessionId;
    @SerializedName("cardType")
    private final String cardType;
    @SerializedName("deviceId")
    private final Integer deviceId;

    private final Listener listener;

    public DispenserJob(UUID sessionId, String cardType, Integer deviceId, Listener listener) {
        // DispenserMachine matches this exact string against its dispensers' card types, so a
        // blank type is rejected here; sessionId and deviceId may be null.
        if (cardType == null || cardType.isBlank()) throw new IllegalArgumentException("Card type required");
        if (listener == null) throw new IllegalArgumentException("Listener required");

        this.sessionId = sessionId;
        this.cardType = cardType;
        this.deviceId = deviceId;
        this.listener = listener;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public String getCardType() {
        return cardType;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public Listener getListener() {
        return listener;
    }

    @Override
    public String toString() {
        return "DispenserJob{" +
                "sessionId=" + sessionId +
                ", cardType='" + cardType + '\'' +
                ", deviceId=" + deviceId +
                ", listener=" + listener +
                '}';
    }
}
