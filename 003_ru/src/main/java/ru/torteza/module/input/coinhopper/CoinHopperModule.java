/*
 * Lets a service user enter coin counts for a coin hopper, then records those coins in the cash
 * box and in a keeper and reports them as a payout money collection. _start keeps the environment
 * and an optional menu user, checks that a default hopper exists, and loads a one-screen form from
 * an XML file under the application home. It shows that screen with a HopperListener attached, or
 * shows an error dialog when there is no hopper. The listener reads environment, cashBox and
 * menuUser, so _start (and setCashBox, for the cash box) must run before the user acts on the
 * screen.
 */
package ru.torteza.module.input.coinhopper;

import i18n.LocalizedMessages;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.context.AppContext;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.HopperBase;
import ru.torteza.hardware.device.hopper.HopperException;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.form.FormLoader;
import ru.torteza.module.utils.ModuleActionListener;
import ru.torteza.parser.ParseException;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.system.util.PathUtils;

public final class CoinHopperModule extends AbstractInputModule {
    
    /**
     * Kept so the listener can take the locale for its success dialog.
     */
    private Environment environment;
    /**
     * Stays null until setCashBox is called; while null, entered coins reach only the keeper and
     * an error is logged.
     */
    private CashBox cashBox;
    /**
     * Becomes the user attached to the money collection; null when the init data has no ServerUser
     * under "menu-user".
     */
    private ServerUser menuUser;
    
    public CoinHopperModule(final AppContext context) {
        super(context);
    }
    
    @Override
    protected final void _start(final Environment env, final Restorable parent)
            throws DescriptionException, ModuleInitException {
        environment = env;
        // The instanceof test is false for a null entry as well, so a missing or differently typed
        // "menu-user" both leave menuUser null.
        if (env.getInitData() != null
                && env.getInitData().get("menu-user") instanceof ServerUser) {
            menuUser = (ServerUser) env.getInitData().get("menu-user");
        } else {
            menuUser = null;
        }
        // A null default hopper takes the error-dialog branch below instead of loading the form.
        final Hopper hopper = HopperBase.getDefault();
        if (hopper != null) {
            try {
                final File f = new File(PathUtils.getAppHome() 
                        + "/resources/utility/coin-hopper.xml");
                env.getLocale();
                final Form form = FormLoader.loadFile(f);
                // The form must describe exactly one screen; any other count throws
                // ParseException, which the catch below rethrows as DescriptionException.
                if (form.getScreenSequence().getScreens().size() == 1) {
                    final CommonScreen s = CommonScreenStore.getScreen("letter");
                    final ScreenDescription sd = form.getScreenSequence().getScreens().get(0);
                    // The back handling of the screen description depends on whether this module
                    // was started from a parent.
                    s.init(ScreenHelper.processBack(sd, true, parent != null),
                            InputScreenHelper.createScreenInit(env, new HashMap()));
                    s.setListener(new HopperListener());
                    context.showScreen(new KeyboardFocusContentScreen(s));
                } else {
                    throw new ParseException("Wrong number of screens");
                }
            } catch (InitException ie) {
                throw new ModuleInitException(ie);
            } catch (ParseException pe) {
                throw new DescriptionException(pe);
            }
        } else {
            final DialogScreen ds = ComponentFactory.getInstance().createDialog(
                    DialogType.Error, LocalizedMessages.get("Provider.coin-hopper.nohopper", env.getLocale()), 
                    10,
                    DC.cases(8, env.getLocale()), UserCase.Ok);
            // ModuleActionListener routes the closing of the dialog back to this module.
            ds.addListener(new ModuleActionListener(this));
            context.showDialog(ds);
        }
    }

    /**
     * Must be called before the user confirms the form, or the listener skips the cash box.
     */
    public final void setCashBox(final CashBox cashBox) {
        this.cashBox = cashBox;
    }

    /**
     * This module builds its screen from the form file, so it has no sum screen description and
     * this call always throws.
     */
    @Override
    protected final SumScreenDescription _createSSD(final Environment env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected final void _restore() {
    }    

    /**
     * Inner listener for the coin entry screen; owner is the enclosing module, whose fields it
     * reads.
     */
    final class HopperListener extends ScreenAdapter {
        private CoinHopperModule owner = CoinHopperModule.this;

        @Override
        public final void onAction(
                final String action, final Map<String, Object> parameters,
                final Runnable onDone) {
            owner.log.info("User make action: " + action + ", " + parameters);
            // Any action other than "next" cancels the module without recording anything.
            if (ActionType.isNext(action)) {
                final Keeper k = new Keeper();
                    // Each key is a denomination and its value an InputElement holding a count;
                    // for example key "500" with value "3" looks up the coin for new Sum(500) and
                    // records 3 of it. Entries whose key or value is not all digits are skipped
                    // without logging.
                    for (String coin : parameters.keySet()) {
                        final InputElement ie = (InputElement)parameters.get(coin);
                        if (ie != null && ie.getValue() != null
                                && ie.getValue().matches("^\\d+$")
                                && coin.matches("^\\d+$")) {
                            owner.log.info("Coin " + coin + "->" + ie.getValue());
                            // findCoin returns null for a denomination that is not a coin of the
                            // configured currency; that entry is logged and left out.
                            final CashUnit cu = CashSchemeRegistry.forConfiguredCurrency().
                                    findCoin(new Sum(Integer.parseInt(coin)));
                            if (cu != null) {
                                owner.log.info("Process " + cu);
                                owner.log.info("  Add it to hopper");
                                final int count = Integer.parseInt(ie.getValue());
                                owner.log.info("  Success!");
                                if (owner.cashBox != null) {
                                    owner.log.info("  Add it to coin box");
                                    owner.cashBox.addCash(cu, count);
                                    owner.log.info("  Success!");
                                } else {
                                    owner.log.error("Coin box is not set");
                                }
                                // The keeper receives the coins whether or not a cash box is set,
                                // so the money collection always lists every coin that was found.
                                k.addCash(cu, count);
                            } else {
                                owner.log.error("Coin is not found");
                            }
                        }
                    }
                    owner.log.info("Complete");
                    // The success dialog is shown even when no entry matched a coin.
                    final DialogScreen ds = ComponentFactory.getInstance().createDialog(
                            DialogType.Info, LocalizedMessages.get("Provider.coin-hopper.load.success",
                            owner.environment.getLocale()), 
                            10,
                            DC.cases(8, 
                                    owner.environment.getLocale()), UserCase.Ok);
                    ds.addListener(new ModuleActionListener(owner));
                    owner.context.showDialog(ds);
                // The collection is recorded after the dialog is shown and holds the coins added
                // to the keeper.
                final int id = SequenceManager.nextValue("collection-id");
                final MoneyCollection mc = new MoneyCollection(
                        id, k, DeviceClass.CoinAcceptor, k.getCreated(), owner.menuUser);
                mc.setPayout(true);
                // A fraud queue, when the context has one, takes the collection in place of the
                // client interface.
                if (owner.context.getFraudQueue() == null) {
                    owner.context.getClientInterface().enqueueMoneyCollection(mc);
                } else {
                    owner.context.getFraudQueue().addMoneyCollection(mc);
                }
            } else {
                owner.cancel(null);
            }
        }
    }
}
