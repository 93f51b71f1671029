package ru.torteza.module.input;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.Restorable;
import ru.torteza.app.context.AppContext;

/**
 * Input module with no data-entry screens: it goes straight to a "sum-credit" money screen that
 * has only Prev, Exit and Next buttons.
 */
public final class EmptyInputModule extends AbstractInputModule {

    public EmptyInputModule(AppContext context) {
        super(context);
    }

    @Override
    protected final void _start(Environment env, Restorable parent) throws DescriptionException, ModuleInitException {
        log.info("Start empty input module");

        // Create sum screen description
        SumScreenDescription ssd = new SumScreenDescription();
        ssd.setType("sum-credit");
        ssd.setTitle("Внесите деньги");

        // define buttons
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();

        buttons.put("Prev", new ButtonInit(null));
        buttons.put("Exit", new ButtonInit(null));
        buttons.put("Next", new ButtonInit(null));

        ssd.setButtons(buttons);

        // Create payment
        HashMap<String, Object> data = new HashMap<String, Object>();
        log.info("Reedirect data: " + env.getInitData());
        // Init data is optional. Without it the payment starts with id1 as its only value.
        if (env.getInitData() != null) {
            PaymentHelper.copyInputValues(env.getInitData(), data);
        }
        // id1 is written after the copy, so it replaces any id1 that came from the init data. Like
        // the copied values it is an InputElement, which the sum screens read back.
        data.put("id1", new InputElement("id1", "", String.valueOf(new Date().getTime())));
        _startPayment(env, ssd, data, null, null, null);
    }

    @Override
    protected final void _restore() {
    }

    @Override
    protected final SumScreenDescription _createSSD(Environment env) {
        // This module builds its screen description inside _start, so any call here throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
