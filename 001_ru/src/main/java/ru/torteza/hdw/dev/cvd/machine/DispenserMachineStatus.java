/*
 * Snapshot of the machine that DispenserMachine.getStatus builds: one DispenserInfo per dispenser
 * with its number, card type, box counts and a coarse status. Gson names fix the JSON keys, and
 * the Keep annotations stop ProGuard from renaming or removing the classes and members those names
 * rely on.
 */
package ru.torteza.hdw.dev.cvd.machine;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;
import proguard.annotation.KeepGettersSetters;

import ru.torteza.hdw.dev.cvd.CardType;

@Keep
@KeepClassMembers
@KeepGettersSetters
public class DispenserMachineStatus {

    @Keep
    @KeepClassMembers
    public enum DispenserStatus {
        @SerializedName("Ok") Ok,
        @SerializedName("Failure") Failure,
        @SerializedName("NearEmpty") NearEmpty,
        @SerializedName("Empty") Empty
    }

    @Keep
    @KeepClassMembers
    @KeepGettersSetters
    public static class DispenserInfo {

        @SerializedName("deviceId")
        private final int deviceId;

        @SerializedName("cardType")
        private final CardType cardType;

        /**
         * Holds box 0's count for this dispenser, the same value that also appears among the
         * boxes.
         */
        @Deprecated
        @SerializedName("count")
        private final int count;

        @SerializedName("status")
        private final DispenserStatus status;

        @SerializedName("boxes")
        private final List<DispenserMachineBox> boxes;

        /**
         * The boxes list is kept as given, and deviceId is only the dispenser's number, not a full
         * device id.
         */
        public DispenserInfo(int deviceId, CardType cardType, int count, DispenserStatus status, List<DispenserMachineBox> boxes) {
            this.deviceId = deviceId;
            this.cardType = cardType;
            this.count = count;
            this.status = status;
            this.boxes = boxes;
        }

        @Override
        public String toString() {
            return "DispenserInfo{" +
                    "deviceId=" + deviceId +
                    ", cardType=" + cardType +
                    ", count=" + count +
                    ", status=" + status +
                    ", boxes=" + boxes +
                    '}';
        }
    }

    @SerializedName("dispensers")
    private final List<DispenserInfo> dispensers;

    public DispenserMachineStatus(List<DispenserInfo> dispensers) {
        this.dispensers = dispensers;
    }

    public List<DispenserInfo> getDispensers() {
        return dispensers;
    }

    @Override
    public String toString() {
        return "DispenserMachineStatus{" +
                "dispensers=" + dispensers +
                '}';
    }
}
