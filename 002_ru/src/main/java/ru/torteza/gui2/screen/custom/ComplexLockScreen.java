/*
 * Content screen type whose init builds a LockScreen from a LockScreenInit.
 */
package ru.torteza.gui2.screen.custom;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.lock.LockScreen;

public interface ComplexLockScreen extends ContentScreen {
    LockScreen init(LockScreenInit init);
}
