/*
 * Listens for module type changes and, when type 1 becomes active while a card session is open,
 * sets its own card event handler on the UI relay and then closes that session quietly.
 */
package ru.torteza.module.entry;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.module.card.CardEventHandler;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;

public class CardBackManager implements ModuleTypeListener {

    private final CardEventHandler guiListener;
	
	public CardBackManager(AppContext context) {
	
		Environment env = new Environment();
	
		env.setLocale(Locale.getDefault());
	
		guiListener = new CardEventHandler(context, env, Logger.getLogger("pay")) {
		
			// closeSession has an empty body, so this handler's close callback does nothing.
			@Override
			public final void closeSession() {}
		
		};
		
	}
	
    @Override
    public void onChange(int moduleType) {
        if (moduleType == 1) {
            if (CardModuleStore.getInstance().getSession() != null) {
                CardModuleStore.getInstance().getUserInterfaceRelay().setListener(guiListener);
                CardModuleStore.getInstance().closeSessionQuietly(false);
            }
        }
    }

}
