/*
 * Runs an application update fetched over HTTP. runUpdate checks the point and the update options
 * from ReferenceManager, builds the server URL from the configured base, an update version and the
 * OS, and submits an UpdateRequest to the shared update handler. ConfirmUpdateListener then blocks
 * its caller in allowSize until the operator answers a size dialog, and RemoteUpdateListener logs
 * each stage, resets the progress bar and shows result dialogs. Every Swing change made from these
 * callbacks is queued with EventQueue.invokeLater, and the package-visible fields are shared with
 * ConfirmDialogTask, ConfirmDialogListener and ProgressResetTask.
 */
package ru.torteza.module.input.admin;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.JProgressBar;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.app.context.ServiceContext;
import ru.torteza.gui.GuiContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.utils.ModuleActionListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.system.util.OsType;
import ru.torteza.system.util.PathUtils;
import ru.torteza.update.updater.HttpStore;
import ru.torteza.update.updater.UpdateHandlerHolder;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdatePolicy;
import ru.torteza.update.updater.UpdateRequest;
import ru.torteza.update.updater.UpdateSize;
import ru.torteza.update.updater.UpdateStateListener;

public final class RemoteUpdateController {

    GuiContext guiContext;
    private InputModule inputModule;
    Locale locale;
    Logger logger;
    JProgressBar progressBar;

    public RemoteUpdateController(ServiceContext context, InputModule inputModule, Locale locale, JProgressBar progressBar) {
        guiContext = context;
        this.inputModule = inputModule;
        this.locale = locale;
        this.progressBar = progressBar;
        // Uses the "pay" log4j logger with additivity off, so these messages go only to that
        // logger's own appenders and not to those of its ancestors.
        this.logger = Logger.getLogger("pay");
        logger.setAdditivity(false);
    }

    public final void runUpdate() {
        try {
            Point point = ReferenceManager.getInstance().getPoint();
            UpdateOptions options = ReferenceManager.getInstance().getUpdateOptions();
            // Without a point or update options there is nothing to build a request from, so the
            // operator gets the reference error and nothing is submitted.
            if (point == null || options == null) {
                showErrorDialog("Provider.admin.update.reference-error");
                return;
            }
            if (options.getUpdateUrl() == null || options.getUpdateUrl().isEmpty()) {
                showErrorDialog("Provider.admin.update.url-error");
                return;
            }
            String updateUrl = buildUpdateUrl(options.getUpdateUrl());
            // The HttpStore gets the update login and password, the point id and the socket
            // timeout from the system.update.socket.timeout default. ConfirmUpdateListener is the
            // policy consulted about the size and about retries.
            UpdateRequest request = new UpdateRequest(
                    new HttpStore(updateUrl, options.getUpdateLogin(),
                            options.getUpdatePassword(), point.getId(),
                            AppDefaults.getInstance().getIntegerValue(
                                    "system.update.socket.timeout")
                    ),
                    new ConfirmUpdateListener(), new File(PathUtils.getAppHome()), new File(PathUtils.getAppHome(), "/update/"), new RemoteUpdateListener());
            if (!UpdateHandlerHolder.getHandler().submit(request)) {
                showErrorDialog("Provider.admin.update.request.reject");
                return;
            }
            // The bar switches to the indeterminate checking state only after the handler accepts
            // the request; the outcome callbacks reset it later.
            progressBar.setString(LocalizedMessages.get("Provider.admin.update.check", locale));
            progressBar.setIndeterminate(true);
        } catch (Exception ex) {
            showErrorMessage(ex.getMessage());
        }

    }

    /**
     * Appends the update version and an OS folder to the base URL. With no update-version property
     * and an OS code other than 1, a base B becomes B/v5/windows/. With the property set to v6 and
     * code 1, it becomes B/v6/linux/.
     */
    private static String buildUpdateUrl(String url) {
        String version = "v5";
        String v = SystemProperties.getUpdateVersion();
        if (v != null && !v.isEmpty()) {
            version = v;
        }
        if (OsType.detectOs() == 1) {
            return url + "/" + version + "/linux/";
        } else {
            return url + "/" + version + "/windows/";
        }
    }

    private void showErrorDialog(final String messageId) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public final void run() {
                DialogScreen errorDialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        LocalizedMessages.get(messageId, locale), 6, DC.cases(8, locale), UserCase.Ok);

                guiContext.showDialog(errorDialog);
            }
        });
    }

    /**
     * Same as showErrorDialog, but takes text that is already localized and formatted.
     */
    private void showErrorMessage(final String message) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public final void run() {
                DialogScreen errorDialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        message, 6, DC.cases(8, locale), UserCase.Ok);

                guiContext.showDialog(errorDialog);
            }
        });
    }

    /**
     * Queued with invokeLater, so any callback can reset the bar whatever thread it runs on.
     */
    private void resetProgress() {
        EventQueue.invokeLater(new ProgressResetTask(this));
    }

    /**
     * Every outcome callback (nothing to do, size, completion, decline and both error kinds)
     * resets the progress bar first, so the checking state ends however the update ends.
     */
    final class RemoteUpdateListener implements UpdateStateListener {

        @Override
        public final void onStart() {
            logger.info("Start update");
        }

        @Override
        public final void onNothingToDo() {
            resetProgress();
            logger.info("No update avaliable");
            showErrorDialog("Provider.admin.update.skip");

        }

        @Override
        public final void onUpdateSize(UpdateSize updateSize) {
            resetProgress();
            logger.info("Update confirmed");
        }

        @Override
        public final void onUpdateComplete(UpdateMetric updateMetric) {
            resetProgress();
            logger.info("Update success: " + updateMetric);
            EventQueue.invokeLater(new Runnable() {
                @Override
                public final void run() {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                            LocalizedMessages.get("Provider.admin.update.success", locale), 20, DC.cases(8, locale), UserCase.Ok);
                    // Closing the success dialog is handled by a ModuleActionListener for the
                    // input module.
                    dialog.addListener(new ModuleActionListener(inputModule));
                    guiContext.showDialog(dialog);
                }
            }
            );
        }

        @Override
        public final void onUpdateDeclined() {
            resetProgress();
            logger.info("Update cancel");
        }

        @Override
        public final void onError(Exception ex, UpdateMetric updateMetric) {
            resetProgress();
            logger.info("Local error", ex);
            showErrorMessage(MessageFormat.format(LocalizedMessages.get("Provider.admin.update.error.local", locale), ex.getMessage()));
        }

        @Override
        public final void onFatalError(Exception ex) {
            resetProgress();
            logger.info("Global error", ex);
            showErrorMessage(MessageFormat.format(LocalizedMessages.get("Provider.admin.update.error.global", locale), ex.getMessage()));
        }

        @Override
        public final void onDownloadProgress(final String fileName, final int total, final int progress) {
            UserAction.getInstance().update();
            // The bar's maximum is total and its value is progress, labelled with the file name,
            // so a total of 2048 with progress 512 fills a quarter of the bar.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public final void run() {
                    progressBar.setString(fileName);
                    progressBar.setMaximum(total);
                    progressBar.setValue(progress);
                }
            });
        }
    }

    final class ConfirmUpdateListener implements UpdatePolicy {

        /**
         * Written by ConfirmDialogListener when the dialog closes and read by allowSize after it
         * wakes.
         */
        UserCase userCase;

        /**
         * Posts the confirmation dialog, then blocks the calling thread on this object until
         * ConfirmDialogListener calls notifyAll. Only an Ok answer allows the download; any other
         * answer, or an interrupt, declines it.
         */
        @Override
        public final boolean allowSize(int size) {
            logger.info("Update size=" + size + ", needs to confirm");
            EventQueue.invokeLater(new ConfirmDialogTask(RemoteUpdateController.this, this, size));
            try {
                synchronized (this) {
                    wait();
                }
                if (userCase == UserCase.Ok) {
                    return true;
                }
                return false;
            } catch (InterruptedException ex) {
                // Restoring the interrupt flag lets the calling thread still see the interrupt
                // after the download is declined.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        @Override
        public final boolean allowRetry(int errorCount) {
            // An errorCount of 0 to 4 allows another try; 5 or more stops retrying.
            if (errorCount < 5) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final boolean isActive() {
            return true;
        }
    }
}
