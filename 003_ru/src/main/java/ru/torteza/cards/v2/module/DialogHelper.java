package ru.torteza.cards.v2.module;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Диалоги
 */
public class DialogHelper extends UIHelper {
    public final static int ACTION_CANCEL = 0;
    public final static int ACTION_OK = 1;

    /**
     * Конструктор
     * @param uiListener слушатель интерфейсных событий
     * @param log лог
     */
    public DialogHelper(final UserInterfaceEventListener uiListener, final Logger log) {
        super(uiListener, log);
    }

    /**
     * Shared by all calls on this helper. dialog is synchronized, so only one call at a time
     * writes it.
     */
    private int button;

    /**
     * Диалог
     * (ожидание ответа, блокирует поток)
     * @param dialog    название диалога
     * @param message   текст (можно использовать html)
     * @param params    параметры (кнопки и т.п.)
     * @return код кнопки (0 - cancel, 1 - OK, -1 - таймаут)
     */
    @SuppressWarnings("CallToThreadRunDirectly")
    public synchronized int dialog(final String dialog,
                                   final String message,
                                   final Map<String, Object> params) {
        // Reset first, so a wait that ends without any callback (an interrupt) returns -1.
        button = -1;
        // Taken before queueing. The listener callbacks run it from whatever thread delivers the
        // answer, and that releases runAndWait.
        final Runnable notifier = getNotifier();

        runAndWait("ShowDialogRequest", "Dialog confirm", new Runnable() {
            @Override
            public void run() {
                log.debug("User interface dialog:" + dialog);
                uiListener.onDialog(dialog, message, params, new DialogListener() {
                    @Override
                    public void onResult(int id) {
                        button = id;
                        notifier.run();
                    }

                    @Override
                    public void onTimeout() {
                        button = -1;
                        notifier.run();
                    }
                });
            }
        });
        log.debug("Dialog button: " + button);
        return button;
    }

}
