/*
 * Drives the Alarm controller as a watchdog with two daemon threads sharing one AlarmApi. The
 * pinger sends the timer command periodically. The inquiry thread polls the state byte every 250
 * ms, compares each bit of interest with the previous poll, and hands changes to an EventProxy,
 * which debounces them before listeners are notified. Every port access runs inside code
 * synchronized on this object, so the threads and resetModem callers never interleave open,
 * command and close.
 */
package ru.torteza.hardware.device.watchdog.alarm;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.hardware.device.watchdog.EventListener;
import ru.torteza.hardware.device.watchdog.WatchDogSettings;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class AlarmWatchDog extends BaseWatchDog {

    public static enum State {
        On, Off, NotChanged
    };
    private final AlarmApi api;
    private final DeviceInfo info;
    private final Logger log = Logger.getLogger("watchdog");
    private final Map<Integer, EventListener.Event.Channel> switchMap;
    /**
     * State byte from the previous poll. It starts at 0, so on the first poll every set bit of
     * interest is reported as On.
     */
    private int currentSwitchState;
    EventProxy proxy;

    /**
     * Settings must be non-null because its switch map is read here. The map is kept by reference,
     * so switches added later are polled too.
     */
    public AlarmWatchDog(SerialPort serialPort, WatchDogSettings settings) {
        log.setAdditivity(false);
        this.api = new AlarmApi(serialPort);
        this.switchMap = settings.getSwitchMap();
        this.info = new DeviceInfo(DeviceType.Alarm);
        this.info.setVendor("Аларм");
        this.info.setPort(serialPort.getName());
        this.proxy = new EventProxy(this);
        Thread th = new Thread(new WatchDogThread(), "AlarmWatchDogPinger");
        Thread thInq = new Thread(new WatchDogInquriyThread(), "AlarmWatchDogInquiry");

        th.setDaemon(true);
        th.start();
        thInq.setDaemon(true);
        thInq.start();

    }

    @Override
    public synchronized void resetModem() throws IOException {
        try {
            api.open();
            api.resetModem();
        } catch (IOException ex) {
            throw ex;
        } finally {
            api.close();
        }

    }

    private synchronized void resetTimer() throws IOException {
        try {
            api.open();
            api.startTimer();
        } catch (IOException ex) {
            throw ex;
        } finally {
            api.close();
        }
    }

    /**
     * Prefers a byte the controller sent unasked; only when none is buffered does it send the
     * device-state query. Either result is treated as a switch bitmask.
     */
    private synchronized int getState() throws IOException {
        int newState;
        try {
            api.open();
            Integer tmp = api.getSwitchState();
            if (tmp == null) {
                newState = api.getDeviceState();

            } else {
                newState = (int) tmp;
            }

        } catch (IOException ex) {
            throw ex;
        } finally {
            api.close();
        }
        return newState;
    }

    private class WatchDogThread implements Runnable {

        @Override
        public void run() {
            log.info("Start thread");
            ThreadUtil.sleep(120000);
            Thread curTh = Thread.currentThread();
            // The first timer command follows a 120000 ms delay. A failed write is only logged,
            // and the next one follows 10000 ms later.
            while (!curTh.isInterrupted()) {
                try {
                    resetTimer();
                } catch (IOException ex) {
                    log.error("Ошибка при сбросе таймера: ", ex);
                }
                ThreadUtil.sleep(10000);
            }
            log.info("Stop thread");
        }
    }

    private class WatchDogInquriyThread implements Runnable {

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    ThreadUtil.sleep(250);
                    int newState = getState();
                    // Each configured key is tested as a mask. For example, with previous state
                    // 0x00, new state 0x03 and map {0x01→Safe, 0x02→TopBox}, both Safe and TopBox
                    // get Opened.
                    for (Integer switchid : switchMap.keySet()) {
                        State state1 = getNewSensorState(switchid, newState);
                        EventListener.EventPair ev = getSwitchEvent(switchid, state1);
                        if (ev != null) {
                            proxy.addEventPair(ev);
                        }
                    }
                    State state;
                    // Burst and tilt are reported regardless of the map, and only on a rising bit,
                    // as Trigged on DashSensor and TiltSensor.
                    state = getNewSensorState(AlarmApi.SWITCH_BURST, newState);
                    if (state == State.On) {
                        proxy.addEventPair(new EventListener.EventPair(EventListener.Event.Channel.DashSensor, EventListener.Event.Type.Trigged));
                    }
                    state = getNewSensorState(AlarmApi.SWITCH_TILT, newState);
                    if (state == State.On) {
                        proxy.addEventPair(new EventListener.EventPair(EventListener.Event.Channel.TiltSensor, EventListener.Event.Type.Trigged));
                    }
                    // Updated only after all comparisons, so every check in this round sees the
                    // same previous state. After an IOException it keeps the old value.
                    currentSwitchState = newState;

                } catch (IOException ex) {
                    log.error("Ошибка при опросе датчиков: ", ex);
                } finally {
                    // Uses the same monitor as the synchronized methods, so this close cannot cut
                    // into a pinger command in progress.
                    synchronized (AlarmWatchDog.this) {
                        api.close();
                    }
                }
            }

        }

        /**
         * Maps On to Opened and Off to Closed, and returns null for an unmapped switch or
         * NotChanged.
         */
        private EventListener.EventPair getSwitchEvent(int sw, State state) {
            if (switchMap.get(sw) != null) {
                switch (state) {
                    case On:
                        EventListener.Event.Type type = EventListener.Event.Type.Opened;
                        return new EventListener.EventPair(switchMap.get(sw), type);
                    case Off:
                        type = EventListener.Event.Type.Closed;
                        return new EventListener.EventPair(switchMap.get(sw), type);
                }
            }
            return null;
        }
    }

    private int getBit(int source, int mask) {
        if ((source & mask) == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * For mask 0x20, old 0x00 with new 0x20 gives On, old 0x20 with new 0x00 gives Off, and equal
     * bits give NotChanged.
     */
    public State getNewSensorState(int sensor, int newState) {
        State state;
        state = State.NotChanged;
        if (getBit(newState, sensor) != getBit(currentSwitchState, sensor)) {
            int oneState = getBit(newState, sensor);
            switch (oneState) {
                case 0:
                    state = State.Off;
                    break;
                case 1:
                    state = State.On;
                    break;
            }
        }
        return state;
    }

    @Override
    public DeviceInfo getInfo() {
        return this.info;
    }
}
