/*
 * Wraps another menu listener and checks the printer state before a service selection is passed
 * on. Status 5 blocks the payment with an error dialog. Flag bits 1 or 0x40 lead, depending on the
 * service's paper requirement, to an error, a question dialog or a plain forward. The other menu
 * callbacks are passed straight through, and onLangSelection also stores the returned locale for
 * the dialog texts. Dialogs are built on the AWT event thread, and the stored item and data are
 * replayed later by forwardAction.
 */
package ru.torteza.application;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.state.TerminalState;
import ru.torteza.app.state.TerminalStateRegistry;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;

public final class PaymentMenuListener implements MenuListener {
    
	Logger logger;
	AppContext context;
	private MenuListener listener;
	private Map<String, Object> data;
	private MenuItem selectedItem;
	/**
	 * Stays null until onLangSelection has been called; the dialog texts are looked up with it.
	 */
	Locale locale;
        
    public PaymentMenuListener(AppContext context,  MenuListener listener) {
		if (context == null)
			throw new IllegalArgumentException("Нуждаюсь в context");
		if (listener == null)
			throw new IllegalArgumentException("Нуждаюсь в listener");

		this.context = context;
		this.listener = listener;
		this.logger = Logger.getLogger("pay");
	}

	@Override
	public final void onUserAction(MenuItem item, Map<String, Object> data) {
		// The item and data are kept because the forward may happen later, from a dialog callback
		// on another thread.
		this.selectedItem = item;
		this.data = data;
		
		logger.debug("----------------------------------------------------------");
		logger.debug("Select service: " + item.getService());
		
		TerminalState ts = TerminalStateRegistry.getState();
		logger.debug("Terminal state: " + ts);
		// Status 5 stops the payment regardless of whether the service needs paper.
		if(ts.getStatus()==5)
		{
			showPrinterError(ts,item.getService().getName());
			return;
		}
		
		// Flag bit 1 selects the specific printer message and bit 0x40 the unknown-state message
		// in the dialogs below.
		if ((ts.getFlags() & 1)>0||(ts.getFlags() & 0x40)>0) {
			logger.info("Требуется ли бумага по данному сервису: "+item.getService().getPaperRequire());
			if(item.getService().getPaperRequire()==1)//бумага обязательна
			{
				showPrinterError(ts,item.getService().getName());
			}else if(item.getService().getPaperRequire()==0)
			{
				logger.info("Спрашиваю о возможности пополнения без выдачи чека");
				// The warning is shown by default, including when reading the option throws.
				boolean showWarning = true;
				try 
				{
					showWarning = ( ReferenceManager.getInstance().getPointOptions().getPaperWarning() == 1 );
			        	
				} catch (Exception ex) 
				{
					
				}
				if(!showWarning)
				{
					logger.info("Запрос у пользователя отключен");
					forwardAction();
				}
				else
				{
					showPrinterWarning(ts);
				}
			}else
			{
				// Paper requirement values other than 0 and 1 let the payment go ahead.
				forwardAction();
			}
		} else {
			forwardAction();
		}



	}

	/**
	 * Package-private so that PaymentWarningDialog can call it once the user confirms.
	 */
	final void forwardAction() {
        listener.onUserAction(selectedItem, data);
    }

	@Override
	public final Locale onLangSelection(String langCode) {
		return (locale = listener.onLangSelection(langCode));
	}

	@Override
	public final void onRedirect(int select) {
		listener.onRedirect(select);
	}

	@Override
	public final void onProvider(ProviderType type) {
		listener.onProvider(type);
	}

	@Override
	public final void onUserAction(String action) {
		listener.onUserAction(action);
	}
	
	
    
    private void showPrinterError(final TerminalState ts,final String srvName) {
        String msg;
        if ((ts.getFlags() & 1)>0)
            msg = MessageFormat.format(LocalizedMessages.get("Dialog.payment.printer.error", locale),srvName);
        else
            msg = MessageFormat.format(LocalizedMessages.get("Dialog.payment.printer.error.unknown", locale),srvName);
        // A final copy is needed because the anonymous Runnable below captures it.
        final String message = msg;
        Runnable hr = new Runnable() {
            @Override
            public void run() {
                    DialogScreen screen = ComponentFactory.getInstance().
                                    createDialog(DialogType.Error, message, 10, DC.cases(1, locale), UserCase.Ok);

                    screen.addListener(new DialogListener() {
                            @Override
                            public void dialogClosed(UserCase userCase) {
                                    // Whichever case closes the dialog, the terminal goes back to
                                    // the main menu.
                                    context.returnToMainMenu();
                            }
                    });
                    context.showDialog(screen);
            }
        };
        EventQueue.invokeLater(hr);
    }
    
    private void showPrinterWarning(final TerminalState ts) {
        String message;
        if ((ts.getFlags() & 1)>0)
            message = LocalizedMessages.get("Dialog.payment.printer.warning", locale);
        else
            message = LocalizedMessages.get("Dialog.payment.printer.warning.unknown", locale);
        EventQueue.invokeLater(new PaymentWarningDialog(this, message));
    }
	
	
}
