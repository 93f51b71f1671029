package ru.torteza.module.processing;

import ru.torteza.app.context.AppContext;

/**
 * Processing module chosen by the process name "virtual" (menu item or
 * Module.processing.name); it processes the pack as {@link PaymentProcessingModule} does.
 *
 * @see PaymentProcessingModule
 */
public final class VirtualProcessingModule extends PaymentProcessingModule {

    /**
     * @see PaymentProcessingModule#PaymentProcessingModule(AppContext)
     */
    public VirtualProcessingModule(AppContext context) {
        super(context);
    }
}
