/*
 * Describes one media file to play: id, optional service id, path, type, checksum, repeat count
 * and duration. It is Serializable because ManagerPL writes it to the player's object stream after
 * a PLAY code. Equality and hashing cover all seven fields.
 */
package ru.torteza.module.utils.managerpl;

import java.io.Serializable;
import java.util.Objects;

public class Track implements Serializable {
    /**
     * -1 when made by the no-argument constructor.
     */
    private int id;
    /**
     * Nullable; compared with Objects.equals.
     */
    private Integer idService;
    private String filePath;
    private String type;
    private long crc;
    /**
     * How many times in a row ManagerPL sends the track before choosing the next one; zero or less
     * plays it once.
     */
    private int numRepeats;
    private int durationSec;

    /**
     * Leaves every field empty: id -1, references null, numbers zero.
     */
    public Track() {
        this.id = -1;
        this.idService = null;
        this.filePath = null;
        this.type = null;
        this.crc = 0L;
        this.numRepeats = 0;
        this.durationSec = 0;
    }

    public Track(int id, Integer idService, String filePath, String type, long crc, int numRepeats, int durationSec) {
        this.id = id;
        this.idService = idService;
        this.filePath = filePath;
        this.type = type;
        this.crc = crc;
        this.numRepeats = numRepeats;
        this.durationSec = durationSec;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getNumRepeats() {
        return this.numRepeats;
    }

    public void setNumRepeats(int numRepeats) {
        this.numRepeats = numRepeats;
    }

    public int getDurationSec() {
        return this.durationSec;
    }

    public void setDurationSec(int durationSec) {
        this.durationSec = durationSec;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getCrc() {
        return this.crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public Integer getIdService() {
        return this.idService;
    }

    public void setIdService(Integer idService) {
        this.idService = idService;
    }

    @Override
    public String toString() {
        return "Track{id=" + this.id + ", filePath=" + this.filePath + ", type=" + this.type + ", crc=" + this.crc + ", numRepeats=" + this.numRepeats + ", durationSec=" + this.durationSec + '}';
    }

    /**
     * A change to any field, even the repeat count, makes two tracks unequal, and so also the
     * playlists that hold them.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!this.getClass().equals(obj.getClass())) {
            return false;
        }
        final Track t = (Track) obj;
        // filePath and type may be null, as on a track made by the default constructor.
        if (this.id == t.id && Objects.equals(this.idService, t.idService) && Objects.equals(this.filePath, t.filePath) && Objects.equals(this.type, t.type) && this.crc == t.crc && this.numRepeats == t.numRepeats && this.durationSec == t.durationSec) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same fields as equals, so equal tracks hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.id, this.idService, this.filePath, this.type, this.crc, this.numRepeats, this.durationSec);
    }
}
