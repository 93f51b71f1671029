/*
 * TrackReader that returns null for every track number and never throws.
 */
package ru.torteza.hdw.dev.crd;

public class NullTrackReader implements TrackReader {
    @Override
    public String readTrack(int number) throws CardReaderException, TrackErrorException {
        return null;
    }
}
