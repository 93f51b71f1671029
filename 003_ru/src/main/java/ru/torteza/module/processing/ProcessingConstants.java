/*
 * Keys of data items exchanged with the processing server, and the integer result codes of smart
 * card payment tasks.
 */
package ru.torteza.module.processing;

public interface ProcessingConstants {

    String RECEIPT_KEY = "receipt";
    String DATA_TO_CARD_KEY = "data-to-card";
    String CARD_UPDATED_KEY = "card-updated";
    int RESULT_SUCCESS = 0;
    int RESULT_PAY_FAILED = 1;
    int RESULT_NO_DATA = 2;
    int RESULT_WRITE_FAILED = 3;
}
