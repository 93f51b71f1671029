package ru.torteza.gui.screen.content.ukgioc;

public interface UkGiocNavigateListener {

    /**
     * Shared by the confirm, counter-edit and service-edit screens.
     */
    void onNextPress();

    void onPrevPress();

    /**
     * Вызывается если неправильно введено значение счетчика или услуги
     */
    void onInputError();

}
