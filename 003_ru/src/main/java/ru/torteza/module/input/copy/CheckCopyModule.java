/*
 * Runs the receipt-copy input module. On start it renames the menu item's service. If the printer
 * reports no error, it loads the "checkcopy" form, which must have exactly one screen, and shows
 * it in a "letter" screen. Otherwise it shows an error dialog whose result goes to a
 * ModuleActionListener for this module. The inner CopyListener reads the entered number and pin on
 * Next and hands a CopyRequestTask to the cheque context; any other action cancels the module.
 */
package ru.torteza.module.input.copy;

import i18n.LocalizedMessages;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.configuration.AppDefaults;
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
import ru.torteza.module.Restorable;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.form.FormLoader;
import ru.torteza.module.utils.ModuleActionListener;
import ru.torteza.parser.ParseException;

public final class CheckCopyModule extends AbstractInputModule {

    /**
     * Set in _start and read by CopyListener when it builds the task, so _start must run before
     * any screen action.
     */
    private Environment environment = null;

    public CheckCopyModule(AppContext context) {
        super(context);
    }

    @Override
    protected final void _start(Environment environment, Restorable parent) throws DescriptionException, ru.torteza.module.input.ModuleInitException {
        this.environment = environment;

        environment.getMenuItem().getService().setName(LocalizedMessages.get("Provider.chcopy.service.name", environment.getLocale()));

        if (!environment.isPrinterError()) {
            try {
                Form form = FormLoader.loadByName("checkcopy", environment.getLocale());
                // A form with any number of screens other than one is rejected as a
                // DescriptionException through the ParseException catch below.
                if (form.getScreenSequence().getScreens().size() != 1) {
                    throw new ParseException("Wrong number of screens");
                }
                String checkDecorVal = AppDefaults.getInstance().getStringValue("Module.input.check.copy.decor");
                // A non-empty configured decor overrides the decor of the form's only screen.
                CommonScreen screen = CommonScreenStore.getScreen("letter", (checkDecorVal != null && !checkDecorVal.isEmpty()) ? checkDecorVal : form.getScreenSequence().getScreens().get(0).getDecor());
                // The last argument tells processBack whether this module was started with a
                // parent.
                ScreenDescription prev = ScreenHelper.processBack(form.getScreenSequence().getScreens().get(0), true, parent != null);
                screen.init(prev, InputScreenHelper.createScreenInit(environment, new HashMap<String, Object>()));
                screen.setListener(new CopyListener());
                context.showScreen(new KeyboardFocusContentScreen(screen));
            } catch (InitException ex) {
                throw new ModuleInitException(ex);
            } catch (ParseException ex) {
                throw new DescriptionException(ex);
            }
        } else {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Provider.chcopy.error.paper"), 10, DC.cases(8), UserCase.Ok);
            dialog.addListener(new ModuleActionListener(this));
            context.showDialog(dialog);
        }
    }

    /**
     * Nothing is restored; the method is intentionally empty.
     */
    @Override
    protected final void _restore() {
    }

    @Override
    protected final SumScreenDescription _createSSD(Environment env) {
        // Calling this always throws, so the module cannot supply a sum screen description.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    final class CopyListener extends ScreenAdapter {

        private CheckCopyModule owner;

        private CopyListener() {
            owner = CheckCopyModule.this;
        }

        @Override
        public final void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // The cancel callback is stored on the owner for every action, before branching, and
            // is also passed to the task.
            owner.cancelListener = cancelListener;
            if (ActionType.isNext(action)) {
                // The "number" and "pin" entries must be present. The number is parsed as a long
                // only inside the task, so a non-numeric entry surfaces there as a failure dialog.
                InputElement ie = (InputElement) data.get("number");
                InputElement ie2 = (InputElement) data.get("pin");
                CopyRequestTask crt = new CopyRequestTask(owner.environment, owner.context, ie.getValue(), ie2.getValue(), cancelListener);
                owner.context.getChequeContext().execute(crt);
            } else {
                owner.cancel(null);
            }
        }
    }
}
