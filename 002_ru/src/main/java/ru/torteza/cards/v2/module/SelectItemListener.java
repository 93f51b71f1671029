/*
 * Callbacks returning the object chosen from a selection, or a cancel.
 */
package ru.torteza.cards.v2.module;

public interface SelectItemListener
{
    public void onSelect(Object object);

    public void onCancel();
}
