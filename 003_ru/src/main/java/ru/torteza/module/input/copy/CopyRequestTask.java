/*
 * Requests a copy of a receipt from the server in the background and handles the reply. execute
 * calls the client interface with the operation number as a long and the pin, and returns either
 * the result or any thrown exception as a value. onComplete shows an error dialog for null or an
 * exception and runs the cancel action. For an Operation it prepares the object for printing,
 * queues it on the printer and shows an info dialog tied to the input module. prepareOperation
 * resolves the service type from the menu, fills a missing point, marks the operation as a copy,
 * fills display titles and views, and finally drops hidden elements.
 */
package ru.torteza.module.input.copy;

import i18n.LocalizedMessages;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ServiceContext;
import ru.torteza.app.task.Task2;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.GroupByMenuItemVisitor;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.text.Formatter;
import ru.torteza.input.model.field.text.SimpleFormatter;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.utils.ModuleActionListener;
import ru.torteza.operation.Operation;
import ru.torteza.provider.ProviderType;

public final class CopyRequestTask implements Task2 {

    private static final Logger LOG = Logger.getLogger("pay");
    private final Environment environment;
    private final String number;
    private final String pin;
    private final ServiceContext context;
    private final Runnable cancelAction;

    public CopyRequestTask(Environment environment, ServiceContext context, String number, String pin, Runnable cancelAction) {
        this.environment = environment;
        this.number = number;
        this.pin = pin;
        this.context = context;
        this.cancelAction = cancelAction;
    }

    @Override
    public final Object execute() {
        // The pin is masked in the log; only the operation number is written.
        LOG.info("Запрос копии чека: oper=" + number + ",pin=***");
        try {
            // Parse errors are caught too. For example, number "12a" makes Long.parseLong throw,
            // and the returned exception leads to the failure dialog.
            return context.getClientInterface().checkCopy(Long.parseLong(number), pin);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    public final void onComplete(Object object) {
        LOG.info("Получен результат: " + object);
        // A null result is reported as a request error, distinct from the failure dialog used for
        // exceptions.
        if (object == null) {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Provider.chcopy.request.error"), 10, DC.cases(1), UserCase.Ok);
            context.showDialog(dialog);
            PaymentHelper.runIfPresent(cancelAction);
        } else if (object instanceof Exception) {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Provider.chcopy.request.failure"), 10, DC.cases(1), UserCase.Ok);
            context.showDialog(dialog);
            PaymentHelper.runIfPresent(cancelAction);
        } else if (object instanceof Operation) {
            final Operation op = ((Operation) object);
            // Preparation must come before enqueueing so the printed copy gets the filled titles,
            // views and copy flag.
            prepareOperation(op);
            LOG.info("Views=" + op.getViews() + ", titles=" + op.getTitles() + ", form=" + op.getForm()+", point="+op.getPoint()+", dealer="+op.getDealer());
            context.getPrinterQueue().enqueue(op);
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, LocalizedMessages.get("Provider.chcopy.request.succees"), 20, DC.cases(1), UserCase.Ok);
            dialog.addListener(new ModuleActionListener(environment.getInputModule()));
            context.showDialog(dialog);
        }
    }

    @Override
    public final String getTitle() {
        return LocalizedMessages.get("Request.wait");
    }

    private void prepareOperation(Operation op) {
        if (op == null) {
            return;
        }
        if (op.getService() != null) {
            // Two menu passes are needed: the first finds the menu item for the service id, and
            // the second finds that item's group to read the service type. If no item is found,
            // only an error is logged and the service type stays unchanged.
            MenuByServiceIdVisitor mbsiv = new MenuByServiceIdVisitor(op.getService().getId());
            MenuUtils.processMenu(mbsiv);
            if (mbsiv.getMenuItem() != null) {
                LOG.info(mbsiv.getMenuItem());
                GroupByMenuItemVisitor gbmiv = new GroupByMenuItemVisitor(mbsiv.getMenuItem());
                MenuUtils.processMenu(gbmiv);
                op.setServiceType(gbmiv.getServiceType());
            } else {
                LOG.error("Menu item by service id " + op.getService().getId() + " not found");
            }
        }
        // A point sent by the server is kept; the environment's point is used only when none came
        // back.
        if (op.getPoint() == null) {
            op.setPoint(environment.getPoint());
        }
        op.setCopy(true);
        if(op.getService()!=null)
        {
            if(op.getService().getProviderType()==ProviderType.Mobile)
            {
                // For mobile services the id1 title and view are always overwritten with the phone
                // label and the form value formatted by this mask. The matching input element, if
                // present, gets the same texts.
                Formatter formatter = new SimpleFormatter("8(***)***-****");
                op.getTitles().put("id1", LocalizedMessages.get("Provider.mobile.phone.number"));
                op.getViews().put("id1", formatter.format(op.getForm().get("id1")));
                InputElement id1 = op.getInputElements().get("id1");
                if(id1!=null)
                {
                    id1.setKeyTitle(LocalizedMessages.get("Provider.mobile.phone.number"));
                    id1.setValueTitle(formatter.format(op.getForm().get("id1")));
                }
            } else
            {
                // For other services existing entries are kept and only gaps are filled. The id1
                // view takes the raw form value, missing titles become empty strings, and the id2
                // view is added only when the form has id2.
                if(op.getViews().get("id1")==null) op.getViews().put("id1", op.getForm().get("id1"));
                if(op.getTitles().get("id1")==null) op.getTitles().put("id1", "");
                if(op.getTitles().get("id2")==null) op.getTitles().put("id2", "");
                if(op.getViews().get("id2")==null && op.getForm().get("id2")!=null) op.getViews().put("id2", op.getForm().get("id2"));
            }
        }
        // Runs last, so entries added above for hidden elements are removed as well.
        PaymentHelper.removeHiddenElements(op.getInputElements(), op.getForm(), op.getViews(), op.getTitles());
    }
}
