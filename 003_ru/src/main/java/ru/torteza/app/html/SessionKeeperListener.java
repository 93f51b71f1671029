/*
 * Tracks cash keeper changes: each update stores the keeper in the session and asks the
 * CashHandler to refresh its keeper state.
 */
package ru.torteza.app.html;

import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;

public final class SessionKeeperListener implements ru.torteza.cash.callback.KeeperListener {

    private HtmlController.CashHandler outer;

    SessionKeeperListener(HtmlController.CashHandler outer) {
        this.outer = outer;
    }

    @Override
    public final void update(Keeper keeper, Sum sum) {
        Session.getInstance().setCurrentKeeper(keeper);
        // Logs only when the keeper holds a non-empty sum; the refresh below runs either way.
        if (!keeper.getSum().isEmpty())
            outer.owner.logger.info("*  Новое состояние кошелька: " + keeper);
        outer.updateKeeperState();
    }

    @Override
    public final void notifyNoMoreNeed() {
    }
}
