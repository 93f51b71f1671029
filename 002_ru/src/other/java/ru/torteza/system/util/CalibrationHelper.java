/*
 * Shows a touch-screen calibration confirmation dialog and reports its outcome to the server
 * before continuing the caller's flow. The dialog's close callback turns the user's choice into a
 * fault event and a device status. The supplied continuation runs in every path: after the dialog
 * closes, when no panel is configured, or when setup throws.
 */
package ru.torteza.system.util;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.module.ModuleHelper;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.DeviceStatus;

public class CalibrationHelper {

    public static void checkCalibrate(final ApplicationContext context, int strategy, ServerUser user, final Runnable nextListener) {
        final Logger log = Logger.getLogger("maintenance");

        try {
            // Built before the dialog so the close callback can say who was logged in; a null user
            // is logged as the literal text null.
            String usr = (user == null ? "null" : "fio=" + user.getFio() + " login=" + user.getLogin());

            CustomPanel cp = ComponentFactory.getInstance().createDialogPanel("panel.calibrate");

            if (cp != null) {
                final CustomPopupDialog dialog = new CustomPopupDialog(cp, 20, UserCase.Cancel);

                dialog.addListener(new CustomDialogListener() {

                    @Override
                    public void onClose(Object type) {
                        // Cancel means calibration was rejected, so a CalibrationFault event and
                        // TouchScreen status 2 are sent; any other UserCase sends status 0, and
                        // close data that is not a UserCase sends nothing.
                        if (type instanceof UserCase) {
                            UserCase uc = (UserCase) type;
                            if (uc.equals(UserCase.Cancel)) {
                                log.info("Калибровка не верная. Отправка сообщения на сервер");
                                context.getServerConnector().sendEvent(new Event(EventType.CalibrationFault, "User=" + usr));
                                context.getServerConnector().sendStatus(new DeviceStatus(DeviceClass.TouchScreen.getCode(), 2));
                            } else {
                                context.getServerConnector().sendStatus(new DeviceStatus(DeviceClass.TouchScreen.getCode(), 0));
                            }
                        }
                        // Called whatever the close data was, so the flow resumes even when no
                        // status was sent.
                        ModuleHelper.invoke(nextListener);
                    }

                });
                UserAction.getInstance().update();
                context.showDialog(dialog);

            } else {
                ModuleHelper.invoke(nextListener);
            }
        } catch (Exception ex) {
            log.error(ex);
            ModuleHelper.invoke(nextListener);
        }
    }
}
