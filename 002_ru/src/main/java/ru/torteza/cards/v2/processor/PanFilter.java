/*
 * Contract for PAN screening: a three-way validation verdict and an IIN check.
 */
package ru.torteza.cards.v2.processor;

public interface PanFilter
{
    FilterResult validate(String pan);

    boolean checkIIN(String pan);

    public static enum FilterResult
    {
        Valid,
        Invalid,
        NeedCapture,
    }
}
