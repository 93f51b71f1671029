/*
 * Declares what a running scenario asks of its host: showing screens and dialogs, reporting and
 * handling errors, running asynchronous tasks, opening services and URLs, and reaching the
 * connector, hardware, commission calculator, input values, offers and point parameters.
 * Card-track reads and card-module operations answer through callbacks rather than return values.
 * The interface extends Serializable, so the state of each implementation has to serialize as
 * well. Both implementations in this package return null from several accessors, so callers have
 * to allow for null.
 */
package ru.torteza.input.model.advanced;

import java.io.Serializable;
import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.cardmodule.CardModuleCallback;
import ru.torteza.input.model.advanced.actions.cardmodule.CardOperation;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.input.model.advanced.actions.request.Connector;
import ru.torteza.input.model.advanced.actions.request.MessageCallback;

public interface Environment extends Serializable {

    void showScreen(String nextScreen, Map<String, Object> data);

    void showDialog(DialogAction dialog);

    void showError(Exception ex);

    void execute(AsyncTask task);

    void openService(short serviceId, Map<String, Object> params);

    CommissionCalculator getCommissionCalculator();

    Connector getConnector();

    HardwareApi getHardwareApi();

    InputElement getValue(String code);

    String getOffer(String fileName);

    Map<String, String> getPointParams();

    /**
     * Returns a boxed Short, so an implementation can answer null for a number it cannot map.
     */
    Short getOperator(String number);

    void handleError(Exception ex);

    void openUrl(String url, OpenUrlTarget target, MethodType method, String encoding, Map<String, String> params);

    /**
     * Получить данные дорожки карты
     * @param track номер дорожки
     */
    void getCardTrack(int track, MessageCallback cardRequestListener);

    /**
     * Воспроизвести звуковой файл
     * @param file имя файла для проигрывания
     */
    void play(String file);

    /**
     * Выполняет комманды в клиенте с использованием картридера
     */
    void executeCardModuleTask(CardOperation operation, boolean isRejectCard, CardModuleCallback cardRequestListener);
}
