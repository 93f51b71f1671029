package com.dgis.input.evdev;

/*
 * Stand-in for the Linux evdev input library (not here): the listener an input device hands each
 * event it reads.
 */
public interface d {

    void a(c event);
}
