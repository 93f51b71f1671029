/*
 * Shows a list of items through the UI listener and blocks the caller until an item is chosen or
 * the choice is cancelled. The callback stores the choice in a shared field and runs the notifier,
 * and select then returns it, with null meaning cancel.
 */
package ru.torteza.cards.v2.module;

import java.util.Map;

import org.apache.log4j.Logger;

public class SelectItemHelper extends UIHelper {
    public SelectItemHelper(final UserInterfaceEventListener uiListener, final Logger log) {
        super(uiListener, log);
    }

    private Object result;

    /**
     * Выбор элемента
     * (ожидание ответа, блокирует поток)
     * @param title    заголовок
     * @param list    элементы для выбора
     * @return выбранный элемент, либо null при отмене
     */
    @SuppressWarnings("CallToThreadRunDirectly")
    public synchronized Object select(final String title,
                                   final Map<String, Object> list) {
        // Reset before each request, so a cancelled or interrupted wait does not return the
        // earlier selection.
        result = null;
        final Runnable notifier = getNotifier();

        runAndWait("SelectRequest", "Select confirm", new Runnable() {
            @Override
            public void run() {
                log.debug("User interface select:" + title);
                // The listener must call onSelect or onCancel; until it does, the caller stays
                // blocked.
                uiListener.onSelectItem(title, list, new SelectItemListener() {
                    @Override
                    public void onSelect(Object data) {
                        result = data;
                        log.debug("Selected: " + result);
                        notifier.run();
                    }

                    @Override
                    public void onCancel() {
                        result = null;
                        notifier.run();
                    }
                });
            }
        });
        return result;
    }

}
