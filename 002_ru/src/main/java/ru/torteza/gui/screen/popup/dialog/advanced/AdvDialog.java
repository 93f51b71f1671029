/*
 * Turns BaseDialog into a one-button Info dialog built on AdvDialogPanel. Both init overloads pass
 * the same fixed message, number and single Ok case with empty text, and differ only in the
 * default case.
 */
package ru.torteza.gui.screen.popup.dialog.advanced;

import ru.torteza.gui.screen.popup.dialog.BaseDialog;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;

public class AdvDialog extends BaseDialog {

    public AdvDialog() {
        super(new AdvDialogPanel(), DialogType.Info);
    }

    public void init() {
        init( "msg", 15, new DisplayedUserCase[] {
                new DisplayedUserCase(UserCase.Ok, "")
        }, UserCase.Ok);
    }
    
    /**
     * Same setup as init(), but the caller picks the default case.
     */
    public void init(UserCase duc) {
        init( "msg", 15, new DisplayedUserCase[] {
                new DisplayedUserCase(UserCase.Ok, "")
        }, duc);
    }
    
    @Override
    public AdvDialogPanel getDialogPanel() {
        return (AdvDialogPanel)super.getDialogPanel();
    }
}
