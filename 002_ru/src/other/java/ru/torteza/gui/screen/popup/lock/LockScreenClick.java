/*
 * Holds a clicked area id and the time the object was created in milliseconds; both are set once
 * in the constructor.
 */
package ru.torteza.gui.screen.popup.lock;

public class LockScreenClick {

    private long time;

    private int areaId;

    public LockScreenClick(int areaId) {
        this.time = System.currentTimeMillis();
        this.areaId = areaId;
    }

    public int getAreaId() {
        return areaId;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "LockScreenClick[time=" + time + ",areaId=" + areaId + ']';
    }

}
