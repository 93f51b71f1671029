/*
 * Runs an application update from a local folder. chooseUpdateFolder lets the operator pick a
 * folder, or a .crc file inside it, then builds an UpdateRequest that reads from that folder and
 * targets the application home and its update subfolder, and submits it to the shared update
 * handler. LocalUpdateListener reacts only to the outcomes (nothing to do, success or error) and
 * shows each one as a dialog queued on the Swing event thread. The chosen folder stays in
 * currentDir, so the next chooser opens where the last one left off.
 */
package ru.torteza.module.input.admin;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

import ru.torteza.app.MainFrameHolder;
import ru.torteza.gui.GuiContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.utils.ModuleActionListener;
import ru.torteza.system.util.OsType;
import ru.torteza.system.util.PathUtils;
import ru.torteza.update.updater.FileStore;
import ru.torteza.update.updater.RetryPolicy;
import ru.torteza.update.updater.UpdateHandlerHolder;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateRequest;
import ru.torteza.update.updater.UpdateSize;
import ru.torteza.update.updater.UpdateStateListener;

public final class LocalUpdateController {

    GuiContext guiContext;
    private InputModule inputModule;
    Locale locale;
    private JFrame frame;
    /**
     * Starts at the working directory, or at /media when detectOs returns 1.
     */
    private File currentDir;

    public LocalUpdateController(GuiContext context, InputModule inputModule, Locale locale) {
        this.guiContext = context;
        this.inputModule = inputModule;
        this.locale = locale;
        currentDir = new File(".");
        if (OsType.detectOs() == 1) {
            currentDir = new File("/media/./");
        }
    }

    public final void chooseUpdateFolder() {
        JFileChooser fc = new JFileChooser();
        fc.setSelectedFile(currentDir);
        fc.setDialogTitle(LocalizedMessages.get("Provider.admin.update.local.dialog.title", locale));
        fc.setMultiSelectionEnabled(false);
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        fc.setApproveButtonText(LocalizedMessages.get("Provider.admin.update.local.dialog.button", locale));
        FileNameExtensionFilter ff = new FileNameExtensionFilter("Файлы *.crc", "crc");
        fc.setFileFilter(ff);

        int returnVal = fc.showOpenDialog(MainFrameHolder.getMainFrame());
        // Any result other than approval leaves currentDir unchanged and submits nothing.
        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }
        currentDir = fc.getSelectedFile();
        // Picking a .crc file uses its parent directory as the update source, so choosing the file
        // or its folder gives the same source.
        if (currentDir.isFile()) {
            currentDir = currentDir.getParentFile();
        }
        // Where the remote update passes its size-confirming ConfirmUpdateListener, this request
        // passes a RetryPolicy built with 1.
        UpdateRequest request = new UpdateRequest(
                new FileStore(currentDir), new RetryPolicy(1),
                new File(PathUtils.getAppHome()), new File(PathUtils.getAppHome(), "/update/"), new LocalUpdateListener());
        // A false return means the handler did not accept the request, so the operator sees the
        // rejection message.
        if (!UpdateHandlerHolder.getHandler().submit(request)) {
            showErrorDialog("Provider.admin.update.request.reject");
            return;
        }

    }

    /**
     * Building the dialog is queued on the event thread, so listener callbacks can call this
     * method whatever thread they run on.
     */
    private void showErrorDialog(final String messageId) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public final void run() {
                DialogScreen errorDialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        LocalizedMessages.get(messageId, locale), 6, DC.cases(8, locale), UserCase.Ok);

                guiContext.showDialog(errorDialog);
            }
        }
        );
    }

    /**
     * Unlike showErrorDialog, this takes text that is already formatted and leaves building the
     * dialog to ErrorDialogTask.
     */
    private void showErrorLater(final String message) {
        EventQueue.invokeLater(new ErrorDialogTask(this, message)
        );
    }

    /**
     * The start, size, decline and download-progress callbacks do nothing here; only
     * nothing-to-do, completion and the two kinds of error reach the operator.
     */
    final class LocalUpdateListener implements UpdateStateListener {

        @Override
        public final void onStart() {
        }

        @Override
        public final void onNothingToDo() {
            showErrorDialog("Provider.admin.update.skip");
        }

        @Override
        public final void onUpdateSize(UpdateSize updateSize) {
        }

        @Override
        public final void onUpdateComplete(UpdateMetric updateMetric) {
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
            });
        }

        @Override
        public final void onUpdateDeclined() {
        }

        @Override
        public final void onError(Exception ex, UpdateMetric updateMetric) {

            // Local errors and fatal errors alike are shown with the local-error message, with the
            // exception's message filled in.
            showErrorLater(MessageFormat.format(LocalizedMessages.get("Provider.admin.update.error.local", locale), ex.getMessage()));
        }

        @Override
        public final void onFatalError(Exception ex) {

            showErrorLater(MessageFormat.format(LocalizedMessages.get("Provider.admin.update.error.local", locale), ex.getMessage()));
        }

        @Override
        public final void onDownloadProgress(String fileName, int total, int progress) {
        }
    }

}
