/*
 * Immutable GUI settings made of a size string and two flags. Both constructors can carry the
 * values GuiSection.read falls back to: empty size, showCursor false and onTop true.
 */
package ru.torteza.config.app;

/**
 * Настройки интерфейса
 *
 */
public final class GuiConfig {

    private final String size;
    private final boolean showCursor;
    private final boolean onTop;

    public GuiConfig() {
        size = "";
        showCursor = false;
        onTop = true;
    }

    public GuiConfig(String size, boolean showCursor, boolean onTop) {
        this.size = size;
        this.showCursor = showCursor;
        this.onTop = onTop;
    }

    public final String getSize() {
        return size;
    }

    public final boolean isShowCursor() {
        return showCursor;
    }

    public final boolean isOnTop() {
        return onTop;
    }

    @Override
    public final String toString() {
        return "GuiConfig{" + "size=" + size + ", showCursor=" + showCursor + ", onTop=" + onTop + '}';
    }

}
