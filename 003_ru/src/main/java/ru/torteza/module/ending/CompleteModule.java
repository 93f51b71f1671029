/*
 * Ends a payment with a content dialog. onEnding picks a panel configured for the current service,
 * or falls back to a shared default, and fills it with the environment, session pack, commission,
 * payment tool and allowed notes and coins. It plays a sound and shows the panel. When the dialog
 * closes, any service or group choice returned by the panel is stored in the environment before
 * the reinit module takes over.
 */
package ru.torteza.module.ending;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Session;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.dialog.CustomContentDialog;
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.module.PackPayments;
import ru.torteza.module.input.Environment;
import ru.torteza.sound.SoundPlayer;

public final class CompleteModule extends EndingModuleBase
{

    /**
     * Created once and reused for every ending whose service has no panel of its own, so each init
     * call reconfigures the same instance.
     */
    private CompletePanel defaultPanel;
    private Logger logger;


    public CompleteModule(AppContext anContext)
    {
        super(anContext);
        defaultPanel = (CompletePanel) ComponentFactory.getInstance().createDialogPanel("complete");
        logger = Logger.getLogger("pay");
    }

    ;


    /**
     * Переопределение базового класса
     */
    public final void onEnding(final Environment anEnv)
    {
        CompletePanel completePanel;
        // The key is built from the service id, so id 42 gives Module.ending.content.42. When the
        // factory returns null for it, the default panel is used below.
        String pName = AppDefaults.getInstance().
                getProperty("Module.ending.content." + anEnv.getMenuItem().getService().getId());

        completePanel = (CompletePanel) ComponentFactory.getInstance().createDialogPanel(pName);
        if (completePanel == null)
        {
            completePanel = defaultPanel;
        }

        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("env", anEnv);
        data.put("pack", Session.getInstance().getPack());

        completePanel.init(new CompleteInit(
                null,
                anEnv.getMenuItem().getService(),
                anEnv.getMenuItem().getCommission(),
                null,
                data,
                anEnv.getLocale(),
                anEnv.getDateOfStartPayment(),
                PackPayments.getPaymentToolName(Session.getInstance().getPack().getPaymentTool()),
                anEnv.getMenuItem(),
                anEnv.getAllowedNotes(),
                anEnv.getAllowedCoins()));

        CustomContentDialog completeDialog = new CustomContentDialog(completePanel, 20);

        completeDialog.addListener(new CustomDialogListener()
        {
            public final void onClose(Object info)
            {
                logger.info("Dialog closed");

                if (info instanceof Map)
                {
                    // A Map result can redirect the next step. An Integer under sid wins over one
                    // under gid, and values of any other type are ignored.
                    Map params = (Map) info;

                    if (params.get("sid") instanceof Integer)
                        anEnv.setTargetServiceId((Integer) params.get("sid"));
                    else if (params.get("gid") instanceof Integer)
                        anEnv.setTargetGroupLabel((Integer) params.get("gid"));
                }

                // This runs on every close, including when no Map came back.
                anEnv.getReinitModule().reinit(anEnv);
            }
        });


        SoundPlayer.getInstance().play("complete.mp3");
        context.showDialog(completeDialog);
    }

}
