/*
 * Holds an ordered list of tracks with a start and end date and a default marker, plus a cursor
 * used to hand the tracks out in a cycle. nextTrack returns the track at the cursor and advances
 * it, wrapping to the start; rewind and stepBack move the cursor. Equality ignores the cursor and
 * the track order, so playlists rebuilt from the same data compare equal.
 */
package ru.torteza.module.utils.managerpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;

public class PlayList {

    private boolean defaultFlag;
    private ArrayList<Track> tracks;
    private Date startDate;
    private Date endDate;
    /**
     * Index of the track nextTrack returns next; it may equal the size until the next call wraps
     * it.
     */
    private int trackIndex;

    public PlayList(final Date dStart, final Date dEnd, final boolean defaultPL) {
        this.defaultFlag = defaultPL;
        this.tracks = new ArrayList<>();
        this.startDate = dStart;
        this.endDate = dEnd;
        this.trackIndex = 0;
    }

    public final boolean isDefault() {
        return this.defaultFlag;
    }

    public final ArrayList<Track> getTracks() {
        return this.tracks;
    }

    private void setTracks(final ArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    public final Date getStartDate() {
        return this.startDate;
    }

    private void setStartDate(final Date dStart) {
        this.startDate = dStart;
    }

    public final Date getEndDate() {
        return this.endDate;
    }

    private void setEndDate(final Date dEnd) {
        this.endDate = dEnd;
    }

    public final void addTrack(final Track track) {
        this.tracks.add(track);
    }

    public final void insertTrack(final int index, final Track track) {
        this.tracks.add(index, track);
    }

    public final int getTrackCount() {
        return this.tracks.size();
    }

    /**
     * Example: with three tracks and index 3, the index wraps, track 0 is returned and the index
     * becomes 1. Needs at least one track, since get(0) on an empty list throws
     * IndexOutOfBoundsException.
     */
    public final Track nextTrack() {
        if (this.trackIndex >= this.tracks.size()) {
            this.trackIndex = 0;
        }
        return this.tracks.get(this.trackIndex++);
    }

    private void removeTrack(final Track track) {
        this.tracks.remove(track);
    }

    private void removeTrackAt(final int index) {
        this.tracks.remove(index);
    }

    public final void rewind() {
        this.trackIndex = 0;
    }

    /**
     * Undoes one nextTrack call; from index 0 it moves to the last track.
     */
    public final void stepBack() {
        if (this.trackIndex > 0) {
            --this.trackIndex;
        } else {
            this.trackIndex = this.tracks.size() - 1;
        }
    }

    @Override
    public String toString() {
        return "PlayList{tracks=" + this.tracks + ", dStart=" + this.startDate + ", dEnd=" + this.endDate + ", nextTrackId=" + this.trackIndex + '}';
    }

    /**
     * Compares the tracks as sets of equal size, ignoring order and the cursor, so [A, A, B]
     * equals [A, B, B]. The dates must be the same objects or both null, since they are compared
     * with !=.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!this.getClass().equals(obj.getClass())) {
            return false;
        }
        final PlayList pl = (PlayList) obj;
        if (this.tracks.size() != pl.tracks.size()) {
            return false;
        }
        if (this.startDate != pl.startDate || this.endDate != pl.endDate) {
            return false;
        }
        for (Track t : this.tracks) {
            boolean isFind = false;
            for (Track tt : pl.tracks) {
                if (t.equals(tt)) {
                    isFind = true;
                    break;
                }
            }
            if (!isFind) {
                return false;
            }
        }
        for (Track t : pl.tracks) {
            boolean isFind = false;
            for (Track tt : this.tracks) {
                if (t.equals(tt)) {
                    isFind = true;
                    break;
                }
            }
            if (!isFind) {
                return false;
            }
        }
        return true;
    }

    /**
     * Built from the size, the track set and the dates, so equal playlists hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{this.tracks.size(), new HashSet<>(this.tracks), this.startDate, this.endDate});
    }
}
