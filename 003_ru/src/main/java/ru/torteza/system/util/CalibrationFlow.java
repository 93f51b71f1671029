/*
 * Shows the touch-screen calibration dialog for a user, reports the outcome to the server, then
 * continues with nextListener. The panel comes from ComponentFactory under "panel.calibrate". When
 * the dialog closes, its listener queues an event and device statuses through the context's client
 * interface. A missing panel, an exception during setup and a dialog close each end by handing
 * nextListener to PaymentHelper.runIfPresent.
 */
package ru.torteza.system.util;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.module.PaymentHelper;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.DeviceStatus;

public final class CalibrationFlow {

    public static void showCalibrationDialog(
            final AppContext context, final ServerUser user, final Runnable nextListener) {

        final Logger log = Logger.getLogger("maintenance");
        
        try {
            // Built once before the dialog so that the close listener can name the operator in the
            // event. A null user is recorded as the text null.
            final String usr = user == null
                    ? "null"
                    : "fio=" + user.getFio() + " login=" + user.getLogin();

            CustomPanel calibratePanel = ComponentFactory.getInstance()
                    .createDialogPanel("panel.calibrate");

            if (calibratePanel != null) {
                CustomPopupDialog dialog = new CustomPopupDialog(calibratePanel,
                        20, UserCase.Cancel);
                dialog.addListener(new CustomDialogListener() {
                    @Override
                    public void onClose(Object data) {

                        // Cancel is logged as an incorrect calibration and queues a
                        // CalibrationFault event plus TouchScreen status 2. Any other UserCase
                        // queues status 0. Close data that is not a UserCase queues nothing but
                        // still continues.
                        if (data instanceof UserCase) {
                            UserCase uc = (UserCase) data;
                            if (uc.equals(UserCase.Cancel)) {
                                log.info("Калибровка не верная. Отправка сообщения на сервер");
                                context.getClientInterface().enqueueEvent(
                                        new Event(EventType.CalibrationFault, "User=" + usr));
                                context.getClientInterface().enqueueDeviceStatus(
                                        new DeviceStatus(DeviceClass.TouchScreen.getCode(),
                                                2));
                            } else {
                                context.getClientInterface().enqueueDeviceStatus(
                                        new DeviceStatus(DeviceClass.TouchScreen.getCode(),
                                                0));
                            }
                        }
                        PaymentHelper.runIfPresent(nextListener);
                    }
                });

                UserAction.getInstance().update();

                context.showDialog(dialog);
            } else {
                PaymentHelper.runIfPresent(nextListener);
            }

        } catch (Exception ex) {
            // A failure while building or showing the dialog is logged, and the next step still
            // runs so that the caller's chain goes on.
            log.error(ex);
            PaymentHelper.runIfPresent(nextListener);
        }

    }
}
