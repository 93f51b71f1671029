/*
 * Counter list callbacks: editing the chosen counter, or pressing next or previous.
 */
package ru.torteza.gui.screen.content.ukgioc;

public interface UkGiocCountersScreenListener {

    void onEdit(CounterValue caunter);

    void onNextPress();

    void onPrevPress();
}
