/*
 * Posts one LatestRent record to the depot server at "/rents" and reports the server's answer in a
 * dialog. execute returns either the decoded PostResponse or the exception it caught, and onResult
 * branches on which of the two it gets. For a response, the server's own message is shown in an
 * info dialog whatever the status. For an exception, the exception text is placed into a localized
 * depot-panel failure message inside an error dialog.
 */
package ru.torteza.module.input.depot;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.context.InputModuleContext;
import ru.torteza.app.task.Task;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.input.admin.BaseAdminScreen;

public class RentCreateTask implements Task {

    /**
     * The record sent as the POST body, set once by the constructor.
     */
    private LatestRent lr;
    private final InputModuleContext context;
    private final BaseAdminScreen adminScreen;
    private Locale locale;
    private Logger log;
    private SimpleDateFormat sdf;


    public RentCreateTask(LatestRent lr, InputModuleContext context, BaseAdminScreen adminScreen,
                          Locale locale, Logger log) {
        this.lr = lr;

        this.context = context;
        this.adminScreen = adminScreen;
        this.locale = locale;
        this.log = log;
        sdf = new SimpleDateFormat("dd-MM-yyyy");
    }

    @Override
    public Object execute() {
        try {

            // The connector sends lr as the request body and decodes the reply into a
            // PostResponse. Any exception is returned by the catch below instead of propagating.
            PostResponse response = DepotServerConnector.post("/rents", lr, PostResponse.class);

            return response;
        } catch (Exception ex) {
            return ex;
        }

    }

    @Override
    public void onResult(Object object) {
        if (object instanceof PostResponse) {
            PostResponse response = (PostResponse) object;


            // Putting the constant first means a null status falls to the else branch without a
            // NullPointerException. The match is exact and case-sensitive.
            if ("success".equals(response.getStatus())) {
                String message = response.getMessage();

                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Info,
                        message,
                        15,
                        DC.cases(1, locale),
                        UserCase.Ok
                );

                context.showDialog(dialog);
            } else {
                // The failure branch also uses DialogType.Info. Only the text differs, and it
                // comes straight from the server's message.
                String errorMessage = response.getMessage();

                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Info,
                        errorMessage,
                        15,
                        DC.cases(1, locale),
                        UserCase.Ok
                );
                context.showDialog(dialog);
            }
        } else if (object instanceof Exception) {
            // Show error dialog
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Error,
                    MessageFormat.format(
                            LocalizedMessages.get("ServiceMenu.depotPanel.failure", locale),
                            object
                    ),
                    15,
                    DC.cases(1, locale),
                    UserCase.Ok
            );
            // Connection or decoding failures reach this branch rather than the status check
            // above.
            context.showDialog(dialog);
        }

    }

    @Override
    public String getMessage() {
        // The same wait-text key is used by every depot task here.
        return LocalizedMessages.get("Request.wait", locale);
    }
}
