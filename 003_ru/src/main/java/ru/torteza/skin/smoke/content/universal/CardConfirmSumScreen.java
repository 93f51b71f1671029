/*
 * Builds a confirmation screen for a card payment that shows the incoming, outgoing and commission
 * amounts and a breakdown of the commission. The constructor finds labels, tables and the pay
 * button in the content panel by name. It wires the pay button and the navigation buttons to three
 * action listeners, which forward to whatever ScreenListener setListener later supplies. init
 * stores the ScreenInit and fills the labels from its data map. It then gets the commission for
 * the "keeper-sum" entry and either shows one formatted commission row (simple commission) or
 * fills the percent/fixed/min/max, step, unit and nominal tables. refreshCommissions and its
 * helpers redo the table filling from the stored commission and screenInit, so they depend on init
 * having run first.
 */
package ru.torteza.skin.smoke.content.universal;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Table;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.cash.Sum;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.SimpleActionListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionNominal;
import ru.torteza.service.comission.CommissionStep;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.service.comission.CommissionUnit;
import ru.torteza.skin.smoke.content.header.PaginatedNavigationScreen;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.CommissionFormatter;
import ru.torteza.skin.smoke.utils.MenuCommissionUtils;
import ru.torteza.skin.smoke.utils.SkinUiUtils;
import ru.torteza.skin.smoke.utils.TextFormatter;

/**
 * A final screen whose widgets are bound once in the constructor and refilled on each init call,
 * with failures reported through ProblemNotifier instead of being thrown.
 */
public final class CardConfirmSumScreen extends BaseScreen {

    /**
     * May be null when the layout has no "payButton" component, so every use below checks it
     * first.
     */
    private ClickButton payButton;

    /**
     * Looked up as a required widget and cast, but still null-checked before each use; when
     * present it takes precedence as the target of the single simple-commission row.
     */
    private final Table commissionTable;
    /**
     * The steps, unit and nominal tables come from the optional lookup and may be null; each block
     * that fills them starts with a null check.
     */
    private final Table commissionStepsTable;
    private final Table commissionUnitTable;
    private final Table commissionNominalTable;

    /**
     * Plain Swing labels filled with String.valueOf of a data entry, so a missing entry is shown
     * as the text "null".
     */
    private final JLabel inputSumLabel;
    private final JLabel outSumLabel;
    private final JLabel commSumLabel;

    private final Label inputTitleLabel;
    private final Label outTitleLabel;
    private final Label commTitleLabel;
    private final Label commissionTableHeaderLabel;

    /**
     * The same next listener is attached to both the pay button and the navigation next action, so
     * both lead to the same "Next" action.
     */
    private final SimpleActionListener nextListener = new SimpleActionListener("Next");
    private final SimpleActionListener prevListener = new SimpleActionListener("Prev");
    private final SimpleActionListener exitListener = new SimpleActionListener("Exit");

    /**
     * Non-null from construction, with zero percent and a zero Sum; init replaces it with the
     * commission computed for the keeper sum.
     */
    private Commission currentCommission = new Commission(0, "nullcommission", CommissionType.Direct, 0d, new Sum(0));

    /**
     * Assigned only in init; fillCommissionRow and the refresh methods read its data, service,
     * locale, menu item and payment start date.
     */
    private ScreenInit screenInit;

    /**
     * Binds widgets and listeners once; text and commission content are filled later in init
     * because they depend on the ScreenInit data.
     */
    public CardConfirmSumScreen() throws Exception {
        super("CardConfirmSumScreen");
        commissionTable = (Table) Widget.findWidgetInParent("commissionTable", contentPanel);
        commissionStepsTable = Table.findOptionWidgetInParent("commissionStepsTable", contentPanel);
        commissionUnitTable = Table.findOptionWidgetInParent("commissionUnitTable", contentPanel);
        commissionNominalTable = Table.findOptionWidgetInParent("commissionNominalTable", contentPanel);
        commissionTableHeaderLabel = (Label) Widget.findWidgetInParent("commissionTableHeaderLabel", contentPanel);

        inputSumLabel = (JLabel) Widget.findComponentInParent("inputSumLabel", contentPanel);
        inputTitleLabel = (Label) Widget.findWidgetInParent("inputTitleLabel", contentPanel);
        outSumLabel = (JLabel) Widget.findComponentInParent("outSumLabel", contentPanel);
        outTitleLabel = (Label) Widget.findWidgetInParent("outTitleLabel", contentPanel);
        commSumLabel = (JLabel) Widget.findComponentInParent("commSumLabel", contentPanel);
        commTitleLabel = (Label) Widget.findWidgetInParent("commTitleLabel", contentPanel);

        // The pay button is optional in the layout; the listener is only added when it is found.
        payButton = (ClickButton) Widget.findComponentInParent("payButton", contentPanel);
        if (payButton != null) {
            payButton.addActionListener(nextListener);
        }

        // Exit, next and back on the navigation bar go to listeners named after the command
        // strings also passed to setBackButtonType and setExitButtonType in init.
        navigation.addExitActionListener(exitListener);
        navigation.addNextActionListener(nextListener);
        navigation.addBackActionListener(prevListener);
        navigation.setCbcVisible(false);

        PaginatedNavigationScreen.setButtonVisible((ClickButton) null, false);
    }

    @Override
    public final void init(ScreenDescription sd, ScreenInit si) throws InitException {
        super.init(sd, si);
        try {

            // Saved before any commission rendering because fillCommissionRow reads this field
            // rather than the parameter.
            screenInit = si;

            BannerPlacer.placeBanner(imagePanel, null, menuRedirectListener, true, "SUM", "TOP");

            // The button is reset and then explicitly re-enabled, so each new init starts with an
            // enabled pay button.
            resetButton(payButton);
            if (payButton != null) {
                payButton.setEnabled(true);
            }

            // The warning label is looked up optionally; its text comes from the message bundle
            // key.
            TextFormatter.setLabelText((Label) Widget.findOptionWidgetInParent("warningLabel", contentPanel), "Screen.std.sum.warning");

            // заполним значение ID параментра
            JLabel id1Label = (JLabel) Widget.findComponentInParent("valueID1Label", contentPanel);
            JLabel id1TitleLabel = (JLabel) Widget.findComponentInParent("titleID1Label", contentPanel);
            // The id1 entry, when present, is an InputElement whose key and value titles fill the
            // two labels as HTML; with no entry both labels keep whatever text they had.
            if (si.getData().get("id1") != null) {
                InputElement ie = (InputElement) si.getData().get("id1");
                SkinUiUtils.setHtmlTitle(id1TitleLabel, ie.getKeyTitle());
                SkinUiUtils.setHtmlTitle(id1Label, ie.getValueTitle());
            }

            TextFormatter.setLabelText(inputTitleLabel, "Screen.std.crd.sum.confirm.income");
            TextFormatter.setLabelText(outTitleLabel, "Screen.std.crd.sum.confirm.out");
            TextFormatter.setLabelText(commTitleLabel, "Screen.std.sum.commission");
            TextFormatter.setLabelText(commissionTableHeaderLabel, "Screen.std.sum.commission2");

            // Amounts are shown exactly as String.valueOf renders the data entries, with no
            // further formatting here.
            inputSumLabel.setText(String.valueOf(si.getData().get("#income")));
            outSumLabel.setText(String.valueOf(si.getData().get("#outcome")));
            commSumLabel.setText(String.valueOf(si.getData().get("#comm")));

            // Navigation button types are taken from the screen description, with back and exit
            // tied to the "Prev" and "Exit" commands.
            navigation.setNextButtons(sd);
            navigation.setBackButtonType(sd, "Prev");
            navigation.setExitButtonType(sd, "Exit");

            // A value under "keeper-sum" that is not a Sum fails the cast; the outer catch reports
            // it.
            Sum keeperSum = (Sum) screenInit.getData().get("keeper-sum");
            currentCommission = MenuCommissionUtils.getCashCommission(screenInit, keeperSum);
            log.info("currentCommission = " + currentCommission);
            try {
                // Simple commission: all four tables are hidden and the first non-null one,
                // checked in the order table, steps, unit, nominal, gets a single formatted row.
                // For example, with no commissionTable but a steps table, the steps table shows
                // the row.
                if (currentCommission.isSimple()) { //отображение краткой комиссии
                    SkinUiUtils.setWidgetVisible(commissionTable, false);
                    SkinUiUtils.setWidgetVisible(commissionStepsTable, false);
                    SkinUiUtils.setWidgetVisible(commissionUnitTable, false);
                    SkinUiUtils.setWidgetVisible(commissionNominalTable, false);
                    if (commissionTable != null) {
                        fillCommissionRow(commissionTable);
                    } else if (commissionStepsTable != null) {
                        fillCommissionRow(commissionStepsTable);
                    } else if (commissionUnitTable != null) {
                        fillCommissionRow(commissionUnitTable);
                    } else if (commissionNominalTable != null) {
                        fillCommissionRow(commissionNominalTable);
                    }
                } else { //отображение стандартной, сложной комиссии
                    if (commissionTable != null) {
                        // Insertion-ordered set, so rows appear as percent, fixed, min, max;
                        // identical strings collapse into one row.
                        Set<String> comSet = new LinkedHashSet<String>();

                        // A percent row is added only for a positive percent. The value is passed
                        // as a String so MessageFormat does not apply locale number formatting.
                        // Without a placeholder, 1.5 is appended as "<message> 1.5".
                        if (currentCommission.getPercentValue() > 0) {
                            String perStr = MessageBundles.getMessage("Screen.std.comission.screen.percent");
                            if (TextFormatter.hasPlaceholder(perStr)) {
                                comSet.add(MessageFormat.format(
                                        perStr, String.valueOf(currentCommission.getPercentValue())));
                            } else {
                                comSet.add(perStr + " " + currentCommission.getPercentValue());
                            }
                        }

                        String fixedVal =
                                MessageBundles.getMessage("Screen.std.comission.screen.fix");
                        // TextFormatter decides whether and how each fixed, minimum and maximum
                        // sum is added to the set.
                        TextFormatter.addFormattedSum(fixedVal, comSet, currentCommission.getFixedValue());

                        TextFormatter.addFormattedSum(MessageBundles.getMessage("Screen.std.sum.mincomm"), comSet, currentCommission.getMin());

                        TextFormatter.addFormattedSum(MessageBundles.getMessage("Screen.std.sum.maxcomm"), comSet, currentCommission.getMax());

                        // A "row-height" property from the layout overrides the default row height
                        // of Scaler.y(100).
                        if (commissionTable.getProperty("row-height") != null) {
                            int rh = (Integer) commissionTable.getProperty("row-height");
                            ((JTable) commissionTable.getRealWidget()).setRowHeight(rh);
                        } else {
                            ((JTable) commissionTable.getRealWidget()).setRowHeight(Scaler.y(100));
                        }
                        commissionTable.setPrefferedTrackWidth(Scaler.x(15));

                        // The table is hidden when no row was produced.
                        commissionTable.getWidget().setVisible(!comSet.isEmpty());
                        commissionTable.initModelFromData(comSet);
                    }

                    //если заданы шаги - заполним таблицу кратких комиссий
                    Set<CommissionStep> enableCommSet = new LinkedHashSet<CommissionStep>();
                    if (commissionStepsTable != null) {
                        commissionStepsTable.getWidget().setVisible(false);

                        // Before the first applicable step whose sum is non-empty, a step with
                        // Sum(0) carrying the base percent and fixed value is inserted once, so
                        // the table starts from zero. For example, applicable steps at 1000 and
                        // 5000 give rows for 0, 1000 and 5000. A step with an empty sum gets no
                        // zero row of its own.
                        if (MenuCommissionUtils.hasSteps(currentCommission)) {
                            //работа с шагом с суммой "0", означающим относительный процент
                            boolean alreadyContainsBottom = false;
                            if (currentCommission.getSteps() != null) {
                                for (Object o : currentCommission.getSteps()) {
                                    CommissionStep cs = (CommissionStep) o;
                                    // Steps are filtered by the payment start date and the "CASH"
                                    // channel before being shown.
                                    if (CommissionCalculator.isStepApplicable(cs, screenInit.getDateOfStartPayment(), "CASH")) {
                                        if (!cs.getSum().isEmpty()) {
                                            if (!alreadyContainsBottom) {
                                                enableCommSet.add(
                                                        new CommissionStep(
                                                                new Sum(0),
                                                                currentCommission.getPercentValue(),
                                                                currentCommission.getFixedValue()));
                                                alreadyContainsBottom = true;
                                            }
                                        }
                                        enableCommSet.add(cs);
                                    }
                                }
                            }
                            if (!enableCommSet.isEmpty()) {
                                // Each entry of the description map, range text to commission
                                // text, becomes one row map keyed by the table's column names
                                // "sumFromTo" and "commvalue".
                                Map<String, String> comStepsMap = MenuCommissionUtils.buildStepDescriptions(enableCommSet);
                                Set<Map<String, Object>> nSet = new LinkedHashSet<Map<String, Object>>();
                                for (String key : comStepsMap.keySet()) {
                                    Map<String, Object> comMap = new HashMap<String, Object>();
                                    comMap.put("sumFromTo", key);
                                    comMap.put("commvalue", comStepsMap.get(key));
                                    nSet.add(comMap);
                                }

                                // The two columns share the width equally.
                                Map cw = new LinkedHashMap();
                                cw.put("sumFromTo", 0.5);
                                cw.put("commvalue", 0.5);
                                commissionStepsTable.setColumnWidths(cw);
                                commissionStepsTable.setPrefferedTrackWidth(Scaler.x(15));
                                commissionStepsTable.initModelFromData(nSet);
                            }
                            // Shown only if at least one step passed the filter; otherwise it
                            // stays hidden from the earlier setVisible(false).
                            commissionStepsTable.getWidget().setVisible(!enableCommSet.isEmpty());
                        }
                    }

                    if (commissionUnitTable != null) {
                        commissionUnitTable.getWidget().setVisible(false);
                        // Only units with a fixed value produce a row of formatted sum and cash
                        // unit; the table is hidden when none qualify.
                        if (MenuCommissionUtils.hasUnits(currentCommission)) {
                            Set<Map<String, Object>> nSet = new LinkedHashSet<Map<String, Object>>();
                            for (Object o : currentCommission.getUnits()) {
                                CommissionUnit cs = (CommissionUnit) o;
                                if (MenuCommissionUtils.hasFixedValue(cs)) {
                                    Map<String, Object> comMap = new HashMap<String, Object>();
                                    comMap.put("sum", TextFormatter.formatSum(cs.getFixedValue()));
                                    comMap.put("cashunit", cs.getCashUnit());
                                    nSet.add(comMap);
                                }
                            }
                            commissionUnitTable.getWidget().setVisible(!nSet.isEmpty());
                            commissionUnitTable.initModelFromData(nSet);
                        }
                    }

                    if (commissionNominalTable != null) {
                        // Visibility follows hasNominals; each nominal becomes a row, with an
                        // empty string when the provider amount is null.
                        commissionNominalTable.getWidget().setVisible(MenuCommissionUtils.hasNominals(currentCommission));
                        if (MenuCommissionUtils.hasNominals(currentCommission)) {
                            Set<Map<String, Object>> nSet = new LinkedHashSet<Map<String, Object>>();
                            for (CommissionNominal cs : currentCommission.getNominals()) {
                                Map<String, Object> comMap = new HashMap<String, Object>();
                                comMap.put("nominal", cs.getNominal());
                                comMap.put("provamount", cs.getProviderAmount() != null ? cs.getProviderAmount() : "");
                                nSet.add(comMap);
                            }
                            commissionNominalTable.initModelFromData(nSet);
                        }
                    }
                }
                // Revalidate and repaint so the visibility and model changes above are laid out
                // and drawn.
                panel.revalidate();
                panel.repaint();
            } catch (Exception ex) {
                ProblemNotifier.notifyError(ex);
                return;
            }
        } catch (Exception ex) {
            ProblemNotifier.notifyError(ex);
        }
    }

    /**
     * The parameter shadows the field, so the row goes into whichever table the caller picked. The
     * amount is taken from a TransactionSum under "#sum" and is null when the data is empty or
     * holds another type. CommissionFormatter builds the text for the "CASH" channel using the
     * menu item's ignore-min/max flag and the payment start date.
     */
    private void fillCommissionRow(Table commissionTable) {
        // Hidden while the model and row height change, then shown again at the end.
        commissionTable.getWidget().setVisible(false);
        Set<String> commissionCommonSet = new LinkedHashSet<String>();

        Integer amount = null;
        Map<String, Object> data = screenInit.getData();
        if (data != null && !data.isEmpty()) {
            Object transactionSum = data.get("#sum");
            if (transactionSum instanceof TransactionSum) {
                amount = ((TransactionSum) transactionSum).getSum();
            }
        }

        String commString = CommissionFormatter.getLocale().formatCommission(screenInit.getCommission(),
                screenInit.getService(),
                screenInit.getData(),
                screenInit.getLocale(),
                screenInit.getMenuItem().isIgnoreMinMaxCommission(),
                screenInit.getDateOfStartPayment(),
                amount,
                "CASH");
        commissionCommonSet.add(commString);

        commissionTable.setPrefferedTrackWidth(Scaler.x(15));
        commissionTable.initModelFromData(commissionCommonSet);
        // The layout row height is doubled for this single row, e.g. 40 becomes 80; the
        // Scaler.y(100) fallback is not doubled.
        if (commissionTable.getProperty("row-height") != null) {
            int rh = (Integer) commissionTable.getProperty("row-height");
            ((JTable) commissionTable.getRealWidget()).setRowHeight(rh << 1);
        } else {
            ((JTable) commissionTable.getRealWidget()).setRowHeight(Scaler.y(100));
        }
        commissionTable.getWidget().setVisible(true);
    }

    /**
     * Repeats the simple-commission display from init: hide all four tables, then fill the first
     * non-null one with the single formatted row.
     */
    private void refreshLocale() {
        SkinUiUtils.setWidgetVisible(commissionTable, false);
        SkinUiUtils.setWidgetVisible(commissionStepsTable, false);
        SkinUiUtils.setWidgetVisible(commissionUnitTable, false);
        SkinUiUtils.setWidgetVisible(commissionNominalTable, false);
        if (commissionTable != null) {
            fillCommissionRow(commissionTable);
        } else if (commissionStepsTable != null) {
            fillCommissionRow(commissionStepsTable);
        } else if (commissionUnitTable != null) {
            fillCommissionRow(commissionUnitTable);
        } else if (commissionNominalTable != null) {
            fillCommissionRow(commissionNominalTable);
        }
    }

    /**
     * Repeats init's percent, fixed, min and max rows for commissionTable; concatenating
     * String.valueOf(" ") gives the same "<message> <percent>" text as init.
     */
    private void fillCommissionTable() {
        if (commissionTable != null) {
            Set<String> comSet = new LinkedHashSet<String>();

            // Процентная комиссия
            if (currentCommission.getPercentValue() > 0) {
                String perStr = MessageBundles.getMessage("Screen.std.comission.screen.percent");
                if (TextFormatter.hasPlaceholder(perStr)) {
                    comSet.add(MessageFormat.format(perStr, String.valueOf(currentCommission.getPercentValue())));
                } else {
                    comSet.add(perStr + String.valueOf(" ") + String.valueOf(currentCommission.getPercentValue()));
                }
            }

            TextFormatter.addFormattedSum(MessageBundles.getMessage("Screen.std.comission.screen.fix"), comSet, currentCommission.getFixedValue());
            TextFormatter.addFormattedSum(MessageBundles.getMessage("Screen.std.sum.mincomm"), comSet, currentCommission.getMin());
            TextFormatter.addFormattedSum(MessageBundles.getMessage("Screen.std.sum.maxcomm"), comSet, currentCommission.getMax());

            if (commissionTable.getProperty("row-height") != null) {
                int rh = (Integer) commissionTable.getProperty("row-height");
                ((JTable) commissionTable.getRealWidget()).setRowHeight(rh);
            } else {
                ((JTable) commissionTable.getRealWidget()).setRowHeight(Scaler.y(100));
            }
            commissionTable.setPrefferedTrackWidth(Scaler.x(15));

            commissionTable.getWidget().setVisible(!comSet.isEmpty());
            commissionTable.initModelFromData(comSet);
        }
    }

    /**
     * Re-renders the tables from the existing currentCommission without recomputing it from the
     * keeper sum. It needs screenInit from init for the step date filter and the simple row.
     */
    private void refreshCommissions() {
        log.info("currentCommission = " + currentCommission);
        try {
            if (currentCommission.isSimple()) { //отображение краткой комиссии
                refreshLocale();
            } else { //отображение стандартной, сложной комиссии
                fillCommissionTable();
                //если заданы шаги - заполним таблицу кратких комиссий
                Set<CommissionStep> enableCommSet = new LinkedHashSet<CommissionStep>();
                if (commissionStepsTable != null) {
                    commissionStepsTable.getWidget().setVisible(false);

                    if (MenuCommissionUtils.hasSteps(currentCommission)) {
                        //работа с шагом с суммой "0", означающим относительный процент
                        boolean alreadyContainsBottom = false;
                        if (currentCommission.getSteps() != null) {
                            for (Object o : currentCommission.getSteps()) {
                                CommissionStep cs = (CommissionStep) o;
                                if (CommissionCalculator.isStepApplicable(cs, screenInit.getDateOfStartPayment(), "CASH")) {
                                    if (!cs.getSum().isEmpty()) {
                                        if (!alreadyContainsBottom) {
                                            enableCommSet.add(
                                                    new CommissionStep(
                                                            new Sum(0),
                                                            currentCommission.getPercentValue(),
                                                            currentCommission.getFixedValue()));
                                            alreadyContainsBottom = true;
                                        }
                                    }
                                    enableCommSet.add(cs);
                                }
                            }
                        }
                        if (!enableCommSet.isEmpty()) {
                            Map<String, String> comStepsMap = MenuCommissionUtils.buildStepDescriptions(enableCommSet);
                            Set<Map<String, Object>> nSet = new LinkedHashSet<Map<String, Object>>();
                            for (String key : comStepsMap.keySet()) {
                                Map<String, Object> comMap = new HashMap<String, Object>();
                                comMap.put("sumFromTo", key);
                                comMap.put("commvalue", comStepsMap.get(key));
                                nSet.add(comMap);
                            }

                            Map cw = new LinkedHashMap();
                            cw.put("sumFromTo", 0.5);
                            cw.put("commvalue", 0.5);
                            commissionStepsTable.setColumnWidths(cw);
                            commissionStepsTable.setPrefferedTrackWidth(Scaler.x(15));
                            commissionStepsTable.initModelFromData(nSet);
                        }
                        commissionStepsTable.getWidget().setVisible(!enableCommSet.isEmpty());
                    }
                }

                // Unit rows come only from units with a fixed value; the table stays hidden when
                // the commission has no units.
                if (commissionUnitTable != null) {
                    commissionUnitTable.getWidget().setVisible(false);
                    if (MenuCommissionUtils.hasUnits(currentCommission)) {
                        Set<Map<String, Object>> nSet = new LinkedHashSet<Map<String, Object>>();
                        for (Object o : currentCommission.getUnits()) {
                            CommissionUnit cs = (CommissionUnit) o;
                            if (MenuCommissionUtils.hasFixedValue(cs)) {
                                Map<String, Object> comMap = new HashMap<String, Object>();
                                comMap.put("sum", TextFormatter.formatSum(cs.getFixedValue()));
                                comMap.put("cashunit", cs.getCashUnit());
                                nSet.add(comMap);
                            }
                        }
                        commissionUnitTable.getWidget().setVisible(!nSet.isEmpty());
                        commissionUnitTable.initModelFromData(nSet);
                    }
                }

                // Nominal rows use an empty string for a missing provider amount, matching init.
                if (commissionNominalTable != null) {
                    commissionNominalTable.getWidget().setVisible(MenuCommissionUtils.hasNominals(currentCommission));
                    if (MenuCommissionUtils.hasNominals(currentCommission)) {
                        Set<Map<String, Object>> nSet = new LinkedHashSet<Map<String, Object>>();
                        for (CommissionNominal cs : currentCommission.getNominals()) {
                            Map<String, Object> comMap = new HashMap<String, Object>();
                            comMap.put("nominal", cs.getNominal());
                            comMap.put("provamount", cs.getProviderAmount() != null ? cs.getProviderAmount() : "");
                            nSet.add(comMap);
                        }
                        commissionNominalTable.initModelFromData(nSet);
                    }
                }
            }
            panel.revalidate();
            panel.repaint();
        } catch (Exception ex) {
            ProblemNotifier.notifyError(ex);
            return;
        }
    }

    @Override
    public final void setListener(ScreenListener listener) {
        nextListener.setListener(listener);
        prevListener.setListener(listener);
        exitListener.setListener(listener);
    }

}
