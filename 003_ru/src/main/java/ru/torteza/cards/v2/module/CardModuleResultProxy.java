/*
 * Collects the outcome of a card operation and hands it to a listener later. onError and onResult
 * only store values, and dispatch posts one task to NotificationsQueue that delivers either the
 * result or the error, together with the stored card info. Card data is handled differently: it is
 * masked and forwarded at once.
 */
package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.model.CardModuleError;

public class CardModuleResultProxy<T extends OperationResult> implements CardModuleResultListener<T>
{
    protected final Object lockObject;
    private final CardModuleResultListener<T> listener;
    private CardModuleError error;
    private String text;
    private T result;
    private CardInfo ci;

    public CardModuleResultProxy(CardModuleResultListener<T> listener)
    {
        this.lockObject = new Object();
        this.listener = listener;
        this.error = null;
        this.text = null;
        this.result = null;
    }

    /**
     * Only stores the values; a result set by onResult still wins at dispatch, because a non-null
     * result takes priority.
     */
    @Override
    public void onError(CardModuleError error, String text, CardInfo cardInfo)
    {
        this.error = error;
        this.text = text;
        this.ci = cardInfo;
    }

    @Override
    public void onResult(T result, CardInfo ci) {
        this.result = result;
        this.ci = ci;
    }
    
    public void dispatch()
    {
        NotificationsQueue.addTask(new Runnable() {
            public void run() {
                // A null listener makes the task do nothing; a non-null result is delivered in
                // preference to any stored error.
                if (listener != null)
                {
                    if (result != null)
                    {
                        listener.onResult(result, ci);
                    }
                    else
                    {
                        listener.onError(error, text, ci);
                    }
                }
            }
        }, "ResultProxy");
    }

    @Override
    public void onCardData(CardData data)
    {
        if (listener != null)
        {
            // The listener receives a copy with the PAN masked, keeping the first four and last
            // four characters and turning each digit between them into '*', so "1234567812345678"
            // becomes "1234********5678". A PAN shorter than eight characters makes substring
            // throw.
            CardData newCardData = new CardData(data);
            String oldPan = data.getPan();
            String panMask = oldPan.substring(4, oldPan.length()-4);
            panMask = oldPan.substring(0, 4) + panMask.replaceAll("\\d","*") + oldPan.substring(oldPan.length()-4);
            newCardData.setPan(panMask);
            listener.onCardData(newCardData);
        }
    }

    @Override
    public String toString()
    {
        // Used by startThread's log line; shows the result with its card info, or the error with
        // its quoted text.
        if (listener != null)
        {
            if (result != null)
            {
                return "Result:"+result+", CardInfo:"+ci;
            }
            else
            {
                return "Error:"+error+
                    ", text:"+ (text != null ? "\'"+text+"\'":"null");
            }
        }
        else
        {
            return ("No listener");
        }
    }
}
