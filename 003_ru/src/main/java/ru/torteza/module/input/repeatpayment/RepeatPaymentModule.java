/*
 * Input module that repeats the session's last payment pack. _start keeps the parent module,
 * builds the sum screen and passes the pack's payments, sum, service and commission to
 * _repeatPayment. _createSSD picks the sum screen by the last payment's provider type, falling
 * back to a plain "sum" screen. _restore returns to the parent module, or cancels when there is
 * none.
 */
package ru.torteza.module.input.repeatpayment;

import java.util.Collections;
import java.util.Map;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.ResourcePaths;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.form.FormLoader;
import ru.torteza.operation.Operation;
import ru.torteza.parser.adv.ScenarioCache;
import ru.torteza.parser.uni.FormNotFoundException;
import ru.torteza.app.context.AppContext;

public final class RepeatPaymentModule extends AbstractInputModule {
    
    /**
     * Set in _start and read by _restore to decide between restoring the parent and cancelling.
     */
    private Restorable parentModule;
    /**
     * Each module instance has its own scenario cache, which is used only for advanced providers.
     */
    private ScenarioCache scenarioParser = new ScenarioCache(ResourcePaths.getScenarioDir(),ResourcePaths.getAutocompleteDir());
    
    public RepeatPaymentModule(AppContext appContext) {
        super(appContext);
    }
    
    @Override
    protected final void _start(Environment env, Restorable parentModule)
            throws DescriptionException, ModuleInitException {
        this.parentModule = parentModule;
        Pack pack = Session.getInstance().getLastPack();
        SumScreenDescription sd;
        // A RuntimeException raised while building the sum screen is turned into a
        // ModuleInitException, so a failed lookup stops module start-up.
        try {
            sd = createSSD(env);
        } catch (RuntimeException e) {
            throw new ModuleInitException(e);
        }
        
        this._repeatPayment(env, sd, pack.getPayments(), pack.getOperationSum(), pack.getService(), pack.getCommission());
        
    }
    
    /**
     * Needs both a last payment and a last pack, and throws RuntimeException when either is
     * missing. The provider type comes from the last payment, while the scenario or form is loaded
     * by the pack's service code.
     */
    @Override
    protected final SumScreenDescription _createSSD(Environment env) {
        Operation lp = Session.getInstance().getLastPayment();
        Pack pack = Session.getInstance().getLastPack();
        if((lp != null) && (pack != null)) {
            SumScreenDescription ssd = null;
            switch (lp.getService().getProviderType()) {
                case AdvancedProvider:
                    Scenario scenario = null;
                    try {
                        scenario = scenarioParser.load(pack.getService().getCode(), env.getLocale());
                        // the first screen of the scenario that describes a sum
                        for (String k : scenario.getScreens().keySet()) {
                            if(scenario.getScreens().get(k).getDescription() instanceof SumScreenDescription) {
                                ssd = (SumScreenDescription) scenario.getScreens().get(k).getDescription();
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Every scenario failure is rethrown unchecked, which _start turns into
                        // ModuleInitException.
                        throw new RuntimeException(e);
                    }
                    break;
                case UniversalProvider:
                    Form form = null;
                    try {
                        form = FormLoader.loadById(
                                pack.getService().getCode(), env.getLocale());
                        if(form == null) {
                            // A null form becomes a DescriptionException, which the catch just
                            // below wraps like the other failures.
                            throw new DescriptionException("Can't get form");
                        }
                        ssd = (SumScreenDescription) form.getSumDescription();
                        log.info("Screen show");
                    } catch (FormNotFoundException e) {
                        throw new RuntimeException(e);
                    } catch (DescriptionException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                case Mobile:
                    // For mobile providers the screen type comes from Provider.mobile.screen.sum,
                    // defaulting to "sum".
                    ssd = InputScreenHelper.createSumScreenDescription();
                    String sumType = AppDefaults.getInstance().getStringValue(
                            "Provider.mobile.screen.sum", "sum");
                    ssd.setType(sumType);
                    break;
            }

            // Any other provider type, a scenario with no sum screen, or a form without a sum
            // description ends here with a plain "sum" screen.
            if(ssd == null) {
                ssd = new SumScreenDescription();
                ssd.setType("sum");
            }

            return ssd;
        }
        throw new RuntimeException("Произощла ошибка при чтении реквизитов платежа");
    }
    
    @Override
    protected final void _restore() {
        if(parentModule != null)
            parentModule.restore();
        else
            cancel(null);
    }
    
    @Override
    public final Map<String, Object> getDataContext() {
        // There is no context data: the shared empty map is returned, and it cannot be modified.
        return Collections.EMPTY_MAP;
    }
    
}
