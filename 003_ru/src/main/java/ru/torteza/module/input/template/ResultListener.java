/*
 * Receives a request outcome: error codes plus data, or an exception thrown while requesting.
 */
package ru.torteza.module.input.template;

import ru.torteza.input.model.Data;

public interface ResultListener
{
    void onResult(
            int serverError, 
            int serviceError,
            Data data);
    
    void onError(
            Exception ex);
}
