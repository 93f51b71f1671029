package ru.torteza.input.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Where a value taken from the environment is put before the form opens: the key, its title (or
 * the title's resource id) and the element flags.
 */
public class PrefillItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String title;
    private final String keyId;
    private final int flags;

    @JsonCreator
    public PrefillItem(@JsonProperty("key") String key, @JsonProperty("title") String title,
            @JsonProperty("keyId") String keyId, @JsonProperty("flags") int flags) {
        this.key = key;
        this.title = title;
        this.keyId = keyId;
        this.flags = flags;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getKeyId() {
        return keyId;
    }

    public int getFlags() {
        return flags;
    }

    @Override
    public String toString() {
        return "PrefillItem{key=" + key + ", title=" + title + ", keyId=" + keyId + ", flags=" + flags + '}';
    }
}
