package ru.torteza.app;

/**
 * Generic application interface
 * 
 */
public interface Application {
    public void start();
    /**
     * Close files, db, sockets
     */
    public void closeFiles();

    /**
     * Kept apart from closeFiles, so stopping and releasing resources can happen separately.
     */
    public void stop();

}
