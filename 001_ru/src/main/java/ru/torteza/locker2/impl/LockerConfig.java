package ru.torteza.locker2.impl;

/**
 * How often the locker reads its lines when no job waits.
 */
public class LockerConfig {

    private final long pollIntervalMs;

    public LockerConfig(long pollIntervalMs) {
        if (pollIntervalMs <= 0) throw new IllegalArgumentException("Poll interval must be positive: " + pollIntervalMs);
        this.pollIntervalMs = pollIntervalMs;
    }

    public long getPollIntervalMs() {
        return pollIntervalMs;
    }

    @Override
    public String toString() {
        return "LockerConfig{pollIntervalMs=" + pollIntervalMs + '}';
    }
}
