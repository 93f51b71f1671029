/*
 * Reads one card track by number; the constants name tracks 1 to 3.
 */
package ru.torteza.hdw.dev.crd;

public interface TrackReader {
    final static int TRACK_1 = 1;
    final static int TRACK_2 = 2;
    final static int TRACK_3 = 3;

    String readTrack(int trackNumber)
            throws CardReaderException, TrackErrorException;

}
