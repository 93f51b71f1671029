package ru.torteza.action;

import ru.torteza.app.context.AppContext;

/**
 * Action that passes itself to its context when executed.
 */
public final class ContextAction implements Action2 {

    private AppContext context;
    private int type;

    /**
     * Creates action with default type
     */
    public ContextAction(AppContext context) {
        this(context, TYPE_DEFAULT);
    }

    /**
     * The type is stored as given, with no check against the Action2 constants.
     */
    public ContextAction(AppContext context, int type) {
        this.context = context;
        this.type = type;
    }

    @Override
    public final void execute() {
        // The context receives this action itself, so it can read the type set in the constructor.
        context.openIntent(this);
    }

    @Override
    public final int getType() {
        return type;
    }
}
