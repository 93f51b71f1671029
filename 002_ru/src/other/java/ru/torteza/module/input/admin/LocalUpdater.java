/*
 * Lets an operator pick a .crc file with a Swing file chooser and submits a software update whose
 * source is that file's folder. The update targets the application home and uses its "/update/"
 * folder. Results come back through GuiStateListener. Skip, rejection and errors appear as error
 * dialogs, and success shows an info dialog closed through an ExitDialogListener. Every dialog is
 * posted with EventQueue.invokeLater, so it is built on the event dispatch thread whatever thread
 * reports the state. lastFile persists between calls, so the chooser reopens where the last pick
 * was made.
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

import ru.torteza.app.FrameStore;
import ru.torteza.gui.GuiContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.utils.ExitDialogListener;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.update.updater.AutoUpdateControl;
import ru.torteza.update.updater.FileUpdateStore;
import ru.torteza.update.updater.StateListener;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateRequest;
import ru.torteza.update.updater.UpdateSize;
import ru.torteza.update.updater.UpdateSystem;

/**
 * Локальное обновление ПО.
 */
public class LocalUpdater {

    private GuiContext context;
    private InputModule inputModule;
    private Locale locale;
    private JFrame parent;
    /**
     * Starting location for the chooser. After a pick it holds a folder rather than the .crc file.
     */
    private File lastFile;

    public LocalUpdater(GuiContext context, InputModule inputModule, Locale locale) {
        this.context = context;
        this.inputModule = inputModule;
        this.locale = locale;

        // Default start is the current working folder.
        lastFile = new File(".");
        // 1 - Linux: съёмные носители монтируются в /media
        if (OsDetector.current()==1)
            lastFile = new File("/media/./");
    }

    public void checkUpdate() {

        JFileChooser fc = new JFileChooser();
        fc.setSelectedFile(lastFile);
        fc.setDialogTitle(LocalizedMessages.get("Provider.admin.update.local.dialog.title", locale));
        fc.setMultiSelectionEnabled(false);
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        fc.setApproveButtonText(LocalizedMessages.get("Provider.admin.update.local.dialog.button", locale));
        fc.setFileFilter(new FileNameExtensionFilter("Файлы *.crc", "crc"));
        int returnVal = fc.showOpenDialog(FrameStore.getFrame());
        // Cancelling the chooser or an error in it leaves lastFile unchanged and submits nothing.
        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }

        lastFile = fc.getSelectedFile();

        // A chosen file becomes its parent folder, for example /media/usb/upd.crc becomes
        // /media/usb. The update store therefore reads from the folder.
        if (lastFile.isFile()) {
            lastFile = lastFile.getParentFile();
        }

        UpdateRequest ur = new UpdateRequest(new FileUpdateStore(lastFile), new AutoUpdateControl(1),
                new File(PathUtils.getAppHome()),
                new File(PathUtils.getAppHome(),"/update/"),
                new GuiStateListener());
        // If the handler refuses the request, a rejection dialog appears. If it accepts, further
        // results arrive through GuiStateListener.
        if (!UpdateSystem.getUpdateHandler().addUpdateRequest(ur)) {
            showDialog("Provider.admin.update.request.reject");
        }
    }

    /**
     * Only skip, success and the two error callbacks show anything. Start, confirm, cancel and
     * progress are ignored, so no progress is displayed.
     */
    private class GuiStateListener implements StateListener {

        @Override
        public void onStart() {
        }

        @Override
        public void onSkip() {
            showDialog("Provider.admin.update.skip");
        }

        @Override
        public void onConfirm(UpdateSize updateSize) {
        }

        @Override
        public void onSuccess(UpdateMetric updateMetric) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Info,
                            LocalizedMessages.get("Provider.admin.update.success", locale),
                            20, DC.cases(8, locale), UserCase.Ok);
                    // Closing the success dialog is handled by an ExitDialogListener bound to the
                    // input module.
                    dialog.addListener(new ExitDialogListener(inputModule));
                    context.showDialog(dialog);
                }
            });
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onLocalError(Exception ex, UpdateMetric updateMetric) {
            // Local and global errors share one message key, with the exception message filled
            // into it.
            showDialogMsg(MessageFormat.format(LocalizedMessages.get("Provider.admin.update.error.local", locale), ex.getMessage()));
        }

        @Override
        public void onGlobalError(Exception ex) {
            showDialogMsg(MessageFormat.format(LocalizedMessages.get("Provider.admin.update.error.local", locale), ex.getMessage()));
        }

        @Override
        public void onProgress(String fileName, int total, int progress) {
        }

    }

    /**
     * Shows an error dialog whose text is looked up by message key. It is used for both the
     * rejected request and the skipped update.
     */
    private void showDialog(final String messageId) {
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        LocalizedMessages.get(messageId, locale),
                        6, DC.cases(8, locale), UserCase.Ok);
                context.showDialog(dialog);
            }
        });
    }

    /**
     * Like showDialog, but takes text that is already formatted instead of a key.
     */
    private void showDialogMsg(final String message) {
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        message,
                        6, DC.cases(8, locale), UserCase.Ok);
                context.showDialog(dialog);
            }
        });
    }
}
