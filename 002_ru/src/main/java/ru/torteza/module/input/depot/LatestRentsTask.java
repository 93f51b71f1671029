/*
 * Fetches the rent records for the current point from the depot server and shows them on the admin
 * screen, newest first. execute builds the request path from the point id, decodes the reply as a
 * LatestRent array, sorts it by date in descending order, and returns either the array or the
 * exception it caught. onResult branches on which of these two it receives. An empty array brings
 * up an info dialog. A non-empty one fills the admin screen's rent table and passes the newest
 * date to the depot panel. An exception brings up an error dialog built from a localized failure
 * text.
 */
package ru.torteza.module.input.depot;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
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
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.admin.BaseAdminScreen;

public class LatestRentsTask implements Task {
    private final InputModuleContext context;
    private final BaseAdminScreen adminScreen;
    private final Environment environment;
    private final Locale locale;
    private final Logger log;

    public LatestRentsTask(InputModuleContext context, BaseAdminScreen adminScreen,
                           Environment environment, Locale locale,
                           Logger log) {
        this.context = context;
        this.adminScreen = adminScreen;
        this.environment = environment;
        this.locale = locale;
        this.log = log;
    }

    @Override
    public Object execute() {
        try {

            log.info("Depot: using Server Connector to get Latest Rents Collection for point " + environment.getPoint().getId());
            // The path is "/rents/point/" followed by the point id, so point 7 gives
            // "/rents/point/7".
            LatestRent[] rentCollections = DepotServerConnector.get("/rents/point/"+environment.getPoint().getId(), LatestRent[].class);
            // Comparator.comparing throws NullPointerException if any date is null, and
            // Arrays.sort throws it for a null array. The catch below turns either case into a
            // returned exception.
            Arrays.sort(rentCollections, Comparator.comparing(LatestRent::getDate).reversed());
            return rentCollections;
        } catch (Exception ex) {
            // The exception is returned rather than thrown, so onResult can report it in an error
            // dialog.
            return ex;
        }


    }

    @Override
    public void onResult(Object object) {
        // instanceof is false for null, so a null result matches neither branch and nothing is
        // shown.
        if (object instanceof LatestRent[]) {
            LatestRent[] rentCollections = (LatestRent[]) object;
            // When no records come back, only the not-found info dialog appears, and the table and
            // latest date are left as they were.
            if (rentCollections == null || rentCollections.length == 0) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Info,
                        LocalizedMessages.get("ServiceMenu.collection.notfound", locale),
                        15,
                        DC.cases(1, locale),
                        UserCase.Ok
                );
                log.info("Depot: could not get Latest Rents Collection ");

                context.showDialog(dialog);
            } else {
                // Index 0 is read below as the latest entry, so the array must be in newest-first
                // order at that point.
                Arrays.sort(rentCollections, Comparator.comparing(LatestRent::getDate).reversed());

                log.info("Depot: Set the latest rents in the table");
                adminScreen.setLatestRents(rentCollections);
                // Extrage data ultimei înregistrări
                Date latestDate = rentCollections[0].getDate(); // după ce sortezi, [0] e cea mai recentă
                log.info("Depot: Extract the date of the latest entry, and is: " + latestDate);
                // For example, entries with times 100 and 300 sort to [300, 100], so the depot
                // panel receives the entry with time 300.
                adminScreen.getAdminPanel().getDepotPanel().setLatestDate(latestDate);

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
            // MessageFormat fills any {0} placeholder in the localized failure text with the
            // exception's string form.
            context.showDialog(dialog);
        }

    }

    @Override
    public String getMessage() {
        // The same wait-text key is used by every depot task here.
        return LocalizedMessages.get("Request.wait", locale);
    }
}
