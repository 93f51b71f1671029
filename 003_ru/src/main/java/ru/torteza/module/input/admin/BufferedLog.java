/*
 * Keeps a bounded, thread-safe buffer of recent log lines. onLine drops null or empty lines, and
 * addLine evicts the oldest entry once the buffer is full and shortens long lines. drainLines
 * returns everything collected so far and empties the buffer. All three share one monitor, so a
 * drain never sees a half-added line.
 */
package ru.torteza.module.input.admin;

import java.util.LinkedList;

import ru.torteza.module.input.admin.log.LogListener;

public final class BufferedLog implements LogListener {

    private int lineCount;
    private int lineMaxLength;
    private LinkedList<String> lines;

    public BufferedLog(Integer lineCount, Integer lineMaxLen) {
        lines = new LinkedList<String>();
        // Null arguments fall back to 300 lines and 200 characters per line.
        this.lineCount = lineCount == null ? 300 : lineCount;
        this.lineMaxLength = lineMaxLen == null ? 200 : lineMaxLen;
    }

    @Override
    public final synchronized void onLine(final String string) {
        if (string == null || string.isEmpty()) {
            return;
        }
        addLine(string);
    }

    private synchronized void addLine(String string) {
        // With the default limit of 300, the 301st line first removes the oldest, so for a
        // positive lineCount the size never goes past the limit.
        if (lines.size() >= this.lineCount) {
            lines.removeFirst();
        }
        // A 250-character line with the default limit keeps its first 200 characters; a line
        // exactly at the limit is cut to its own length and so stays unchanged.
        lines.addLast(string.length() >= lineMaxLength ? string.substring(0, lineMaxLength) : string);
    }

    public final synchronized LinkedList<String> drainLines() {
        // Copying before clearing gives the caller its own list while new lines start filling an
        // empty buffer.
        LinkedList<String> drain = new LinkedList<>(lines);
        lines.clear();
        return new LinkedList<>(drain);
    }

}
