/*
 * Receives screen events, errors and a final result. onEvent gets one of the screen codes below
 * together with an AnswerListener for replying.
 */
package ru.torteza.ecard;

import ru.torteza.ecard.model.Detail;

public interface TPOListener {
    
    public static final int PRESENT_CARD_SCREEN = 1;
    public static final int SHOW_CARD_INFO_SCREEN = 2;
    public static final int PAYMENT_SCREEN = 3;
    public static final int PRESENT_CARD_FOR_WRITE_SCREEN = 5;
    public static final int COMPLETE_SCREEN = 6;
    
    void onEvent(int screen, Detail data, AnswerListener listener);
    void onError(long code, String text);
    void onResult(Detail data);
    
}
