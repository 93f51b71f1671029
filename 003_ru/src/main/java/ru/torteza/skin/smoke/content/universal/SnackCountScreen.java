package ru.torteza.skin.smoke.content.universal;

import java.awt.EventQueue;

import ru.torteza.cash.Sum;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.service.comission.SumResult;

/**
 * The snack sale's count (type "snack-count"): the number screen as the payment module's sum
 * screen. Each valid count is sent as Edit (the module prices it), Next sends it to pay and stays
 * off while the count is out of its range or the module cannot pay yet; the sums are not shown.
 */
public final class SnackCountScreen extends NumberInputScreen implements CommonSumScreen {

    private boolean canPayment;

    public SnackCountScreen() throws Exception {
        super();
    }

    @Override
    public void init(final ScreenDescription desc, final ScreenInit init) throws InitException {
        super.init(desc, init);
        canPayment = false;
        updateNext();
        inputModel.addListener(value -> {
            // Queued, so it comes after the field's own validity update (the listeners' order is
            // not fixed).
            EventQueue.invokeLater(this::updateNext);
            if (inputPanel.getInputComponent().isValid()) {
                actionNotifier.notify("Edit");
            }
        });
    }

    @Override
    public void updateSums(Sum total, Sum payCharge, Sum cash, Sum cardCash, Sum deliverCash, SumResult sharesData,
            Sum querySum, boolean canPayment, boolean canCancel, boolean readerEnabled) {
        this.canPayment = canPayment;
        updateNext();
    }

    private void updateNext() {
        headerButton.setEnabled(canPayment && inputPanel.getInputComponent().isValid());
    }
}
