/*
 * Authenticates a promoter at the terminal and queues a PromoterControl event for the server.
 * _start loads the form from resources/utility/promo.xml under the application home and requires
 * exactly one screen. It then shows that screen on a "letter" screen with no preset values and
 * installs PromoListener. On Next the listener checks the login and password and accepts only
 * users with the PROMOTER role. It reports the outcome in a dialog: closing an error runs the
 * canceller, and closing a success passes control to ModuleActionListener.
 */
package ru.torteza.module.input.promo;

import i18n.LocalizedMessages;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.app.context.AppContext;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.form.FormLoader;
import ru.torteza.module.Restorable;
import ru.torteza.module.utils.CancelDialogListener;
import ru.torteza.module.utils.ModuleActionListener;
import ru.torteza.parser.ParseException;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.system.util.AccessControl;
import ru.torteza.system.util.PathUtils;

public final class PromoInput extends AbstractInputModule
{
    /**
     * Saved by _start; the listener reads its locale for dialog texts and their buttons.
     */
    private Environment environment;

    public PromoInput(AppContext context) {
        super(context);
    }

    @Override
    protected final void _start(Environment environment, Restorable restore)
                                                    throws DescriptionException, ModuleInitException {
        this.environment = environment;

        try {
            final File file = new File(PathUtils.getAppHome() + "/resources/utility/promo.xml");
            environment.getLocale();

            Form form = FormLoader.loadFile(file);

            List<ScreenDescription> screens = form.getScreenSequence().getScreens();
            // Any screen count other than one is a description error through the ParseException
            // catch.
            if (screens.size()!=1)
                throw new ParseException("Wrong number of screens");

            final CommonScreen cs = CommonScreenStore.getScreen("letter");

            cs.init(ScreenHelper.processBack(screens.get(0), true, restore!=null),
                         InputScreenHelper.createScreenInit(environment, new HashMap()));
            cs.setListener(new PromoListener());
            context.showScreen(new KeyboardFocusContentScreen(cs));
        } catch (InitException ex) {
            throw new ModuleInitException(ex);
        } catch(ParseException ex) {
            throw new DescriptionException(ex);
        }
    }

    @Override
    protected final SumScreenDescription _createSSD(Environment env) {
        // This module builds no sum screen description, so any call throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    protected final void _restore() {}

    

    final class PromoListener extends ScreenAdapter {
        @Override
        public final void onAction(String actionType, Map<String, Object> input, Runnable canceller) {
            if (ActionType.isNext(actionType)) {
                InputElement login = (InputElement)input.get("login");
                InputElement password = (InputElement)input.get("password");
                
                // A null result from AccessControl.authenticate means the credentials were not
                // accepted.
                ServerUser su = AccessControl.authenticate(login.getValue(), password.getValue());
                
                // Unknown credentials and a valid user with any role other than PROMOTER get the
                // same error, and closing that dialog hands the canceller to CancelDialogListener.
                if (su == null || !"PROMOTER".equals(su.getRole())) {
                    DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error,
                            LocalizedMessages.get("Provider.promo.error",environment.getLocale()), 10,
                            DC.cases(8,environment.getLocale()), UserCase.Ok);
                    ds.addListener(new CancelDialogListener(canceller));
                    context.showDialog(ds);
                    return;
                }
                
                // The event text has the form login=<login>, fio=<fio>, taken from the
                // authenticated user.
                context.getClientInterface().enqueueEvent(new Event(EventType.PromoterControl,
                        "login=" + su.getLogin() + ", fio=" + su.getFio()));

                DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Info,
                            LocalizedMessages.get("Provider.promo.success", environment.getLocale()), 10,
                            DC.cases(8,environment.getLocale()), UserCase.Ok);
                // Closing the success dialog goes to ModuleActionListener for this module instead
                // of back to the input screen.
                ds.addListener(new ModuleActionListener(PromoInput.this));
                context.showDialog(ds);
            } else cancel(null);
        } 
    }
}
