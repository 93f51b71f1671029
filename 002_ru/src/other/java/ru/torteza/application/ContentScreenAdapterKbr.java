package ru.torteza.application;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.hdw.dev.keyboard.ExtKeyboard;

/**
 * Адаптер интерфейса ContentScreen с поддержкой доступа к экранной клавиатуре. 
 * Позволяет распределять доступ к клавиатуре между экранами с разной функцией.
 * 
 */
public class ContentScreenAdapterKbr implements ContentScreen {

    private CommonScreen screen;

    /**
     * The keyboard is switched at construction, not in afterShow. Creating the adapter therefore
     * already takes focus away from the previous screen.
     */
    public ContentScreenAdapterKbr(CommonScreen screen) {
        Logger log = Logger.getLogger("client");
        
        // различает экраны с поддержкой функции клавиатуры и без, 
        // чтобы отключить клавиатуру для экранов без поддержки 
        if (screen.getKeyboardListener() != null) {
            log.info("Set keyboard focus on: " + screen.getClass().getCanonicalName());
            // The results of getFocus and disable are only logged, and nothing depends on them.
            log.info("Res=" + ExtKeyboard.getInstance().getFocus(new ExtKeyboardAdapter(screen.getKeyboardListener())));
        } else {
            log.info("Disable keyboard on: " + screen.getClass().getCanonicalName());
            log.info("Res=" + ExtKeyboard.getInstance().disable());
        }
        
        this.screen = screen;
    }

    @Override
    public void afterShow() {
    }

    @Override
    public void afterHide() {
    }

    @Override
    public JPanel getPanel() {
        return screen.getPanel();
    }
}
