/*
 * Wraps a Restorable so that executing the action calls its restore method; the reported type is
 * always TYPE_RESTORE.
 */
package ru.torteza.action;

import ru.torteza.module.Restorable;

public final class RestoreAction implements Action2 {

    private Restorable parent;

    public RestoreAction(Restorable parent) {
        this.parent = parent;
    }

    @Override
    public final void execute() {
        parent.restore();
    }

    @Override
    public final int getType() {
        return TYPE_RESTORE;
    }
}
