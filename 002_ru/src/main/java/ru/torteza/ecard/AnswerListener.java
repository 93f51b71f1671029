/*
 * Callback for answering a shown screen, either with an action string or with a payment sum.
 */
package ru.torteza.ecard;

public interface AnswerListener {

    public static final String ACTION_NEXT = "Enter";
    public static final String ACTION_CANCEL = "Cancel";

    void onAction(String action);
    void onPayment(int sum);    
}
