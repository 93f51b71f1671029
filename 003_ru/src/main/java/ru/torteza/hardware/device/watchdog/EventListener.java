/*
 * Defines the callback that receives watchdog events and the immutable EventData it carries: which
 * channel (safe, boxes or sensors) fired and whether it opened, closed or triggered.
 */
package ru.torteza.hardware.device.watchdog;

import javax.xml.bind.annotation.XmlEnumValue;

public interface EventListener {
    void onEvent(final EventData event);

    public static final class Event {
        public static enum Type { Opened, Closed, Trigged }

        public static enum Channel {
            /**
             * Each XmlEnumValue equals the constant's own name, so JAXB reads and writes every
             * channel under that name.
             */
            @XmlEnumValue("Safe") Safe,
            @XmlEnumValue("TopBox") TopBox,
            @XmlEnumValue("BottomBox") BottomBox,
            @XmlEnumValue("DashSensor") DashSensor,
            @XmlEnumValue("TiltSensor") TiltSensor
        }
    }

    public static final class EventData {
        private final Event.Type type;
        private final Event.Channel channel;

        public EventData(Event.Channel channel, Event.Type type) {
            this.channel = channel;
            this.type = type;
        }

        public final Event.Type getType() {
            return type;
        }

        public final Event.Channel getChannel() {
            return channel;
        }
    }
}
