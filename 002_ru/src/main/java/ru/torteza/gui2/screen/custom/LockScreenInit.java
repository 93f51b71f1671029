/*
 * Holds the values a lock screen is set up with: locale, dealer, point, an error text and a
 * warning text. Every field is set once in the constructor and only read back through getters,
 * with no setters. None of them is checked, so the error and warning texts may be null.
 */
package ru.torteza.gui2.screen.custom;

import java.util.Locale;

import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;

public class LockScreenInit {

    private Locale locale;
    private Dealer dealer;
    private Point point;
    private String error;
    private String warning;

    public LockScreenInit(Locale locale, Dealer dealer, Point point, String error, String warning) {
        this.locale = locale;
        this.dealer = dealer;
        this.point = point;
        this.error = error;
        this.warning = warning;
    }

    public Dealer getDealer() {
        return dealer;
    }

    public Locale getLocale() {
        return locale;
    }

    public Point getPoint() {
        return point;
    }

    public String getError() {
        return error;
    }

    public String getWarning() {
        return warning;
    }
}
