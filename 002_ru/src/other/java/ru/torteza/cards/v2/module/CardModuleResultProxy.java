/*
 * Buffers the outcome of a card module operation and hands it to the wrapped listener later, on
 * the notifications thread. onResult and onError only store their values. Nothing reaches the
 * wrapped listener until dispatch queues a task, which delivers the result if one was stored and
 * otherwise the error. Card data differs: onCardData forwards it at once, on the caller's thread,
 * with the PAN's middle digits masked. dispatch needs NotificationsQueue.start to have run,
 * because addTask throws otherwise.
 */
package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.model.CardModuleError;

public class CardModuleResultProxy<T extends OperationResult> implements CardModuleResultListener<T>
{
    /**
     * May be null, in which case every delivery path does nothing.
     */
    private final CardModuleResultListener<T> listener;

    protected final Object lockObject = new Object();
    private T result;
    private CardModuleError error;
    private String text;
    private CardInfo ci;

    public CardModuleResultProxy(CardModuleResultListener<T> listener)
    {
        this.listener = listener;
        this.error = null;
        this.text = null;
        this.result = null;
    }

    public void onError(CardModuleError error, String text, CardInfo ci)
    {
        this.error = error;
        this.text = text;
        this.ci = ci;
    }

    public void onResult(T result, CardInfo ci)
    {
        this.result = result;
        this.ci = ci;
    }

    public void dispatch()
    {
        NotificationsQueue.addTask(new Runnable() {
            public void run()
            {
                if (listener != null)
                {
                    // A stored result wins over an error; if neither callback ran, onError is
                    // called with null values.
                    if (result != null)
                        listener.onResult(result, ci);
                    else
                        listener.onError(error, text, ci);
                }
            }
        }, "ResultProxy");
    }

    @Override
    public void onCardData(CardData data)
    {
        if(listener != null)
        {
            // The mask is set on a new CardData object, not on the one the caller passed in.
            CardData copy = new CardData(data);
            String pan = data.getPan();
            // Keeps the first and last four characters: for 1234567890123456 the middle is
            // 56789012, which becomes ******** and gives 1234********3456.
            String maskPan = pan.substring(4, pan.length()-4);
            maskPan = maskPan.replaceAll("\\d", "*");
            maskPan = pan.replace(pan.substring(4, pan.length()-4), maskPan);
            copy.setPan(maskPan);
            listener.onCardData(copy);
        }
    }

    @Override
    public String toString(){
        if(listener == null){
            return "No listener";
        }
        if(result != null) {
            return "Result:" + result + ", CardInfo:" + ci;
        }

        return "Error:" + error + ", text:" + (text != null ? ("'"+text+"'") : "null");
    }
}
