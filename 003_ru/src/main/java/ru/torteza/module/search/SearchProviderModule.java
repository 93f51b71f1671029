/*
 * Shows the search start screen and rebuilds its list of menu services each time the search text
 * changes. _start loads the single-screen form, initialises the search-provider screen, attaches
 * SearchAdapter and runs one empty search before the screen is shown. From then on, SearchAdapter
 * turns Edit actions into a menu search filtered by application settings. It maps back actions to
 * back(), sends every other action to cancel, and forwards service redirects to _redirect.
 */
package ru.torteza.module.search;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.application.KeyboardFocusContentScreen;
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
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.form.FormLoader;
import ru.torteza.parser.ParseException;
import ru.torteza.reference.menu.MenuItem;

/**
 * Стартовый экран поиска
 */
public final class SearchProviderModule extends AbstractInputModule {

    /**
     * Set in _start and read by SearchAdapter, so no event may be handled before _start assigns
     * it.
     */
    private CommonDynamicScreen screen;
    /**
     * Адаптер слушателя событий в модуле
     */
    private SearchAdapter adapter = new SearchAdapter();

    public SearchProviderModule(AppContext context) {
        super(context);
    }

    @Override
    protected void _start(Environment env, Restorable previous) throws DescriptionException, ModuleInitException {
        try {
            //подготовка формы
            Form form = FormLoader.loadByName("srchprv", env.getLocale());
            //Подготавливаем описание экрана для показа
            if (form.getScreenSequence().getScreens().size() != 1) {
                // Thrown as ParseException so the catch below reports it, like other form errors,
                // as a DescriptionException.
                throw new ParseException("Wrong number of screens");
            }
            //создаем инстанс экрана
            screen = (CommonDynamicScreen) CommonScreenStore.getScreen("search-provider");
            // The last argument is true only when a previous module was passed in.
            ScreenDescription screenDescription = ScreenHelper.processBack(
                    form.getScreenSequence().getScreens().get(0), true, previous != null
            );
            //инициализируем его данными
            screen.init(screenDescription, InputScreenHelper.createScreenInit(env, new HashMap<String, Object>()));
            //назначаем слушатель событий
            screen.setListener(adapter);
            // Runs an empty search directly, so the screen already holds the initial item list
            // when it is shown; this call must follow the screen assignment because the adapter
            // writes to owner.screen.
            adapter.onAction("Edit", Collections.<String, Object>singletonMap("input", ""), null);
            //показываем его
            context.showScreen(new KeyboardFocusContentScreen(screen));
        } catch (InitException ex) {
            throw new ModuleInitException(ex);
        } catch (ParseException ex) {
            throw new DescriptionException(ex);
        }
    }

    @Override
    protected void _restore() {
        //данное окно не требует восстановления
    }

    @Override
    protected SumScreenDescription _createSSD(Environment env) {
        // Asking this module for a summary screen description always throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Адаптер слушателя событий в модуле
     */
    final class SearchAdapter extends ScreenAdapter {

        private SearchProviderModule owner = SearchProviderModule.this;

        @Override
        public void onAction(String actionName, Map<String, Object> data, Runnable runnable) {
            if ("Edit".equals(actionName)) {
                //формирование списка операций в соответствии с поисковой строкой
                String input = (String) data.get("input");
                // A missing input is treated as an empty query rather than passed to the visitor
                // as null.
                if (input == null) {
                    input = "";
                }
                //поиск в меню
                MenuSearchProviderVisitor visitor = new MenuSearchProviderVisitor(
                        input,
                        AppDefaults.getInstance().getStringValue("services.autosearch"),
                        parseIds(AppDefaults.getInstance().getStringValue("services.blocked")),
                        AppDefaults.getInstance().getBooleanProperty("services.search.allow-hidden-groups", false)
                );
                // processMenu walks the menu with the visitor, which collects the matches;
                // getItemsFull then receives services.maxsearch, or -1 when that setting is
                // absent.
                MenuUtils.processMenu(visitor);
                //Составляем список
                Map<String, MenuItem> items = visitor.getItemsFull(
                        AppDefaults.getInstance().getIntegerValue("services.maxsearch", -1)
                );

                //Обновим данные на экране
                owner.screen.updateData(Collections.singletonMap("items", items));

            } else if (ActionType.isPrev(actionName)) {
                owner.back();
            } else {
                //любое другое действие отменяет ввод
                owner.cancel(null);
            }
        }

        @Override
        public void onRedirect(int serviceId) {
            // The id is logged before _redirect, so each redirect request shows up in the log.
            owner.log.info("Request to open service: " + serviceId);
            owner._redirect(serviceId);
        }

        /**
         * Turns a comma-separated setting into a set of ids, keeping only tokens of one to five
         * digits after trimming: the input 12, abc,123456, 7 yields {12, 7}. The five-digit limit
         * keeps Integer.valueOf from overflowing. A null setting gives an empty set, and on any
         * exception the error is logged and the ids parsed so far are returned.
         */
        private Set<Integer> parseIds(String val) {
            Set<Integer> ids = new HashSet<Integer>();
            if (val == null) {
                return ids;
            }
            try {
                for (String s : val.split(",")) {
                    if (!s.trim().matches("^\\d{1,5}$")) {
                        continue;
                    }
                    ids.add(Integer.valueOf(s.trim()));
                }
            } catch (Exception ex) {
                owner.log.error(ex, ex);
            }
            return ids;
        }
    }
}
