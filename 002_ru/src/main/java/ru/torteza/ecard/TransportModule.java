/*
 * Drives one card-service session with the main processing program by exchanging XML files: each
 * step writes a request to in.xml in the configured folder through TransportApi and then reads the
 * reply from out.xml. start runs the whole chain on one worker thread: open the session, wait for
 * a card, show the balance, take the payment amount, wait for the card to be presented for
 * writing, then finish. Each stage calls the next one only when its own step succeeds; otherwise
 * it reports through the listener, sends a closing button action through cancel, or does both.
 * User decisions arrive through AnswerListener callbacks that set the shared stopOnCancel and
 * stopOnEnter flags and sumToAdd, which the stage loops poll every 100 ms. The request and
 * response fields carry state between stages; for example, the display frame id of the last reply
 * is echoed in the next user-action request.
 */
package ru.torteza.ecard;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

import ru.torteza.ecard.model.AmountParameter;
import ru.torteza.ecard.model.Button;
import ru.torteza.ecard.model.Detail;
import ru.torteza.ecard.model.Display;
import ru.torteza.ecard.model.Message;
import ru.torteza.ecard.model.Request;
import ru.torteza.ecard.model.Response;

/**
 * One instance runs one session at a time through its request, response and flag fields, while log
 * and PATH_TO_MPPK are static and are overwritten by every constructor call, so all instances
 * share the last configured logger and path.
 */
public class TransportModule {

    /**
     * Sub-folder of the processing program's directory through which requests and replies are
     * exchanged; the constructor requires it to exist.
     */
    private static final String NAME_FOLDER_XML = "PathToXmlFiles";
    /**
     * Reply file read after every request; startOfCardService deletes it first, so no reply file
     * from an earlier session is present when the first request goes out.
     */
    private static final String NAME_FILE_TO_READ = "out.xml";
    /**
     * Request file written by TransportApi.sendRequest; it is also deleted when a session starts.
     */
    private static final String NAME_FILE_TO_WRITE = "in.xml";
    private static Logger log;
    private static String PATH_TO_MPPK;
    /**
     * Payment amount in kopecks, stored by the stage-3 onPayment callback and sent by
     * presentCardForWriteScreen as the AvailableAmount parameter.
     */
    private int sumToAdd;
    /**
     * Next request id to issue; it starts at 1 and is consumed only through getIncRequestId.
     */
    private long requestId;
    private TPOListener listener;
    /**
     * Last request built; stages replace it before each exchange, and polling loops resend the
     * same object with only its id changed.
     */
    private Request request;
    /**
     * Last reply read; the next stage reads its detail (frame id, messages, status), so the order
     * of exchanges matters.
     */
    private Response response;
    /**
     * Set by AnswerListener callbacks or by an interrupted sleep; each waiting stage clears it
     * before registering its callback and polls it every 100 ms.
     */
    private boolean stopOnCancel;
    /**
     * Set by Enter on the card-info screen or by an arriving payment amount; it is cleared
     * together with stopOnCancel.
     */
    private boolean stopOnEnter;
    /**
     * Guards start against a second concurrent session; it is set under the start lock and reset
     * by the worker thread when the chain ends, even after an exception.
     */
    private boolean isAlreadyRunning;

    /**
     *
     * @param pathToMPPK путь к папке, куда установлено ПО главного процессинга
     * @param logger логгер из log4j, логи пишутся соответствующим образом
     */
    public TransportModule(String pathToMPPK, Logger logger) {

        // Checks run in order: null logger, null path, then the directory and its XML sub-folder
        // must already exist on disk; each failure throws IllegalArgumentException. The static
        // logger is assigned before the disk checks.
        if (logger == null) {
            throw new IllegalArgumentException("Передан пустой логгер");
        }

        if (pathToMPPK == null) {
            throw new IllegalArgumentException("Передан пустой путь к ПО МППК");
        }

        log = logger;

        if (!new File(pathToMPPK).exists()) {
            throw new IllegalArgumentException("Указан неверный путь до МППК");
        }

        if (!new File(pathToMPPK + File.separator + NAME_FOLDER_XML).exists()) {
            throw new IllegalArgumentException("Указан неверный путь до папки с XML-файлами");
        }

        // requestId starts at 1; request and response start empty, and the first stage builds its
        // own request before anything reads them.
        PATH_TO_MPPK = pathToMPPK;
        requestId = 1L;
        request = null;
        response = null;
        isAlreadyRunning = false;
    }

    /**
     * метод для старта работы обслуживания карты
     *
     * @param listener реализация интерфейса TPOListener
     */
    public synchronized void start(final TPOListener listener) {

        // A second call while a session runs only logs an error and returns; the worker's finally
        // block clears the flag, so start works again once the chain ends.
        if (isAlreadyRunning) {
            log.error("Транспортный модуль уже запущен");
            return;
        }
        isAlreadyRunning = true;

        log.info("Запущен транспортный модуль");

        if (listener == null) {
            throw new IllegalArgumentException("Передан пустой listener");
        }

        // The stage methods use this field, while the worker's error handler uses the start
        // parameter, so a later setListener redirects stage events but not crash reports.
        this.listener = listener;

        //работа ведется в одном отдельном потоке
        ExecutorService es = Executors.newSingleThreadExecutor();

        // The whole chain runs inside this one task; startOfCardService returns only after every
        // later stage it started has returned.
        es.execute(new Runnable() {

            @Override
            public void run() {

                try {
                    startOfCardService();
                } catch (Exception ex) {
                    // Any exception escaping a stage, including UnsupportedOperationException for
                    // screens not handled, is reported with code 0 and logged.
                    listener.onError(0L, "Ошибка в работе транспортного модуля. Приносим извинения за доставленные неудобства");
                    log.error(ex, ex);
                } finally {
                    isAlreadyRunning = false;
                }
            }
        });

        // shutdown accepts no new tasks but lets the submitted one finish, after which the
        // executor's thread ends; each start therefore creates its own executor.
        es.shutdown();
    }

    /**
     * метод начала обслуживания карты
     *
     * @throws InterruptedException
     * @throws JAXBException
     * @throws FileNotFoundException
     */
    private void startOfCardService() throws InterruptedException, JAXBException, FileNotFoundException {

        //очищаем папку
        log.info("Очищаю папку с xml-файлами");

        // Both exchange files are removed before the first request; the results of delete are not
        // checked.
        File toClean = new File(PATH_TO_MPPK + File.separator + NAME_FOLDER_XML + File.separator + NAME_FILE_TO_READ);
        if (toClean.exists()) {
            toClean.delete();
            log.debug("Удалил out.xml");
        }

        toClean = new File(PATH_TO_MPPK + File.separator + NAME_FOLDER_XML + File.separator + NAME_FILE_TO_WRITE);
        if (toClean.exists()) {
            toClean.delete();
            log.debug("Удалил in.xml");
        }

        log.info("Начинаю обслуживание карты");

        // Between retries only the request id changes, so the same Start_of_card_service request
        // object is resent.
        request = new Request();
        request.setAppSender("ТПО");
        request.setDetail(new Detail());
        request.getDetail().setReqAction("Start_of_card_service");

        // The loop exits only through return. Success enters presentCardScreen and returns once
        // that chain ends. An Error whose text is exactly "The SBSK is inaccessible." is reported
        // and returns. Any other Error, any other status, or a reply without detail or status is
        // retried at once with a new id, with no pause and no retry limit.
        while (true) {
            //посылаем запрос
            request.setRequestId(getStringFromLong(getIncRequestId()));

            // Each exchange writes the request to in.xml and then reads the reply from out.xml.
            TransportApi.sendRequest(request, PATH_TO_MPPK + File.separator + NAME_FOLDER_XML + File.separator + NAME_FILE_TO_WRITE);

            //получаем ответ
            response = TransportApi.getResponse(PATH_TO_MPPK + File.separator + NAME_FOLDER_XML + File.separator + NAME_FILE_TO_READ);

            if ((response.getDetail() == null) || (response.getDetail().getRespStatus() == null)) {
                continue;
            }

            if (response.getDetail().getRespStatus().equals("Success")) {//все ок
                log.info("Новый сеанс обслуживания карты успешно начат");
                presentCardScreen(); //переходим к следующему этапу
            } else if (response.getDetail().getRespStatus().equals("Error")) {//Произошла ошибка
                if ((response.getDetail().getErrorText() != null) && ("The SBSK is inaccessible.".equals(response.getDetail().getErrorText().getValue()))) {//Если функция не может быть выполнена в текущий момент
                    log.error("Ошибка при открытии нового сеанса обслуживания карты");
                    log.error(response.getDetail().getErrorText().getValue());
                    listener.onError(0L, "Ошибка при открытии нового сеанса обслуживания карты");
                } else {//если что-то другое
                    log.error("Ошибка при открытии нового сеанса обслуживания карты, пробую еще раз");
                    log.error(response.getDetail());
                    //пробуем еще раз
                    continue;
                }
            } else {
                continue;
            }
            return;
        }
    }

    /**
     * метод показа формы "Карта в процессе получения от ..." и последующего
     * "callback"
     *
     * @throws InterruptedException
     * @throws JAXBException
     * @throws FileNotFoundException
     */
    private void presentCardScreen() throws InterruptedException, JAXBException, FileNotFoundException {

        // timoutFlag marks a Stop_of_card_service reply and errorFlag a reply carrying a display
        // message or an Error status; together with stopOnCancel they choose one outcome after the
        // loop.
        boolean timoutFlag = false;
        boolean errorFlag = false;//если на 1м этапе получили ошибку - передаем данной ошибке управление и завершаем сеанс обсл. карты
        stopOnCancel = false;

        // Event 1 tells the listener that the session is open and waiting for a card. Only
        // "Cancel" is handled here; a payment callback at this stage throws.
        listener.onEvent(1, response.getDetail(), new AnswerListener() {

            @Override
            public void onAction(String answer) {
                if (answer.equals("Cancel")) {
                    stopOnCancel = true;
                }
            }

            @Override
            public void onPayment(int summ) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });

        request = new Request();
        request.setAppSender("ТПО");
        request.setDetail(new Detail());
        request.getDetail().setReqAction("CallBack request");

        //ждем CallBack Request
        log.info("Ожидаю предъявления карты");


        // Each pass sends a CallBack request with a fresh id, reads the reply and checks, in
        // order, respAction, then a display message, then status, and only then the cancel flag,
        // so each pass finishes one exchange before a cancel takes effect. A respAction other than
        // Stop_of_card_service, or a status other than Success or Error, keeps polling.
        do {
            //посылаем запросы, пока не будет получено подтверждение или отмена
            request.setRequestId(getStringFromLong(getIncRequestId()));

            TransportApi.sendRequest(request, PATH_TO_MPPK + File.separator + NAME_FOLDER_XML + File.separator + NAME_FILE_TO_WRITE);

            //получаем ответ
            response = TransportApi.getResponse(PATH_TO_MPPK + File.separator + NAME_FOLDER_XML + File.separator + NAME_FILE_TO_READ);

            if (response.getDetail().getRespAction() != null) {

                if (response.getDetail().getRespAction().equals("Stop_of_card_service")) {
                    timoutFlag = true;
                    break;
                }
            } else {

                // A display message with no respAction counts as an error to show the user, and
                // its text is passed on unchanged.
                if ((response.getDetail().getDisplay() != null) && (response.getDetail().getDisplay().getMessage() != null)) {
                    errorFlag = true;
                    break;
                }

                if (response.getDetail().getRespStatus() != null) {

                    if (response.getDetail().getRespStatus().equals("Success")) {
                        //все ок
                        break;
                    } else if (response.getDetail().getRespStatus().equals("Error")) {
                        // An Error status without a message gets a generic message written into
                        // the response, so the errorFlag branch after the loop reads the text the
                        // same way in both cases.
                        errorFlag = true;
                        //если где-то произошла ошибка, мы ее показываем
                        response.getDetail().setDisplay(new Display());
                        response.getDetail().getDisplay().setMessage(new Message());
                        response.getDetail().getDisplay().getMessage().setValue("Произошла ошибка. Приносим свои извенения за доставленные неудобства");
                        break;
                    }
                }
            }
            if (stopOnCancel) {
                break;
            }

            // An interrupt during the pause counts as a user cancel; the loop ends on the next
            // pass, after one more exchange.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                stopOnCancel = true;
                log.error(ex, ex);
            }
        } while (true);

        // stopOnCancel is checked first, so a cancel set before dispatch sends the "Cancel" button
        // even if the loop ended for another reason. The timeout branch only reports and sends no
        // closing request.
        if (stopOnCancel) {
            log.info("Обслуживание отменено пользователем");
            cancel("Cancel");
        } else if (timoutFlag) {
            listener.onError(0L, "Истекло время ожидания карты");
            log.info("Истекло время ожидания карты, сеасн обслуживания закрыт");
        } else if (errorFlag) {
            listener.onError(0L, response.getDetail().getDisplay().getMessage().getValue());
            log.info(response.getDetail().getDisplay().getMessage().getValue());
        } else {
            log.info("Карта предъявлена");
            // Success with no message means the card was presented; showCardInfoScreen passes this
            // last reply's detail to the listener.
            showCardInfoScreen(); //переходим к следующему этапу
        }
    }

    /**
     * метод показа формы "Состояние счета ..."
     *
     * @throws InterruptedException
     * @throws JAXBException
     * @throws FileNotFoundException
     */
    private void showCardInfoScreen() throws InterruptedException, JAXBException, FileNotFoundException {

        log.info("Передаю информацию о карте");
        log.debug("Передаваемая информация: " + response.getDetail());

        // Both flags are cleared before event 2, so a decision from the previous screen cannot end
        // this wait at once.
        stopOnCancel = false;
        stopOnEnter = false;

        //передаем ПО ЭК инфо о карте
        listener.onEvent(2, response.getDetail(), new AnswerListener() {

            // Event 2 passes the card data from the callback reply. "Enter" moves on to payment,
            // "Cancel" closes the session, and other actions are ignored.
            @Override
            public void onAction(String action) {
                if (action.equals("Enter")) {
                    stopOnEnter = true;
                } else if (action.equals("Cancel")) {
                    stopOnCancel = true;
                }
            }

            @Override
            public void onPayment(int summ) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });

        //ждем ответа
        do {
            // Nothing is exchanged with the processing program during this wait; the loop only
            // polls the flags every 100 ms until the listener answers, with no time limit.
            if (stopOnCancel || stopOnEnter) {
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                stopOnCancel = true;
                log.error(ex, ex);
            }

        } while (true);


        // If both flags are set, cancel wins; otherwise stopOnEnter must be set, because the loop
        // ends only with one of them.
        if (stopOnCancel) {
            log.info("Обслуживание отменено пользователем");
            cancel("Cancel");
        } else { //shopOnEnter
            log.info("Пользователь перешел к внесению средств");
            paymentScreen();
        }
    }

    /**
     * метод показа формы "Внесение средств"
     *
     * @throws InterruptedException
     * @throws JAXBException
     * @throws FileNotFoundException
     */
    private void paymentScreen() throws InterruptedException, JAXBException, FileNotFoundException {

        // Reports the Enter press on the card-info screen as a User action; the reply decides
        // whether payment can go ahead.
        request = new Request();
        request.setRequestId(getStringFromLong(getIncRequestId()));
        request.setAppSender("ТПО");
        request.setDetail(new Detail());
        request.getDetail().setReqAction("User action");
        request.getDetail().setDisplay(new Display());
        // The last reply's frame id is echoed when that reply had a display; a missing display
        // leaves the frame id unset instead of failing.
        try {
            String frameId = response.getDetail().getDisplay().getDisplayFrameId();
            request.getDetail().getDisplay().setDisplayFrameId(frameId);
        } catch (NullPointerException e) {
        }
        request.getDetail().getDisplay().addButton(new Button());
        request.getDetail().getDisplay().getButton().get(0).setButtonAction("Enter");
        request.getDetail().getDisplay().getButton().get(0).setUserAction("Pressed");
        log.debug("Посылаю запрос: " + request);
        TransportApi.sendRequest(request, PATH_TO_MPPK + File.separator + NAME_FOLDER_XML + File.separator + NAME_FILE_TO_WRITE);

        //получаем ответ
        response = TransportApi.getResponse(PATH_TO_MPPK + File.separator + NAME_FOLDER_XML + File.separator + NAME_FILE_TO_READ);

        log.debug("Получил ответ: " + response);

        // A Success reply with a display message is shown instead of the payment screen. With a
        // single Enter button, the message goes to onError and is acknowledged with Enter. With no
        // button list, it goes to onError and the session is cancelled. Two buttons, or a single
        // button of another kind, throw, and the worker reports a generic error.
        if ("Success".equals(response.getDetail().getRespStatus())) {
            if (response.getDetail().getDisplay().getMessage() != null) {
                if (response.getDetail().getDisplay().getButton() != null) {
                    if (response.getDetail().getDisplay().getButton().size() == 2) {
                        log.info("TODO пункт 12.15");
                        throw new UnsupportedOperationException("Not supported yet.");
                    } else {
                        if (response.getDetail().getDisplay().getButton().get(0).getButtonAction().equals("Enter")) {
                            log.info(response.getDetail().getDisplay().getMessage().getValue());
                            listener.onError(0L,response.getDetail().getDisplay().getMessage().getValue());
                            cancel("Enter");
                        } else {
                            log.info("ButtonAction=" + response.getDetail().getDisplay().getButton().get(0).getButtonAction());
                            log.info((response.getDetail().getDisplay().getButton().get(0).getButtonAction().equals("Enter")));
                            throw new UnsupportedOperationException("Not supported yet.");
                        }
                    }
                } else {
                    log.info(response.getDetail().getDisplay().getMessage().getValue());
                    listener.onError(0L,response.getDetail().getDisplay().getMessage().getValue());
                    cancel("Cancel");
                }
            } else {
                // Success with no message opens the payment screen: event 3 waits for either
                // Cancel or an onPayment amount.
                log.info("Ожидаю внесения средств");
                stopOnCancel = false;
                stopOnEnter = false;

                //передаем данные о карте ПО ЭК для продолжения обслуживания
                listener.onEvent(3, response.getDetail(), new AnswerListener() {

                    @Override
                    public void onAction(String action) {
                        if (action.equals("Cancel")) {
                            stopOnCancel = true;
                        }
                    }

                    @Override
                    public void onPayment(int summ) {
                        // The amount is in kopecks (see getStringSummFromInt); setting stopOnEnter
                        // ends the wait below.
                        sumToAdd = summ;
                        stopOnEnter = true;
                    }
                });

                // As in the other waits, only the flags are polled every 100 ms with no time
                // limit, and an interrupt counts as a cancel.
                do {
                    //ждем ответа
                    if (stopOnCancel || stopOnEnter) {
                        break;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        stopOnCancel = true;
                        log.error(ex, ex);
                    }

                } while (true);

                if (stopOnCancel) {
                    log.info("Обслуживание отменено пользователем");
                    cancel("Cancel");
                } else {
                    log.info("Передаю информацию о внесенных средствах");
                    presentCardForWriteScreen();
                }
            }
        } else {
            // Any status other than Success reports a generic error and closes the session with
            // Cancel.
            log.error("Ошибка при переходе к внесению средств");
            log.error(response.getDetail());
            listener.onError(0L, "Ошибка при переходе к внесению средств");
            cancel("Cancel");
        }
    }

    /**
     * метод показа формы "Карта в процессе внесения резервных средств на"
     *
     * @throws InterruptedException
     * @throws JAXBException
     * @throws FileNotFoundException
     */
    private void presentCardForWriteScreen() throws InterruptedException, JAXBException, FileNotFoundException {

        // Set only when a CallBack reply carries Stop_of_card_service.
        boolean timoutFlag = false;

        //передаем сумму внесенных средств
        request = new Request();
        // Sends the payment amount as an AvailableAmount parameter with an Enter press; for
        // example, sumToAdd 12345 is sent as "123.45".
        request.setRequestId(getStringFromLong(getIncRequestId()));
        request.setAppSender("ТПО");
        request.setDetail(new Detail());
        request.getDetail().setReqAction("User action");
        request.getDetail().setDisplay(new Display());
        try {
            String frameId = response.getDetail().getDisplay().getDisplayFrameId();
            request.getDetail().getDisplay().setDisplayFrameId(frameId);
        } catch (NullPointerException e) {
        }
        request.getDetail().getDisplay().addButton(new Button());
        request.getDetail().getDisplay().getButton().get(0).setButtonAction("Enter");
        request.getDetail().getDisplay().getButton().get(0).setUserAction("Pressed");
        request.getDetail().getDisplay().addAmountParameter(new AmountParameter());
        request.getDetail().getDisplay().getAmountParameter().get(0).setType("AvailableAmount");
        request.getDetail().getDisplay().getAmountParameter().get(0).setValue(getStringSummFromInt(sumToAdd));
        log.debug("Посылаю запрос: " + request);
        TransportApi.sendRequest(request, PATH_TO_MPPK + File.separator + NAME_FOLDER_XML + File.separator + NAME_FILE_TO_WRITE);

        //получаем ответ
        response = TransportApi.getResponse(PATH_TO_MPPK + File.separator + NAME_FOLDER_XML + File.separator + NAME_FILE_TO_READ);

        log.debug("Получил ответ: " + response);

        // The reply is handled in one of three ways. A respAction means the program now waits for
        // the card to be presented for writing. Otherwise, a status with print data means the
        // payment already completed, while a status without print data is reported as an
        // insufficient sum. With neither a respAction nor a status, the hex error code and the
        // error text go to the listener.
        if (response.getDetail().getRespAction() != null) {

            stopOnCancel = false;

            //передаем экран о ЭК для процесса внесения монет
            listener.onEvent(5, response.getDetail(), new AnswerListener() {

                // Event 5 shows the write screen; only Cancel is handled, and a payment callback
                // throws.
                @Override
                public void onAction(String action) {
                    if (action.equals("Cancel")) {
                        stopOnCancel = true;
                    }
                }

                @Override
                public void onPayment(int summ) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            });

            request = new Request();
            request.setAppSender("ТПО");
            request.setDetail(new Detail());
            request.getDetail().setReqAction("CallBack request");

            //ждем CallBack Request
            log.info("Ожидаю предъявления карты для записи");
            log.debug("Посылаю запросы: " + request);

            // Polls with CallBack requests as presentCardScreen does. However, a Success reply
            // that still carries LongProcess, or any other status, is logged as another card and
            // polling continues. A reply with neither respAction nor status also keeps polling.
            do {
                //посылаем запросы, пока не будет получено подтверждение или отмена
                request.setRequestId(getStringFromLong(getIncRequestId()));

                TransportApi.sendRequest(request, PATH_TO_MPPK + File.separator + NAME_FOLDER_XML + File.separator + NAME_FILE_TO_WRITE);

                //получаем ответ
                response = TransportApi.getResponse(PATH_TO_MPPK + File.separator + NAME_FOLDER_XML + File.separator + NAME_FILE_TO_READ);

                if (response.getDetail().getRespAction() != null) {

                    if (response.getDetail().getRespAction().equals("Stop_of_card_service")) {
                        timoutFlag = true;
                        break;
                    }
                } else if (response.getDetail().getRespStatus() != null) {

                    if ((response.getDetail().getRespStatus().equals("Success")) && (response.getDetail().getLongProcess() == null)) {//все ок
                        break;
                    } else {
                        log.info("Предъявлена другая карта!");
                    }
                }

                if (stopOnCancel) {
                    break;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    stopOnCancel = true;
                    log.error(ex, ex);
                }
            } while (true);
            log.debug("Последний полученный ответ: " + response);

            // Cancel is checked before timeout, and unlike the timeout branch it sends a closing
            // Cancel request.
            if (stopOnCancel) {
                log.info("Обслуживание отменено пользователем");
                cancel("Cancel");
                return;
            }

            if (timoutFlag) {
                listener.onError(0L,"Истекло время ожидания карты");
                log.info("Истекло время ожидания карты, сеасн обслуживания закрыт");
                return;
            }

            log.info("Пользователь поднес карту");
            completeScreen(); //переходим к следующему этапу

        } else if (response.getDetail().getRespStatus() != null) {
            // With print data but a status other than Success, nothing is reported and the chain
            // ends here.
            if (response.getDetail().getPrint() != null) {
                if (response.getDetail().getRespStatus().equals("Success")) {
                    log.info("Пользователь поднес карту");
                    completeScreen(); //переходим к следующему этапу
                }
            } else {
                log.error("недостаточная сумма для внесения средств");
                listener.onError(0L,"Недостаточная сумма для внесения средств");
            }
        } else {
            // The error code arrives as a 0x-prefixed hex string, which getLongFromHex converts to
            // a number.
            listener.onError(getLongFromHex(response.getDetail().getErrorCode().getValue()), response.getDetail().getErrorText().getValue());
        }
    }

    /**
     * метод показа формы "Процесс внесения средств завершен" и конца обслужива
     * карты
     *
     * @throws InterruptedException
     * @throws JAXBException
     * @throws FileNotFoundException
     */
    private void completeScreen() throws InterruptedException, JAXBException, FileNotFoundException {

        // Reached only after the write is confirmed; the confirming reply's detail goes to
        // onResult, and then an Enter press closes the session.
        log.info("Средства успешно внесены");

        //передаем ПО ЭК данные для печати чека
        listener.onResult(response.getDetail());

        //посылаем запрос для завершения сеанса обслуживания карты
        request = new Request();
        request.setRequestId(getStringFromLong(getIncRequestId()));
        request.setAppSender("ТПО");
        request.setDetail(new Detail());
        request.getDetail().setReqAction("User action");
        request.getDetail().setDisplay(new Display());
        try {
            String frameId = response.getDetail().getDisplay().getDisplayFrameId();
            request.getDetail().getDisplay().setDisplayFrameId(frameId);
        } catch (NullPointerException e) {
        }
        request.getDetail().getDisplay().addButton(new Button());
        request.getDetail().getDisplay().getButton().get(0).setButtonAction("Enter");
        request.getDetail().getDisplay().getButton().get(0).setUserAction("Pressed");
        log.info("Закрываю сессию обслуживания карты");
        log.debug("Посылаю запрос: " + request);
        TransportApi.sendRequest(request, PATH_TO_MPPK + File.separator + NAME_FOLDER_XML + File.separator + NAME_FILE_TO_WRITE);

        //получаем ответ о завершении сеанса обслуживания карты
        response = TransportApi.getResponse(PATH_TO_MPPK + File.separator + NAME_FOLDER_XML + File.separator + NAME_FILE_TO_READ);
        log.debug("Получаю ответ: " + response);
    }

    /**
     * метод отмены дальнейшего обслуживания карты
     *
     * @param action действие кнопки, передаваемое МППК
     * @throws JAXBException
     * @throws FileNotFoundException
     * @throws InterruptedException
     */
    private void cancel(String action) throws JAXBException, FileNotFoundException, InterruptedException {


        // Sends the given button action ("Cancel", or "Enter" to acknowledge a shown message) with
        // the last frame id, then reads the reply to the close.
        log.info("Закрываю сеанс обслуживания карты");
        request = new Request();
        request.setRequestId(getStringFromLong(getIncRequestId()));
        request.setAppSender("ТПО");
        request.setDetail(new Detail());
        request.getDetail().setReqAction("User action");
        request.getDetail().setDisplay(new Display());
        try {
            String frameId = response.getDetail().getDisplay().getDisplayFrameId();
            request.getDetail().getDisplay().setDisplayFrameId(frameId);
        } catch (NullPointerException e) {
        }
        request.getDetail().getDisplay().addButton(new Button());
        request.getDetail().getDisplay().getButton().get(0).setButtonAction(action);
        request.getDetail().getDisplay().getButton().get(0).setUserAction("Pressed");
        log.debug("Посылаю запрос: " + request);
        TransportApi.sendRequest(request, PATH_TO_MPPK + File.separator + NAME_FOLDER_XML + File.separator + NAME_FILE_TO_WRITE);

        response = TransportApi.getResponse(PATH_TO_MPPK + File.separator + NAME_FOLDER_XML + File.separator + NAME_FILE_TO_READ);
        log.debug("Получаю ответ: " + response);
        // Only Stop_of_card_service logs a successful close. A reply with no respAction throws
        // inside the try and is logged as a failed close, and any other respAction logs nothing;
        // the listener hears of none of these cases.
        try {
            if (response.getDetail().getRespAction().equals("Stop_of_card_service")) {
                log.info("Сеанс обслуживания карты успешно закрыт");
            }
        } catch (Exception ex) {
            log.error("Ошибка при закрытии сеанса обслуживания карты");
        }
    }

    /**
     * устанавливает реализацию интерфейса TPOListener
     *
     * @param listener
     */
    public void setListener(TPOListener listener) {

        // Replaces the listener used by the stage methods, including those of a session already
        // running; null is rejected.
        if (listener == null) {
            throw new IllegalArgumentException("Передан пустой listener");
        }
        this.listener = listener;
    }

    /**
     * приведение шестнадцатеричной строки вида 0x... к long
     */
    private Long getLongFromHex(String hexString) {

        // Drops the first two characters (the 0x prefix) and parses the rest as base 16; for
        // example, "0x1F" gives 31, and null gives null. Digits above 0x7FFFFFFFFFFFFFFF make
        // Long.parseLong throw NumberFormatException.
        if (hexString == null) {
            return null;
        }
        String tmpString = hexString.substring(2);
        return Long.parseLong(tmpString, 16);
    }

    /**
     * приведение long числа к шестнадцатеричной строке вида 0x0000000000000000
     */
    private String getStringFromLong(Long longNumber) {

        // Left-pads the lowercase hex digits from an 18-character template. For example, 26 gives
        // "1a"; the first 16 template characters "0x00000000000000" are kept, giving
        // "0x000000000000001a". A long has at most 16 hex digits, so the 0x prefix is never cut.
        String base = "0x0000000000000000";
        String hexN = Long.toHexString(longNumber);
        hexN = base.substring(0, base.length() - hexN.length()) + hexN;
        return hexN;
    }

    /**
     * приведение суммы, введенной пользователем из центров (копейки) к формату
     * ЭК (рубли.копейки)
     */
    private String getStringSummFromInt(int summ) {

        // Integer division gives the rubles and the remainder gives the kopecks, padded with a
        // leading zero when the remainder is 0 to 9: 12345 gives "123.45", 705 gives "7.05", 100
        // gives "1.00" and 5 gives "0.05".
        return String.valueOf(summ / 100) + "." + (summ % 100 >= 0 && summ % 100 < 10 ? "0" : "") + String.valueOf(summ % 100);
    }

    /**
     * Returns the current id and then advances it. On reaching Long.MAX_VALUE it restarts at 1
     * first, so ids run from 1 to Long.MAX_VALUE - 1 and MAX_VALUE itself is never sent. It is
     * called only from the stage methods on the worker thread.
     */
    private long getIncRequestId() {

        if (requestId == Long.MAX_VALUE) {
            requestId = 1L;
        }
        return requestId++;
    }
}
