/*
 * An immutable value that records all that is needed to follow up one banner showing. It holds the
 * start time and show duration, the target panel and its size, the service and place, the redirect
 * listener and an optional callback. Every field is final and set once by the constructor. The
 * constructor does no checks, so nulls and any numbers are stored as given.
 */
package ru.torteza.gui.screen.content.banner;

import javax.swing.JPanel;

import ru.torteza.gui.screen.content.RedirectListener;
import ru.torteza.reference.service.Service;

/**
 * Смена баннера по расписанию: через showTime мс после startTime менеджер баннеров запускает
 * callback или, без него, загружает следующий баннер в ту же панель с теми же параметрами.
 */
public class BannerManagerTask {

    /**
     * The due moment is startTime + showTime; both are longs, and the class comment gives showTime
     * in milliseconds.
     */
    private final long startTime;
    private final long showTime;
    private final JPanel panel;
    private final Service service;
    private final String place;
    /**
     * Width and height are kept so that the same panel can be refilled at the same size.
     */
    private final int width;
    private final int height;
    private final RedirectListener listener;
    /**
     * Null here chooses the reload path instead of running a callback.
     */
    private final Runnable callback;

    public BannerManagerTask(long startTime, long showTime, JPanel panel, Service service, String place, int width,
            int height, RedirectListener listener, Runnable callback) {
        this.startTime = startTime;
        this.showTime = showTime;
        this.panel = panel;
        this.service = service;
        this.place = place;
        this.width = width;
        this.height = height;
        this.listener = listener;
        this.callback = callback;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getShowTime() {
        return showTime;
    }

    public JPanel getPanel() {
        return panel;
    }

    public Service getService() {
        return service;
    }

    public String getPlace() {
        return place;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public RedirectListener getListener() {
        return listener;
    }

    public Runnable getCallback() {
        return callback;
    }
}
