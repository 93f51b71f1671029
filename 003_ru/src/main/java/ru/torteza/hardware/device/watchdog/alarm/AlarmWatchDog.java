package ru.torteza.hardware.device.watchdog.alarm;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.EventListener;
import ru.torteza.hardware.device.watchdog.EventDispatcher;
import ru.torteza.hardware.device.watchdog.WatchDogSettings;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

/**
 * The constructor starts two daemon threads: one polls the sensors every 250 ms and passes changes
 * to the throttle, the other resets the device periodically. Both reach the device only through
 * synchronized methods, so they never interleave with each other or with reset().
 */
public final class AlarmWatchDog  extends EventDispatcher {

    public static enum State {
        On, Off, NotChanged
    }

    private final AlarmProtocol device;
    private final DeviceInfo info;
    private final Logger log;

    private final Map<Integer, EventListener.Event.Channel> channels;
    EventThrottle throttle;

    /**
     * Holds the bit state from the previous successful poll. It starts at 0, so on the first poll
     * every set bit is reported as On.
     */
    private int lastState;

    public AlarmWatchDog(SerialPort serialPort, WatchDogSettings settings) {
        log = Logger.getLogger("watchdog");
        log.setAdditivity(false);

        device = new AlarmProtocol(serialPort);

        // — Mapping the switch metrics to their actual hardware channel ---
        channels = settings.getChannelMap();

        // — Describe the device
        info = new DeviceInfo(DeviceType.Alarm);
        info.setVendor("Аларм");
        info.setPort(serialPort.getName());

        // — Create the throttle to filter fast events --
        throttle = new EventThrottle(this);


        // — Init the reset pinger (every 10 s after a 2 min delay)
        Pinger pinger = new Pinger();
        Thread th = new Thread(pinger, "AlarmWatchDogPinger");

        // — Init the sensor inquiry
        SensorInquiry inquiry = new SensorInquiry();
        Thread thInq = new Thread(inquiry, "AlarmWatchDogInquiry");

        th.setDaemon(true);
        th.start();

        thInq.setDaemon(true);
        thInq.start();
    }

    @Override
    public final synchronized void reset() throws IOException {
        try {
            device.open();
            device.arm();
        } catch (IOException e) {
            throw e;
        } finally {
            device.close();
        }
    }

     private synchronized void pingDevice() throws IOException {
        try {
            device.open();
            device.reset();
        } catch (IOException e) {
            throw e;
        } finally {
            device.close();
        }
    }

    private synchronized int readState() throws IOException   {
        try {
            device.open();
            Integer tmp;
            // A byte the device sent on its own and that is already buffered is taken as the
            // state. The status is requested explicitly only when nothing is waiting.
            return (tmp = device.pollState()) == null ? device.readStatus() : tmp;
        } catch (IOException ex) {
            throw ex;
        } finally {
            device.close();
        }
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return info;
    }

    final class SensorInquiry implements Runnable {

        @Override
        public final void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    ThreadUtil.sleep(250);

                    int newState = readState();

                    // — Track binary state transitions as event pairs
                    for (int switchid : channels.keySet()) {
                        // lastState is updated only after every switch and sensor has been
                        // checked, so all checks in one pass compare against the same previous
                        // state.
                        State state = AlarmWatchDog.this.stateOf(switchid, newState);
                        EventListener.EventData ev = eventFor(switchid, state);
                        if (ev != null) {
                            throttle.submit(ev);
                        }
                    }

                    // — Dash (64) and tilt (32) sensors only report when triggered
                    State state;
                    // Dash and tilt produce an event only on a 0 to 1 transition; going back to 0
                    // is ignored.
                    if ((state = AlarmWatchDog.this.stateOf(64, newState)) == State.On) {
                        throttle.submit(new EventListener.EventData(EventListener.Event.Channel.DashSensor,
                                EventListener.Event.Type.Trigged));
                    }

                    if ((state = AlarmWatchDog.this.stateOf(32, newState)) == State.On) {
                        throttle.submit(new EventListener.EventData(EventListener.Event.Channel.TiltSensor,
                                EventListener.Event.Type.Trigged));
                    }
                    // — As final operations, update state so the next diff
                    // is based on the last actual hardware state
                    lastState = newState;

                } catch (IOException ex) {
                    // After a failed poll lastState is left unchanged, so the next successful poll
                    // is compared with the last good state.
                    log.error("Ошибка при опросе датчиков: ", ex);
                } finally {
                    synchronized (AlarmWatchDog.this) {
                        device.close();
                    }
                }
            }
        }

        /**
         * Builds the event for a mapped switch whose state has changed
         *
         * @param sw switch bit mask
         * @param state new state of the switch
         * @return the event, or null if the switch is not mapped or unchanged
         */
        private EventListener.EventData eventFor(int sw, State state) {
            if (channels.get(sw) != null) {
                switch (state) {
                    case On:
                        return new EventListener.EventData(channels.get(sw), EventListener.Event.Type.Opened);
                    case Off:
                        return new EventListener.EventData(channels.get(sw), EventListener.Event.Type.Closed);
                    default:
                        return null;
                }
            }
            return null;
        }

    }

    final class Pinger implements Runnable {

        @Override
        public final void run() {
            log.info("Start thread");
            int delay = 2 * 60 * 1000;
            ThreadUtil.sleep(delay);

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    pingDevice();
                } catch (IOException ex) {
                    log.error("Ошибка при сбросе таймера: ", ex);
                }

                // — Sleep the thread until the reset interval is up
                ThreadUtil.sleep(1 * 10 * 1000);
            }
            log.info("Stop thread");
        }
    }

    /**
     * Returns 1 if any bit of the mask is set in the source, else 0
     *
     * @param source value to test
     * @param mask bit mask
     * @return 0 or 1
     */
    private static int bitOf(int source, int mask) {
        return ((source & mask) == 0 ? 0 : 1);
    }

    /**
     * Example with sensor 4: lastState 0b001 and newState 0b101 gives On. With sensor 1 the same
     * values give NotChanged. A mask with several bits counts as set if any of its bits is set.
     */
    public final State stateOf(int sensor, int newState) {

        if (AlarmWatchDog.bitOf(newState, sensor) != AlarmWatchDog.bitOf(lastState, sensor)) {
            int oneState;
            switch ((oneState = AlarmWatchDog.bitOf(newState, sensor))) {
                case 1:
                    return State.On;
                case 0:
                    return State.Off;

            }
        }
        return State.NotChanged;
    }

}
