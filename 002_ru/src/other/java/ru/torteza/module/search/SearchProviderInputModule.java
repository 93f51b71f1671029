/*
 * Input module that shows a provider-search screen and refreshes its results as the user types.
 * _start parses the single-screen utility form, initialises the shared dynamic screen with it,
 * attaches the listener, and runs one search with an empty query before showing the screen. Each
 * later "Edit" action reruns the menu search with the typed text and configured limits, then
 * pushes the matching items to the screen. A previous-type action goes back, any other action
 * cancels the module, and a redirect opens the chosen service. The listener uses the screen field,
 * so it depends on _start having run first.
 */
package ru.torteza.module.search;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.gui.utils.menu.MenuSearchProviderVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonDynamicScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.universal.FormHelper;
import ru.torteza.parser.ParseException;
import ru.torteza.reference.menu.MenuItem;

public class SearchProviderInputModule extends BaseInputModule {
	private CommonDynamicScreen screen;
	private LocalScreenListener listener = new LocalScreenListener();

	public SearchProviderInputModule(ApplicationContext context) {
		super(context);
	}
	
	@Override
	protected void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
		try {
			// Parses the form named srchprv for the environment locale; a ParseException here is
			// rethrown below as DescriptionException.
			Form f = FormHelper.parseUtility("srchprv", environment.getLocale());

			// Only the first screen is used to initialise the screen, so a form with zero or
			// several screens is rejected.
			if (f.getScreenSequence().getScreens().size() != 1)
				throw new ParseException("Wrong number of screens");

			screen = (CommonDynamicScreen)CommonScreenStore.getScreen("search-provider");
			// The description is passed through processBack, which is told whether a parent module
			// exists; the screen init starts from an empty map built up from the environment.
			screen.init(ScreenHelper.processBack((ScreenDescription) f.getScreenSequence().getScreens().get(0), true, parent != null), InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
			screen.setListener(listener);

			// Runs the Edit path with an empty query before the screen is shown, so the screen
			// opens with results already filled in.
			listener.onAction("Edit", Collections.singletonMap("input", ""), null);
			
			context.showScreen(new ContentScreenAdapterKbr(screen));

		} catch (InitException ex) {
			throw new ModuleInitException(ex);
		} catch (ParseException ex) {
			throw new DescriptionException(ex);
		}
	}

	@Override
	protected void _restore() {
	}

	@Override
	protected SumScreenDescription _createSSD(Environment environment) {
		throw new UnsupportedOperationException("Not supported yet.");
	}


	private class LocalScreenListener extends ScreenAdapter {
		@Override
		public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
			if ("Edit".equals(action)) {
				// A missing input entry is treated as an empty query.
				String input = (String) data.get("input");
				if (input == null)
					input = "";

				MenuSearchProviderVisitor mspv = new MenuSearchProviderVisitor(
						input,
						AppDefaults.getInstance().getStringValue("services.autosearch"),
						getBlockedSet(AppDefaults.getInstance().getStringValue("services.blocked")),
						AppDefaults.getInstance().getBooleanProperty("services.search.allow-hidden-groups", false));
				MenuUtils.processMenu(mspv);
				// The item limit comes from services.maxsearch and is -1 when that setting is
				// absent.
				Map<String, MenuItem> items = mspv.getItemsFull(AppDefaults.getInstance().getIntegerValue("services.maxsearch", -1));

				screen.updateData(Collections.singletonMap("items", items));

			} else if (ActionType.isPrev(action)) {
				SearchProviderInputModule.this.back();
			} else
				SearchProviderInputModule.this.cancel(null);
		}

		@Override
		public void onRedirect(int serviceId) {
			log.info("Request to open service: " + serviceId);
			_redirect(serviceId);
		}

		/**
		 * Parses a comma-separated list of service ids; for example " 12, abc,123456,7" gives {12,
		 * 7}, because entries are trimmed and kept only if they have one to five digits, which
		 * also keeps Integer.valueOf from overflowing. A null value gives an empty set.
		 */
		private Set<Integer> getBlockedSet(String val) {
			Set<Integer> set = new HashSet<Integer>();
			if (val == null)
				return set;
			try {
				String[] split = val.split(",");
				for (String s : split) {
					if (s.trim().matches("^\\d{1,5}$"))
						set.add(Integer.valueOf(s.trim()));
				}
			} catch (Exception e) {
				log.error(e,e);
			}
			return set;
		}
	}
}
