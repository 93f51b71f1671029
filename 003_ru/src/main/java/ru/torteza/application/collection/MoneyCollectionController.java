/*
 * Runs the cash-collection sequence that starts when a validator reports its stacker removed
 * (StackOut). The update callback checks the session keeper, logs and reports the current bill and
 * coin contents, reads a collection strategy bit mask from the point options, and starts a chain
 * of steps: optional calibration, the collector password, the bill acceptor, the coin acceptor, a
 * fiscal Z report and the service menu. Each step either moves straight on or shows a dialog whose
 * close handler calls the next step, so the chain runs through callbacks rather than one call
 * stack. The collecting flag blocks a second run until the chain reaches its final step, and the
 * operator field carries the verified collector into the collection calls.
 */
package ru.torteza.application.collection;

import i18n.LocalizedMessages;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.DeviceState2;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.app.context.MainContext;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.ValidatorRegistry;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.PrintRequest;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.queue.KkmListener;
import ru.torteza.hardware.device.print.queue.ReportRequest;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.module.PaymentHelper;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.system.util.CalibrationFlow;
import ru.torteza.system.util.CollectorPasswordCheck;
import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.net.NetworkUtil;

public final class MoneyCollectionController implements ValidatorStatusListener {

    /**
     * Shared with the anonymous listeners and callbacks below; every step logs to the
     * "maintenance" logger.
     */
    Logger logger;
    /**
     * Last status seen by update, for any status value; null until the first call, which is how
     * the first StackOut after start-up is told apart. The hardware-info dialog also prints it.
     */
    ValidatorStatus lastStatus;
    /**
     * Collector for the bill acceptor; its cash box keeper supplies the logged contents, the
     * dialog sum and the device class sent in void-collection events.
     */
    MoneyCollector cashHandler;
    /**
     * Collector for the coin acceptor, used the same way as cashHandler in the coin step.
     */
    private MoneyCollector coinHandler;
    /**
     * Must be given through setContext before the first StackOut, because nearly every step
     * dereferences it to show dialogs, send events or reach the printer queue.
     */
    MainContext context;
    /**
     * True from the start of a collection run until goToService or the service-menu dialog clears
     * it; while set, any further StackOut is only logged.
     */
    private boolean collecting;
    private ValidatorStatusListener listener;
    /**
     * Collector matched by the password check; null when no password was needed, it timed out, or
     * it failed, and then collection runs without a user.
     */
    ServerUser operator;

    /**
     * Both collectors are required; a null for either throws IllegalArgumentException before any
     * field is set.
     */
    public MoneyCollectionController(MoneyCollector mon, MoneyCollector coin) {
        if (mon == null || coin == null) {
            throw new IllegalArgumentException("Нуждаюсь в MoneyCollectionHandler");
        }
        this.cashHandler = mon;
        this.coinHandler = coin;
        logger = Logger.getLogger("maintenance");
    }

    @Override
    public final void update(ValidatorStatus status) {
        if (status == ValidatorStatus.StackOut) {
            // The first status received is StackOut, so the stacker was already out at start-up:
            // the code waits briefly, returns to the main menu and records the status without
            // starting a collection.
            if (lastStatus == null) {
                logger.info("Старт со снятым стекером");
                ThreadUtil.sleep(200L);
                resetContext();
                lastStatus = status;
                return;
            }
            
            // The extra listener is told about every StackOut after the first, even when the
            // keeper check below stops the run.
            if(listener != null) {
                listener.update(ValidatorStatus.StackOut);
            }
            
            // A non-empty current session keeper stops the run before collecting is set, so the
            // next StackOut can start a new run. After the error dialog closes, the main menu is
            // shown unless the module type is 3.
            Keeper kp = Session.getInstance().getCurrentKeeper();
            if (kp != null && !kp.getSum().isEmpty()) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        LocalizedMessages.get("Collection.keeper.notempty"), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new DialogListener() {

                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        if(context.getModuleStore().getModule().getType() != 3) {
                            context.returnToMainMenu();
                        }
                    }

                });
                context.showDialog(dialog);
                return;
            }
            if (!collecting) {
                // Set before any dialog is shown, so StackOut reports that arrive while the chain
                // waits on dialogs or the printer cannot start a second run.
                collecting = true;

                final String notes = PaymentHelper.formatCashUnits(cashHandler.getCashBox().getKeeper());
                final String coins = PaymentHelper.formatCashUnits(coinHandler.getCashBox().getKeeper());
                // Builds the log and warning-event text, adding a part only when a box holds
                // units. For example, with notes but no coins it reads "StackOut. Notes: <units>,
                // Total: <sum>".
                String m = "StackOut.";

                if (!notes.isEmpty()) {
                    m += " Notes: " + notes + ", Total: " + cashHandler.getCashBox().getKeeper().getCashSum();
                }
                if (!coins.isEmpty()) {
                    m += "; Coins: " + coins + ", Total: " + coinHandler.getCashBox().getKeeper().getCashSum();
                }
                logger.info(m);
                context.getClientInterface().enqueueEvent(new Event(EventType.Warning, m));
                // Sent here and again before the service-menu question.
                UserAction.getInstance().update();

                // Defaults used when the options cannot be read: strategy 0 clears every step bit,
                // so the chain skips bill, coin and Z-report work and goToService, with bit 0x40
                // clear, returns straight to the main menu. The password dialog is still shown.
                int strategy = 0;
                boolean checkColibration = false;
                PointOptions po;
                try {
                    po = ReferenceManager.getInstance().getPointOptions();
                    if (po != null) {
                        strategy = po.getCollectionStrategy2();
                        checkColibration = po.isCheckTouchScreen();
                    }
                } catch (ReferenceException ex) {
                // ignore exceptions on receiving strategy
                }

                logger.info("Strategy: " + ByteUtils.intToHexByte(strategy));
                // With touch-screen checking enabled, the calibration dialog comes first and its
                // completion callback goes on to checkPassword with the same strategy.
                if(checkColibration) {
                    final int calibrationStrategy = strategy;
                    startCalibrationCheck(calibrationStrategy);
                } else {
                    checkPassword(strategy);
                }
            } else {
                logger.error("Обрабатывается предыдущая stack инкассация ");
            }
        }
        // Reached after a StackOut that started a run or was rejected as a duplicate, and after
        // any other status.
        lastStatus = status;

    }

    public final void setContext(MainContext context) {
        this.context = context;
    }

    public final void setListener(ValidatorStatusListener listener) {
        this.listener = listener;
    }
    
    /**
     * Ends the run with the main menu; the first StackOut at start-up also uses it.
     */
    private void resetContext() {
        context.returnToMainMenu();
    }

    private void startCalibrationCheck(final int calibrationStrategy) {
        logger.info("Шаг проверки калибровки");
        // The Runnable only continues the chain; the second argument is passed as null.
        CalibrationFlow.showCalibrationDialog(context, null, new Runnable() {

            @Override
            public void run() {
                checkPassword(calibrationStrategy);
            }

        });
    }

    /**
     * Clears operator first so a collector from an earlier run cannot be attached to this one. The
     * Runnable runs once the password dialog finishes and sorts the outcome by the
     * CollectorPasswordCheck flags.
     */
    final void checkPassword(final int strategy) {
        logger.info("Шаг проверки пароля инкассатора");
        operator = null;
        CollectorPasswordCheck.showPasswordDialog(context, new Runnable() {

            @Override
            public void run() {
                // Outcomes: not required, or verified, goes on to the bill step (verified also
                // stores the matched user). Timed out also goes on, with operator left null.
                // Cancelled or wrong sends a void collection for the bill device and ends at
                // goToService without collecting anything.
                if(CollectorPasswordCheck.isRequired()) {
                    if(CollectorPasswordCheck.isVerified()) {
                        operator = CollectorPasswordCheck.getMatchedUser();
                    } else {
                        if (!CollectorPasswordCheck.isTimedOut()) {
                            logger.info("Отправляем пустую инкассацию");
                            context.getClientInterface().enqueueEvent(new Event(EventType.VoidMoneyCollection,
                                    MoneyCollectionInitiator.CashInHardware + "," + cashHandler.getCashBox().getDeviceClass()));
                            // Cancel skips the error dialog and goes straight to the service step,
                            // so the Z report and the remaining steps are not offered.
                            if (CollectorPasswordCheck.isCancelled()) {
                                goToService(strategy);
                                return;
                            } else {
                                logger.info("Говорим пользователю, что введен неверный пароль");
                                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                                        LocalizedMessages.get("Collection.password.fail"), 23, DC.cases(1), UserCase.Ok);
                                dialog.addListener(new DialogListener() {

                                    @Override
                                    public final void dialogClosed(UserCase userCase) {
                                        goToService(strategy);
                                    }

                                });
                                context.showDialog(dialog);
                                return;
                            }
                        }
                    }
                }
                checkBillAcceptor(strategy);
            }

        }, 0);
    }

    /**
     * With a verified operator, the collection is started with the hardware initiator and that
     * user; otherwise the collector's own hardware collection is used. A null collector is
     * ignored.
     */
    private void collectFromHandler(MoneyCollector collector) {
        if(collector == null) {
            return;
        }
        if(operator != null) {
            collector.startCollection(MoneyCollectionInitiator.CashInHardware, operator);
        } else {
            collector.collectFromHardware();
        }
    }

    // strategy bit 0x01: collect the bill acceptor, 0x02: ask before collecting it
    private void checkBillAcceptor(final int strategy) {
        logger.info("Шаг инкассации купюроприемника");
        // Example: strategy 0x03 asks first, strategy 0x01 collects at once, and with bit 0x01
        // clear the bill acceptor is skipped and the coin step runs directly.
        if ((strategy & 1) > 0) {
            if ((strategy & 2) > 0) {
                // A printer IOException is logged and the printer is reported as "Error" in the
                // hardware details; it does not stop the step.
                boolean printerOk = false;
                try {
                    printerOk = DeviceState2.getPrinter().getRenderer().isReady();
                } catch (IOException ex) {
                    logger.error(ex, ex);
                }
                String network = "";
                if (DeviceState2.getModemState() != null) {
                    int signalLevel = DeviceState2.getModemState().getSignalLevel();
                    network = (signalLevel > 0 ? "Ok" : "Нет сети")
                            + " (" + signalLevel + ")";
                }
                
                logger.info("Задаем вопрос про инкассированию стекера");
                String msg;
                // The detailed message is used only when the collection.dialog.show.hwinfo default
                // is true. It adds the validator status with vendor and model, the bill sum,
                // printer and internet state, and the keeper creation date, shown as "Нет данных"
                // when that date is null.
                boolean showHWInfo = AppDefaults.getInstance().getBooleanProperty("collection.dialog.show.hwinfo", false);
                if (!showHWInfo) {
                    msg = LocalizedMessages.get("Collection.question");
                } else {
                    msg = MessageFormat.format(
                            LocalizedMessages.get("Collection.question") + "<p aligng='left'>"
                            + "<br/><br/Купюроприёмник: {0}"
                            + "<br/Сумма в купюроприёмнике: {1}"
                            + "<br/Термопринтер: {2}"
                            + "<br/Сеть: {3}"
                            + "<br/Дата последней инкассации: {4}</p>",
                            lastStatus + " (" + ValidatorRegistry.getInstance().getCashValidator().getDeviceInfo().getVendor()
                            + " " + ValidatorRegistry.getInstance().getCashValidator().getDeviceInfo().getModel() + ")",
                            cashHandler.getCashBox().getKeeper().getCashSum(),
                            printerOk ? "Ok" : "Error",
                            NetworkUtil.isInternetAvailable() ? "Ok" : "Нет сети",
                            cashHandler.getCashBox().getKeeper().getCreated() == null ? "Нет данных" : cashHandler.getCashBox().getKeeper().getCreated());
                }

                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                        msg, 23, DC.cases(2), UserCase.Ok);
                dialog.addListener(new DialogListener() {

                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        // Ok always collects; a timeout collects only when collection.auto is
                        // enabled. Any other close sends a VoidMoneyCollection event naming the
                        // hardware initiator and the bill device class.
                        if (userCase == UserCase.Ok || (userCase == UserCase.Timeout && SystemProperties.isCollectionAuto())) {
                            logger.info("Пользователь подтвердил проведение инкассации или кончился таймаут с флагом collection.auto");
                            collectFromHandler(cashHandler);
                        } else {
                            context.getClientInterface().enqueueEvent(new Event(EventType.VoidMoneyCollection,
                                    MoneyCollectionInitiator.CashInHardware + "," + cashHandler.getCashBox().getDeviceClass()));
                        }

                        // The coin step runs whatever the answer, so declining bills still offers
                        // coins.
                        checkCoinAcceptor(strategy);
                    }

                });
                context.showDialog(dialog);
                // Returns here because the dialog listener continues the chain; falling through
                // would run the coin step twice.
                return;
            } else {
                collectFromHandler(cashHandler);
            }
        }
        checkCoinAcceptor(strategy);
    }

    // strategy bit 0x04: collect the coin acceptor, 0x08: ask before collecting it
    final void checkCoinAcceptor(final int strategy) {
        logger.info("Шаг инкассации монетоприемника");
        // Skipped only when no coin validator is registered and the coin keeper is empty. If coins
        // remain without a validator, the strategy bits still apply.
        if (ValidatorRegistry.getInstance().getCoinValidator() == null && coinHandler.getCashBox().getKeeper().getSum().isEmpty()) {
            checkPrinter(strategy);
            return;
        }
        if ((strategy & 4) > 0) {
            if ((strategy & 8) > 0) {
                // The question dialog continues to checkPrinter itself, hence the return.
                askCoinQuestion(strategy);
                return;
            } else {
                collectFromHandler(coinHandler);
            }
        }
        checkPrinter(strategy);
    }

    // strategy bit 0x10: print the Z report on a KKM, 0x20: ask before printing it
    private void checkPrinter(int strategy) {
        PrinterType printerType = context.getPrinterQueue().getPrinterType();
        logger.info("Шаг запроса печати Zотчета, Тип принтера: " + printerType);
        // The Z report is offered only for the two KKM printer types; with any other printer, or
        // with bit 0x10 clear, the chain goes straight to the service step.
        if ((strategy & 0x10) > 0 && (printerType == PrinterType.Kkm || printerType == PrinterType.KkmOnline)) {
            if ((strategy & 0x20) > 0) {
                askZReportRemoval(strategy);
                return;
            } else {
                // Online KKMs get a PrintRequest on the KKM queue and other KKMs a FormReportZMem
                // report request. Both use ZReportCallback, which continues to the service step,
                // so this branch returns without calling goToService.
                if (printerType == PrinterType.KkmOnline) {
                    context.getPrinterQueue().enqueueKkm(new PrintRequest(1, new ZReportCallback(strategy)));
                } else {
                    context.getPrinterQueue().enqueueReport(new ReportRequest(KkmOperation.FormReportZMem, new ZReportCallback(strategy)));
                }
                return;
            }
        }
        goToService(strategy);
    }

    // strategy bit 0x40: open the service menu, 0x80: ask before opening it
    final void goToService(int strategy) {
        logger.info("Шаг перехода в сервис");
        // Example: 0x00 returns to the main menu, 0x40 opens the admin provider at once and 0xC0
        // asks first. The collecting flag is cleared on the two direct paths here and in the
        // question's close handler on the third.
        if ((strategy & 0x40) <= 0) {
            collecting = false;
            resetContext();
            return;
        } else {
            if ((strategy & 0x80) <= 0) {
                collecting = false;
                AppEnvironment.getInstance().open(ProviderType.AdminProvider);
                return;
            }
        }

        askServiceMenu();
    }

    /**
     * Builds and shows the same bill-acceptor confirmation as checkBillAcceptor: the plain
     * question, or the detailed hardware text when collection.dialog.show.hwinfo is set. Closing
     * it collects or sends a void event, then continues to the coin step.
     */
    private void showBillAcceptorDialog(final int strategy) {
        boolean printerOk = false;
        try {
            printerOk = DeviceState2.getPrinter().getRenderer().isReady();
        } catch (IOException ex) {
            logger.error(ex, ex);
        }
        String network = "";
        if (DeviceState2.getModemState() != null) {
            int signalLevel = DeviceState2.getModemState().getSignalLevel();
            network = (signalLevel > 0 ? "Ok" : "Нет сети")
                    + " (" + signalLevel + ")";
        }

        logger.info("Задаем вопрос про инкассированию стекера");
        String msg;
        boolean showHWInfo = AppDefaults.getInstance().getBooleanProperty("collection.dialog.show.hwinfo", false);
        if (!showHWInfo) {
            msg = LocalizedMessages.get("Collection.question");
        } else {
            msg = MessageFormat.format(
                    LocalizedMessages.get("Collection.question") + "<p aligng='left'>"
                    + "<br/><br/Купюроприёмник: {0}"
                    + "<br/Сумма в купюроприёмнике: {1}"
                    + "<br/Термопринтер: {2}"
                    + "<br/Сеть: {3}"
                    + "<br/Дата последней инкассации: {4}</p>",
                    lastStatus + " (" + ValidatorRegistry.getInstance().getCashValidator().getDeviceInfo().getVendor()
                    + " " + ValidatorRegistry.getInstance().getCashValidator().getDeviceInfo().getModel() + ")",
                    cashHandler.getCashBox().getKeeper().getCashSum(),
                    printerOk ? "Ok" : "Error",
                    NetworkUtil.isInternetAvailable() ? "Ok" : "Нет сети",
                    cashHandler.getCashBox().getKeeper().getCreated() == null ? "Нет данных" : cashHandler.getCashBox().getKeeper().getCreated());
        }

        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                msg, 23, DC.cases(2), UserCase.Ok);
        dialog.addListener(new DialogListener() {

            @Override
            public final void dialogClosed(UserCase userCase) {
                if (userCase == UserCase.Ok || (userCase == UserCase.Timeout && SystemProperties.isCollectionAuto())) {
                    logger.info("Пользователь подтвердил проведение инкассации или кончился таймаут с флагом collection.auto");
                    collectFromHandler(cashHandler);
                } else {
                    context.getClientInterface().enqueueEvent(new Event(EventType.VoidMoneyCollection,
                            MoneyCollectionInitiator.CashInHardware + "," + cashHandler.getCashBox().getDeviceClass()));
                }

                checkCoinAcceptor(strategy);
            }

        });
        context.showDialog(dialog);
    }

    /**
     * Coin counterpart of the bill question: Ok, or a timeout with collection.auto, collects
     * coins; anything else sends a void event with the coin device class. Both paths then go on to
     * checkPrinter.
     */
    private void askCoinQuestion(final int strategy) {
        logger.info("Задаем вопрос по инкассированию монетоприемника");
        String msg = LocalizedMessages.get("Collection.coin.question");
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                msg, 23, DC.cases(2), UserCase.Ok);

        dialog.addListener(new DialogListener() {

            @Override
            public final void dialogClosed(UserCase userCase) {
                if (userCase == UserCase.Ok || (userCase == UserCase.Timeout && SystemProperties.isCollectionAuto())) {
                    logger.info("Пользователь подтвердил проведение инкассации или кончился таймаут с флагом collection.auto");
                    collectFromHandler(coinHandler);

                } else {
                    context.getClientInterface().enqueueEvent(new Event(EventType.VoidMoneyCollection,
                            MoneyCollectionInitiator.CashInHardware + "," + coinHandler.getCashBox().getDeviceClass()));
                }

                checkPrinter(strategy);
            }

        });
        context.showDialog(dialog);
    }

    /**
     * Only an explicit Ok prints the memory Z report; unlike the collection questions, a timeout
     * never counts as consent here, and any other answer skips to the service step.
     */
    private void askZReportRemoval(final int strategy) {
        logger.info("Задаем вопрос по снятию Z-отчета из памяти");
        String msg = LocalizedMessages.get("Collection.z-mem.question");
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                msg, 23, DC.cases(2), UserCase.Ok);
        dialog.addListener(new DialogListener() {

            @Override
            public final void dialogClosed(UserCase userCase) {
                if (userCase == UserCase.Ok) {
                    logger.info("Пользователь подтвердил снятие Z-отчетов из памяти");
                    // The printer type is read again when the dialog closes, using the same queue
                    // choice as checkPrinter.
                    if (context.getPrinterQueue().getPrinterType() == PrinterType.KkmOnline) {
                        context.getPrinterQueue().enqueueKkm(new PrintRequest(1, new ZReportCallback(strategy)));
                    } else {
                        context.getPrinterQueue().enqueueReport(new ReportRequest(KkmOperation.FormReportZMem, new ZReportCallback(strategy)));
                    }
                } else {
                    goToService(strategy);
                }
            }

        });
        context.showDialog(dialog);
    }

    /**
     * Always the last dialog of a run. It clears collecting on any answer before opening the admin
     * provider on Ok or returning to the main menu otherwise.
     */
    private void askServiceMenu() {
        UserAction.getInstance().update();
        logger.info("Задаем вопрос на вход в сервисное меню");
        String msg = LocalizedMessages.get("Collection.service");
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                msg, 15, DC.cases(2), UserCase.Cancel);
        dialog.addListener(new DialogListener() {

            @Override
            public final void dialogClosed(UserCase userCase) {
                logger.info("Пользователь выбрал " + userCase);
                collecting = false;
                if (userCase == UserCase.Ok) {
                    AppEnvironment.getInstance().open(ProviderType.AdminProvider);
                } else {
                    context.returnToMainMenu();
                }
            }

        });
        context.showDialog(dialog);
    }

    /**
     * Listener for the FormReportZ request queued after the user confirms in ZReportCallback. Each
     * outcome ends at goToService, either at once or after an error dialog closes.
     */
    final class KkmReportCallback implements KkmListener {

        private int strategy;

        public KkmReportCallback(int i) {
            this.strategy = i;
        }

        @Override
        public final void onResult(ReportResult rr) {
            // On success the chain goes on without a dialog; an error result shows its message and
            // result code first.
            if (rr.isError()) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        MessageFormat.format(LocalizedMessages.get("Collection.report.result"), rr.getMessage(), rr.getResult()),
                        15, DC.cases(1), UserCase.Ok);
                dialog.addListener(new DialogListener() {

                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        goToService(strategy);
                    }

                });
                context.showDialog(dialog);
                return;
            }
            goToService(strategy);
        }

        @Override
        public final void onError(Exception exception) {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                    MessageFormat.format(LocalizedMessages.get("Collection.report.failure"), exception),
                    15, DC.cases(1), UserCase.Ok);
            dialog.addListener(new DialogListener() {

                @Override
                public void dialogClosed(UserCase userCase) {
                    goToService(strategy);
                }

            });
            context.showDialog(dialog);
        }

        @Override
        public final void onComplete() {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                    LocalizedMessages.get("Collection.report.unsupport"),
                    15, DC.cases(1), UserCase.Ok);
            dialog.addListener(new DialogListener() {

                @Override
                public void dialogClosed(UserCase userCase) {
                    goToService(strategy);
                }

            });
            context.showDialog(dialog);
        }

    }

    /**
     * Listener for the first, memory-based Z report request. Unless the user confirms the
     * follow-up report, every path ends at goToService.
     */
    final class ZReportCallback implements KkmListener {

        private int strategy;

        public ZReportCallback(int i) {
            this.strategy = i;
        }

        @Override
        public final void onResult(ReportResult rr) {
            if (rr.isError()) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        MessageFormat.format(LocalizedMessages.get("Collection.report.result"), rr.getMessage(), rr.getResult()),
                        15, DC.cases(1), UserCase.Ok);
                dialog.addListener(new DialogListener() {

                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        goToService(strategy);
                    }

                });
                context.showDialog(dialog);
                return;
            }
            // On success the report message and result fill a question; Ok queues a FormReportZ
            // request handled by KkmReportCallback, and any other answer goes to the service step.
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                    MessageFormat.format(LocalizedMessages.get("Collection.z.question"), rr.getMessage(), rr.getResult()),
                    23, DC.cases(2), UserCase.Ok);
            dialog.addListener(new DialogListener() {

                @Override
                public final void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        context.getPrinterQueue().enqueueReport(new ReportRequest(KkmOperation.FormReportZ, new KkmReportCallback(strategy)));
                    } else {
                        goToService(strategy);
                    }
                }

            });
            context.showDialog(dialog);
        }

        @Override
        public final void onError(Exception exception) {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                    MessageFormat.format(LocalizedMessages.get("Collection.report.failure"), exception),
                    15, DC.cases(1), UserCase.Ok);
            dialog.addListener(new DialogListener() {

                @Override
                public void dialogClosed(UserCase userCase) {
                    goToService(strategy);
                }

            });
            context.showDialog(dialog);
        }

        @Override
        public final void onComplete() {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                    LocalizedMessages.get("Collection.report.unsupport"),
                    15, DC.cases(1), UserCase.Ok);
            dialog.addListener(new DialogListener() {

                @Override
                public void dialogClosed(UserCase userCase) {
                    goToService(strategy);
                }

            });
            context.showDialog(dialog);
        }

    }
}
