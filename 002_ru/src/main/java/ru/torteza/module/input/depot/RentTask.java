/*
 * Asks the depot server for rent data for one point and user between two dates, and puts the
 * result into the depot panel's rent table. The constructor unboxes the point and user ids into
 * primitive fields and prepares a day-month-year formatter. execute uses it to place both dates in
 * the query string of a GET to "/rents/date-range", and returns either the decoded LatestRent or
 * the caught exception. onResult fills the table only when the status is "success", and it shows
 * the server's message either way. An exception is reported with a localized error dialog.
 */
package ru.torteza.module.input.depot;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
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

public class RentTask implements Task {
    private Date startDate;
    private Date endDate;
    private int pointId;
    private short userId;
    private final InputModuleContext context;
    private final BaseAdminScreen adminScreen;
    private Locale locale;
    private Logger log;
    private SimpleDateFormat sdf;

    public RentTask(Date start, Date end, Integer pointId, Short userId, InputModuleContext context, BaseAdminScreen adminScreen,
                    Locale locale, Logger log) {
        this.startDate = start;
        this.endDate = end;
        // Unboxing here means a null pointId or userId throws NullPointerException in the
        // constructor, before any request is made.
        this.pointId = pointId;
        this.userId = userId;
        this.context = context;
        this.adminScreen = adminScreen;
        this.locale = locale;
        this.log = log;
        // Both query dates are sent in this form: zero-padded day and month, then a four-digit
        // year, separated by hyphens.
        sdf = new SimpleDateFormat("dd-MM-yyyy");
    }

    @Override
    public Object execute() {
        try {
            // A null start or end date makes format throw here. The catch returns that exception,
            // so no request is sent.
            log.info("sunt in task, formatez data de star:" + sdf.format(startDate) + " si sfarsit: " + sdf.format(endDate) + " pentru key: " + pointId);
            // With point 12 and user 3, the query ends "&point_id=12&user_id=3". The formatted
            // dates contain only digits and hyphens, so they need no URL encoding.
            LatestRent rentCollection = DepotServerConnector.get("/rents/date-range?start_date=" + sdf.format(startDate) + "&end_date=" + sdf.format(endDate) + "&point_id=" + pointId + "&user_id=" + userId, LatestRent.class);

            return rentCollection;
        } catch (Exception ex) {
            return ex;
        }

    }

    @Override
    public void onResult(Object object) {
        if (object instanceof LatestRent) {
            LatestRent rentResponse = (LatestRent) object;


            // Only a "success" status updates the table. Any other status, including null, leaves
            // the previous rows in place.
            if ("success".equals(rentResponse.getStatus())) {
                String message = rentResponse.getMessage();

                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Info,
                        message,
                        15,
                        DC.cases(1, locale),
                        UserCase.Ok
                );
                // The table is filled before the dialog is shown, so the new rows are already in
                // place when the message appears.
                adminScreen.getAdminPanel().getDepotPanel().setRentTable(rentResponse);


                context.showDialog(dialog);
            } else {
                // The failure text comes from the server as is, shown in an info dialog rather
                // than an error one.
                String errorMessage = rentResponse.getMessage();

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
                            LocalizedMessages.get("ServiceMenu.collection.failure", locale),
                            object
                    ),
                    15,
                    DC.cases(1, locale),
                    UserCase.Ok
            );
            // This dialog reuses the collection failure key, not the depot-panel key that
            // RentCreateTask uses.
            context.showDialog(dialog);
        }

    }

    @Override
    public String getMessage() {
        return LocalizedMessages.get("Request.wait", locale);
    }
}
