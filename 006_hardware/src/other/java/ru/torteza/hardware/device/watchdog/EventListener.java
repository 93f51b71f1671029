/*
 * Defines the callback contract for watchdog sensor events: an EventPair couples the sensor
 * Channel with the Type of change, and onEvent receives each pair. In the alarm driver, safe and
 * box switches yield Opened or Closed, while the vibration and tilt sensors yield only Trigged.
 */
package ru.torteza.hardware.device.watchdog;

public interface EventListener {

    public static class EventPair {

        private final Event.Channel channel;
        private final Event.Type type;

        public EventPair(Event.Channel channel, Event.Type type) {
            this.channel = channel;
            this.type = type;
        }

        public Event.Channel getChannel() {
            return channel;
        }

        public Event.Type getType() {
            return type;
        }
    }

    public static class Event {

        public static enum Channel {

            /**
             * Датчик сейфа
             */
            Safe,
            TopBox,
            BottomBox,
            /**
             * ДАтчик вибрации
             */
            DashSensor,
            /**
             * Датчик наклона
             */
            TiltSensor
        }

        public static enum Type {

            Opened, Closed, Trigged
        }
    }

    public void onEvent(EventPair p);
}
