/*
 * Console harness: main starts a transport module on a fixed directory with this object as its
 * listener. The callbacks print what arrives and answer some screens automatically.
 */
package ru.torteza.ecard;

import org.apache.log4j.Logger;

import ru.torteza.ecard.model.Detail;

public class TestClass implements TPOListener{

    public static void main(String[] args) {
        
        System.out.println("main");
        TestClass tc = new TestClass();
        tc.start();
    }
    
    public void start() {
        Logger log = Logger.getLogger("ecard");
        TransportModule tm = new TransportModule("C:\\Program Files\\NCT\\MPPK\\", log);
        // Passes this object as the listener, so the callbacks below receive its events.
        tm.start(this);
    }
    
    @Override
    public void onEvent(int screen, Detail data, AnswerListener listener) {
        // Card-info screens are confirmed with ACTION_NEXT and payment screens are answered with a
        // sum of 1. The two card screens only print, while COMPLETE_SCREEN and unknown codes fall
        // to default and do nothing.
        switch (screen) {
            
            case(PRESENT_CARD_SCREEN):
                System.out.println("Kartu please!");
                break;
            case(SHOW_CARD_INFO_SCREEN):
                System.out.println("Show card info screen");
                listener.onAction(AnswerListener.ACTION_NEXT);
                break;
            case(PAYMENT_SCREEN):
                System.out.println("Payment screen");
                listener.onPayment(1);
                break;
            case(PRESENT_CARD_FOR_WRITE_SCREEN):
                System.out.println("Kartu please for zapicb!");
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(long code, String text) {
        System.out.println("Error:\n Code=" + code + "\nMessage=" + text);
    }

    @Override
    public void onResult(Detail data) {
        System.out.println("Card service complete");
    }
}
