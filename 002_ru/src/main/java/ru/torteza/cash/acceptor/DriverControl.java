/*
 * Event callbacks for an acceptor driver, each taking at most one int.
 */
package ru.torteza.cash.acceptor;

public interface DriverControl {
    public void onNote(int stacked);
    public void onProtectedNote(int value);
    public void onFroudNote(int value);
    public void onStackOut();
    public void onJamm();
    public void onRecover();    
}
