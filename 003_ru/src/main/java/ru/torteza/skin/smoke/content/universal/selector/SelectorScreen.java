/*
 * Base selector screen that turns button clicks into screen changes: both listeners read an
 * Integer "screen" client property from the clicked ClickButton and pass it to openScreen,
 * ignoring buttons without that property. openScreen is empty here, so clicks change nothing
 * unless a subclass overrides it.
 */
package ru.torteza.skin.smoke.content.universal.selector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.skin.smoke.content.universal.BaseScreen;

public class SelectorScreen extends BaseScreen {

    protected ScreenNavListener navListener = new ScreenNavListener();

    protected PageButtonListener pageListener = new PageButtonListener();

    /**
     * Content is required by default.
     */
    public SelectorScreen(String nScreenKey) throws Exception {
        this(nScreenKey, true);
    }

    public SelectorScreen(String nScreenKey, boolean contentRequier) throws Exception {
        this(nScreenKey, contentRequier, true);
    }

    private SelectorScreen(String nScreenKey, boolean contentRequier, boolean navigationRequier) throws Exception {
        super(nScreenKey, contentRequier, true);
    }

    protected void openScreen(int screenNo) {
    }

    public final class ScreenNavListener implements ActionListener {

        private SelectorScreen owner;

        public ScreenNavListener() {
            owner = SelectorScreen.this;
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            ClickButton navi = (ClickButton) e.getSource();

            if (navi.getClientProperty("screen") != null) {
                // The property must hold an Integer; any other type makes the cast throw.
                int screen = (Integer) navi.getClientProperty("screen");
                owner.openScreen(screen);
            }
        }
    }

    /**
     * Same behaviour as ScreenNavListener, used for page buttons.
     */
    public final class PageButtonListener implements ActionListener {

        private SelectorScreen owner;

        public PageButtonListener() {
            owner = SelectorScreen.this;
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            ClickButton pageButton = (ClickButton) e.getSource();

            if (pageButton.getClientProperty("screen") != null) {
                int screen = (Integer) pageButton.getClientProperty("screen");
                owner.openScreen(screen);
            }
        }
    }

}
