/*
 * Carries a command's result code together with the track text it read, which stays null when
 * built from a code alone.
 */
package ru.torteza.hardware.crd.creator310;

final class TrackResult extends CommandResult2 {
    private final String track;

    public TrackResult(int code) {
        this(code, null);
    }

    public TrackResult(int code, String track) {
        super(code);
        this.track = track;
    }

    public final String getTrack() {
        return this.track;
    }
}
