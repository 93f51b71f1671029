/*
 * Provides canned fiscal-client behaviour with no network access. A system property selects the
 * result of the availability check, and the last digit of the account selects the result of pay.
 * The three report methods always throw IOException.
 */
package ru.torteza.fs.client;

import java.io.IOException;
import java.util.Date;

import ru.torteza.fs.client.model.Response;
import ru.torteza.fs.client.model.payment.FiscalData;
import ru.torteza.fs.client.model.payment.FiscalResponse;
import ru.torteza.fs.client.model.payment.PaymentRequest;
import ru.torteza.fs.client.model.response.ListResponse;
import ru.torteza.fs.client.model.response.StringResponse;

public final class StubFiscalClient implements FiscalClient {

    private static final String NOT_SUPPORTED_MESSAGE = "Not supported yet";

    @Override
    public final Response checkAvailability() throws IOException {
        int stateDevices;
        try {
            // The "fs.test.state" property selects the outcome and defaults to "0". A value that
            // cannot be parsed becomes -1 and so reaches the default branch.
            stateDevices = Integer.parseInt(System.getProperty("fs.test.state", "0"));
        } catch (Exception e) {
            stateDevices = -1;
        }

        switch (stateDevices) {
            // связь с устройствами не установлена
            case 0:
                return new Response<String>((short) 1, "Not found devices");
            // связь с устройствами установлена
            case 1:
                return new Response<>();
            // имитация ошибки связи с конфигуратором
            default:
                throw new IOException("Exception");
        }
    }

    @Override
    public final FiscalResponse pay(final PaymentRequest paymentRequest) throws IOException {
        String account;
        // A null paymentRequest makes this line throw NullPointerException, since only the account
        // is checked.
        if ((account = paymentRequest.getAccount()) == null || account.isEmpty()) {
            throw new IllegalArgumentException("Account in payment request is null or empty");
        }
        // Успешное фискалирование
        if (account.endsWith("0")) {
            // Fixed sample fiscal data; only the Date differs between calls. For example, account
            // "12340" lands here, "12341" gets the -10 error response, and "12345" waits five
            // seconds and then throws.
            FiscalData payment = new FiscalData(
                    "kzch",
                    "00107605400298",
                    "0000000003001655",
                    "9999078900002349",
                    "2222784906",
                    "www.nalog.ru",
                    new Date(),
                    13,
                    15,
                    "3379563758",
                    "t=20170416T1221&s=10.00&fn=9999078900002349&i=49&fp=3829665425&n=1",
                    156);
            return new FiscalResponse(payment);
        }
        // Неуспешное фискалирование
        if (account.endsWith("1")) {
            return new FiscalResponse((short) -10, "For example, error in database");
        }

        // Задержка 5 сек
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag after the sleep is cut short. The method still goes on
            // to throw IOException.
            Thread.currentThread().interrupt();
        }
        // Неуспешное фискалирование
        throw new IOException("Exception");
    }

    @Override
    public final ListResponse getUnprintedReports() throws IOException {
        throw new IOException(NOT_SUPPORTED_MESSAGE);
    }

    @Override
    public final StringResponse getReportData(int reportId) throws IOException {
        throw new IOException(NOT_SUPPORTED_MESSAGE);
    }

    @Override
    public final Response setReportPrinted(int reportId) throws IOException {
        throw new IOException(NOT_SUPPORTED_MESSAGE);
    }

}
