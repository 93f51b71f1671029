/*
 * Service list callbacks: editing the chosen service, or pressing next or previous.
 */
package ru.torteza.gui.screen.content.ukgioc;

public interface UkGiocServicesScreenListener {

    void onEdit(ServiceValue service);

    void onNextPress();

    void onPrevPress();
}
