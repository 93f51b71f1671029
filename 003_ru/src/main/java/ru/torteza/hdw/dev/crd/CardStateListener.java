package ru.torteza.hdw.dev.crd;

public interface CardStateListener {
    final static int STATE_0 = 0; //Не определен
    final static int STATE_1 = 1; //Ожидание карты
    final static int STATE_2 = 2; //Карта вставлена
    final static int STATE_3 = 3; //Карта захвачена драйвером
    final static int STATE_4 = 4; //Карта изъята из устройства
    final static int STATE_5 = 5; //Карта изъята из кардридера позитирвно

    /**
     * Receives one of the STATE_ codes above.
     */
    void onCardState(int cardState);
}
