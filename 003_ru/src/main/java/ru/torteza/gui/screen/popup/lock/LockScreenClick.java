/*
 * Records one click on a lock screen as an area id plus the wall-clock time in milliseconds taken
 * when the object is built; both values stay fixed after construction.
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
    
    public long getTime(){
        return time;
    }
    
    @Override
    public String toString(){
        return new StringBuilder("LockScreenClick[").
                append("time=").append(time).
                append(",areaId=").append(areaId).
                append(']').toString();
    }
    
}
