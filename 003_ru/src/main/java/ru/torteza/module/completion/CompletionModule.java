/*
 * Decides where the terminal goes after a payment and drives that step. onStart tries these in
 * order: an explicit target service or group, a repeat-payment question when the service allows
 * payment with the same details, and a dialog offering services linked to the current one. Any
 * branch that cannot go on ends in navigateTo with no target, which returns to the main menu. The
 * repeat-payment path loads the service's scenario to learn its sum screen type and leaves the
 * answer to ConfirmDialogListener, which reads sumScreen. The environment field is set first in
 * onStart because navigateTo reads its locale.
 */
package ru.torteza.module.completion;

import i18n.LocalizedMessages;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppConfiguration;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Session;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.dialog.CustomContentDialog;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.PopularServiceVisitor;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.op.OperationRender;
import ru.torteza.hardware.device.print.render2.op.TemplateOperationRender;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.ResourcePaths;
import ru.torteza.module.input.Environment;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.ScenarioCache;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.system.util.PathUtils;

public final class CompletionModule extends BaseModule {

    /**
     * Package-visible so ConfirmDialogListener can log through its owner.
     */
    Logger log = Logger.getLogger("pay");
    /**
     * Loads scenarios by service code from the scenario and autocomplete directories.
     */
    private ScenarioCache parser = new ScenarioCache(ResourcePaths.getScenarioDir(), ResourcePaths.getAutocompleteDir());
    private Scenario scenario;
    /**
     * Package-visible; showSumScreenDialog sets it before the question dialog shows, and
     * ConfirmDialogListener reads it when the user confirms.
     */
    SumScreenDescription sumScreen;
    private Environment environment;
    /**
     * Both panels come straight from the factory, and the null checks in onStart decide which
     * linked-services dialog, if any, is used.
     */
    private final CompletePanel popularServicesPanel = (CompletePanel) ComponentFactory.getInstance()
            .createDialogPanel("popular-services");
    private final CompletePanel checkSuggestPanel = (CompletePanel) ComponentFactory.getInstance()
            .createDialogPanel("check-suggest-services");
    /**
     * Sum screen type kept between loads; it is copied into the fresh sumScreen before the
     * question dialog is shown.
     */
    private String sumType;

    public CompletionModule(AppContext context) {
        super(context);
    }

    @Override
    protected final void onStart(final Environment env) {

        // Must come before any navigateTo call, because navigateTo reads this field for its finish
        // message.
        environment = env;
        // A target service wins over a target group, and each branch returns right after
        // navigating.
        if (env.getTargetServiceId() != null) {
            navigateTo(env.getTargetServiceId(), null);
            return;
        }
        else if (env.getTargetGroupLabel() != null) {
            navigateTo(null, env.getTargetGroupLabel());
            return;
        }
        else if (Session.getInstance().getPack().getService().isPaymentSameDetails()) {
            showSumScreenDialog(env);
            return;
        }
        else if (Session.getInstance().getPack().getService().getTogetherServicesId() != null
                && popularServicesPanel != null) {
            try {
                // The visitor walks the menu and collects items for the listed service ids; when
                // it finds none, the module goes straight to the main menu.
                final PopularServiceVisitor v = new PopularServiceVisitor(parseServiceIds(
                            Session.getInstance().getPack().getService().getTogetherServicesId()));
                MenuUtils.processMenu(v);
                Set<MenuItem> items = v.getCandidates();
                if (items == null || items.isEmpty()) {
                    navigateTo((Integer) null, (Integer) null);
                    return;
                }
                else {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("env", env);
                    params.put("services", items);
                    params.put("pack", Session.getInstance().getPack());
                    popularServicesPanel.init(PaymentHelper.createCompleteInit(env, params));
                    CustomContentDialog dialog = new CustomContentDialog(popularServicesPanel, (short) 10);
                    // Navigation waits for the close callback: a null result means the user closed
                    // the panel, and otherwise the chosen item's service is opened.
                    dialog.addListener(new CustomDialogListener() {
                        @Override
                        public void onClose(Object object) {
                            log.info("Dialog closed with " + object);
                            // The panel closes with a MenuItem, or with null when the user closes it.
                            if (object == null) {
                                navigateTo(null, null);
                            }
                            else {
                                navigateTo(((MenuItem) object).getService().getId(), null);
                            }
                        }
                    });
                    context.showDialog(dialog);
                    return;
                }
            }
            catch (Exception ex) {
                log.error(ex, ex);
            }
        }
        else if (Session.getInstance().getPack().getService().getTogetherServicesId() != null
                && checkSuggestPanel != null) {
            try {
                PopularServiceVisitor v = new PopularServiceVisitor(parseServiceIds(
                            Session.getInstance().getPack().getService().getTogetherServicesId()));
                MenuUtils.processMenu(v);
                Set<MenuItem> items = v.getCandidates();
                if (items != null && !items.isEmpty()) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("env", env);
                    params.put("services", items);
                    params.put("pack", Session.getInstance().getPack());
                    params.put("point", env.getPoint());
                    RenderData render = new RenderData();
                    render.setRenderName(Session.getInstance().getPack().getService().getCheckRender());
                    render.setDeviceClass(AppConfiguration.getInstance().getPrinterClass());
                    // Templates live under the app home; for example, a render named r with locale
                    // ru_RU is looked up as r_ru_RU, then r_ru, then r.
                    String dir = PathUtils.getAppHome() + "/resources/sctemplate/";
                    String templateName = resolveTemplateName(dir + render.getRenderName(), env.getLocale());
                    OperationRender renderSystem = new TemplateOperationRender(dir, templateName, env.getLocale());
                    // Without a template file the suggestion dialog is skipped and the main menu
                    // opens.
                    if (templateName != null && !templateName.isEmpty()) {
                        // Only the first rendered receipt goes to the panel; when there is none,
                        // the dialog shows without a check entry.
                        String[] checks = renderSystem.process(env.getPrintOperation(), render);
                        if (checks != null && checks.length != 0) {
                            params.put("check", checks[0]);
                        }
                        checkSuggestPanel.init(PaymentHelper.createCompleteInit(env, params));
                        CustomContentDialog dialog = new CustomContentDialog(checkSuggestPanel, (short) 45);
                        dialog.addListener(new CustomDialogListener() {
                            @Override
                            public void onClose(Object object) {
                                log.info("Dialog closed with " + object);
                                if (object == null) {
                                    //user close dialog
                                    navigateTo(null, null);
                                }
                                else {
                                    navigateTo(((MenuItem) object).getService().getId(), null);
                                }
                            }
                        });
                        context.showDialog(dialog);
                        return;
                    }
                    else {
                        navigateTo((Integer) null, (Integer) null);
                        return;
                    }
                }
                else {
                    navigateTo((Integer) null, (Integer) null);
                    return;
                }
            }
            catch (Exception ex) {
                log.error(ex, ex);
            }
        }
        // Fallback for every branch that did not return, including the ones whose exceptions were
        // caught.
        navigateTo((Integer) null, (Integer) null);
    }

    /**
     * serviceId takes precedence over groupId, and with both null the main menu opens. The finish
     * message is logged after whichever navigation ran.
     */
    private void navigateTo(Integer serviceId, Integer groupId) {
        log.info("Goto main menu");
        if (serviceId != null) {
            context.openMenuService(serviceId);
        }
        else {
            if (groupId != null) {
                context.openMenuGroup(groupId);
            }
            else {
                context.returnToMainMenu();
            }
        }
        Logger.getLogger("pay").info(LocalizedMessages.get("Module.finish", environment.getLocale()));
    }

    private void showSumScreenDialog(Environment environment) {
        // Cleared so that the null check after the loop sees only what this load found.
        sumScreen = null;
        try {
            log.info("Defining type of sum sreen");
            log.info("Load scenario");
            scenario = parser.load(Session.getInstance().getPack().getService().getCode(),
                    environment.getLocale());
            log.info("Success");
            // Takes the first screen, in key-set order, whose description is a sum screen; when
            // there is none, a default of type sum is used.
            for (String str : scenario.getScreens().keySet()) {
                if (scenario.getScreens().get(str).getDescription() instanceof SumScreenDescription) {
                    sumScreen = (SumScreenDescription) scenario.getScreens().get(str).getDescription();
                    break;
                }
            }
            if (sumScreen == null) {
                sumScreen = new SumScreenDescription();
                sumScreen.setType("sum");
            }
            sumType = sumScreen.getType();
            log.info("Sum screen type: " + sumScreen.getType());
        }
        catch (ParseException ex) {
            log.error(ex, ex);
        }
        log.info("Совершить еще один платеж на те же реквизиты?");
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                LocalizedMessages.get("Dialog.payment.yet", environment.getLocale()), (short) 10,
                DC.cases(24, environment.getLocale()), UserCase.Cancel);
        // Only the type carries over from the scenario: the listener gets a fresh description
        // holding sumType, or sum when sumType is null.
        sumScreen = new SumScreenDescription();
        if (sumType != null) {
            sumScreen.setType(sumType);
        }
        else {
            sumScreen.setType("sum");
        }
        // ConfirmDialogListener handles the answer, either starting the payment again or returning
        // to the main menu.
        dialog.addListener(new ConfirmDialogListener(this, environment));
        dialog.show(this.context.getShell());
    }

    /**
     * Parses a comma-separated id list and skips entries that are not integers; for example, " 12,
     * x,7" gives {12, 7}. Null or blank input gives null, not an empty set.
     */
    private static Set<Integer> parseServiceIds(String str) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        else {
            String[] strs = str.split(",");
            Set<Integer> ids = new HashSet();
            String[] parts = strs;
            int count = strs.length;
            for (int i = 0; i < count; ++i) {
                String v = parts[i];
                try {
                    ids.add(Integer.parseInt(v.trim()));
                }
                catch (NumberFormatException ex) {
                    //ignore
                }
            }
            return ids;
        }
    }

    /**
     * Returns the file name of the most specific template that exists: language and country first,
     * then language, then the bare name. Returns null if none exists or if an argument is null.
     * Only the name is returned, not the directory.
     */
    private static String resolveTemplateName(String baseName, Locale locale) {
        if (baseName == null || locale == null) {
            return null;
        }
        File tmpFile = new File(baseName + "_" + locale.getLanguage() + "_" + locale.getCountry());
        if (!tmpFile.exists()) {
            tmpFile = new File(baseName + "_" + locale.getLanguage());
        }
        if (!tmpFile.exists()) {
            tmpFile = new File(baseName);
        }
        return tmpFile.exists() ? tmpFile.getName() : null;
    }
}
