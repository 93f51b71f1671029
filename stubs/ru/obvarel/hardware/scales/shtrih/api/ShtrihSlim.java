package ru.obvarel.hardware.scales.shtrih.api;

/**
 * Stand-in for the Shtrih-Slim scales' settings.
 */
public class ShtrihSlim {

    /**
     * Whether the scales' own keyboard works.
     */
    public enum KeyboardState {
        Blocked
    }
}
