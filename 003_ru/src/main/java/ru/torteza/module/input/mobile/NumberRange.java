/*
 * One capacity range: inclusive begin and end number strings plus the service id that owns them.
 */
package ru.torteza.module.input.mobile;

public final class NumberRange {
    
    private String begin;
    private String end;
    private int service;

    public NumberRange(String begin, String end, int service) {
        
        this.begin = begin;
        this.end = end;
        this.service = service;
    }

    private String getBegin() {
        return begin;
    }

    private String getEnd() {
        return end;
    }

    public final int getService() {
        return service;
    }

    /**
     * True when begin <= the first argument and end >= the second, compared lexicographically.
     * This matches numeric order only for equal-length strings; e.g. "9000000000".."9009999999"
     * covers "9001234567".
     */
    public final boolean covers(String begin, String end1) {
        
        return this.begin.compareTo(begin) <= 0 && 
                             this.end.compareTo(end1) >= 0;
    }

    @Override
    public final String toString() {
        
        return "begin=" + begin + " end=" + end + " serv=" + service;
    }
}
