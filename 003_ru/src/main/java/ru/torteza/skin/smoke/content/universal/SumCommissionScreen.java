/*
 * Shows a cash payment screen with the entered sum, the sum paid out, the commission and a table
 * of commission terms. The constructor finds widgets in contentPanel by name and attaches five
 * named SimpleActionListeners to the buttons and navigation; setListener later points all five at
 * one ScreenListener. init stores the ScreenInit, fills the fixed labels, computes a first
 * commission from the sum stored under "keeper-sum" and renders it. Each updateSums call
 * recomputes the commission from the live sums, redraws the tables only when it changed, then
 * refreshes labels and button states. The commission and screenInit5 fields are shared by all
 * these methods, so init must run before updateSums or any table filling.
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
import ru.torteza.gui2.screen.CommonDynamicScreen;
import ru.torteza.gui2.screen.CommonSumScreen;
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
import ru.torteza.service.comission.SumResult;
import ru.torteza.skin.smoke.content.header.PaginatedNavigationScreen;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.CommissionFormatter;
import ru.torteza.skin.smoke.utils.MenuCommissionUtils;
import ru.torteza.skin.smoke.utils.SkinUiUtils;
import ru.torteza.skin.smoke.utils.TextFormatter;

/**
 * Implements both the dynamic-screen and sum-screen contracts: updateData comes from the first and
 * is ignored, and updateSums comes from the second and drives every live refresh.
 */
public final class SumCommissionScreen extends BaseScreen implements CommonDynamicScreen, CommonSumScreen {

    private ClickButton payButton;
    private ClickButton editButton;
    private Table commissionTable;
    private Table commissionStepsTable;
    private Table commissionUnitTable;
    private Table commissionNominalTable;
    private JLabel inputSumLabel;
    private JLabel outSumValueLabel;
    private JLabel commissionValueLabel;
    private JLabel maxSumValueLabel;
    private Label requierSumLabel;
    private Label inputTitleLabel;
    private Label outSumLabel;
    private Label commissionTableHeaderLabel;
    private Label maxSumLabel;
    private SimpleActionListener nextListener;
    private SimpleActionListener prevListener;
    private SimpleActionListener exitListener;
    private SimpleActionListener cbcListener;
    private SimpleActionListener editListener;
    /**
     * A non-null starting commission, so the first equals check in updateSums and any early read
     * of commission has an object to work on; init replaces it with the computed cash commission.
     */
    private Commission commission = new Commission(0, "nullcommission", CommissionType.Direct, 0d, new Sum(0));
    /**
     * Set only in init; fillTable, updateCommissionViews and updateSums all read it without a null
     * check, so they rely on init having run first.
     */
    private ScreenInit screenInit5;

    /**
     * The step, unit and nominal tables and the edit button are looked up with the "Option"
     * variants, and later code null-checks them, so a layout may leave any of them out.
     */
    public SumCommissionScreen(String screenKey) throws Exception {
        super(screenKey);
        nextListener = new SimpleActionListener("Next");
        prevListener = new SimpleActionListener("Prev");
        exitListener = new SimpleActionListener("Exit");
        cbcListener = new SimpleActionListener("Cbc");
        editListener = new SimpleActionListener("Edit");
        commissionTable = (Table) Widget.findWidgetInParent("commissionTable", this.contentPanel);
        commissionStepsTable = (Table) Widget.findOptionWidgetInParent("commissionStepsTable", this.contentPanel);
        commissionUnitTable = (Table) Widget.findOptionWidgetInParent("commissionUnitTable", this.contentPanel);
        commissionNominalTable = (Table) Widget.findOptionWidgetInParent("commissionNominalTable", this.contentPanel);
        commissionTableHeaderLabel = (Label) Widget.findWidgetInParent("commissionTableHeaderLabel", this.contentPanel);
        commissionValueLabel = (JLabel) Widget.findComponentInParent("commissionValueLabel", this.contentPanel);
        maxSumValueLabel = (JLabel) Widget.findComponentInParent("maxSumValueLabel", this.contentPanel);
        maxSumLabel = (Label) Widget.findWidgetInParent("maxSumLabel", this.contentPanel);
        inputSumLabel = (JLabel) Widget.findComponentInParent("inputSumLabel", this.contentPanel);
        inputTitleLabel = (Label) Widget.findWidgetInParent("inputTitleLabel", this.contentPanel);
        outSumValueLabel = (JLabel) Widget.findComponentInParent("outSumValueLabel", this.contentPanel);
        outSumLabel = (Label) Widget.findWidgetInParent("outSumLabel", this.contentPanel);
        requierSumLabel = (Label) Widget.findWidgetInParent("requierSumLabel", this.contentPanel);
        payButton = (ClickButton) Widget.findComponentInParent("payButton", this.contentPanel);
        // Pay and navigation Next share nextListener, so both report the same "Next" action.
        if (payButton != null) {
            payButton.addActionListener(nextListener);
        }
        editButton = (ClickButton) Widget.findOptionComponentInParent("editButton", this.contentPanel);
        if (editButton != null) {
            editButton.addActionListener(editListener);
        }
        navigation.addExitActionListener(exitListener);
        navigation.addNextActionListener(nextListener);
        navigation.addBackActionListener(prevListener);
        navigation.addCbcActionListener(cbcListener);
        // Cbc starts hidden; updateSums shows it only when canCBC is true.
        navigation.setCbcVisible(false);
        PaginatedNavigationScreen.setButtonVisible((ClickButton) null, false);

    }

    @Override
    public final void init(final ScreenDescription sd, ScreenInit si) throws InitException {
        // The base screen is initialised first, because the steps below use navigation,
        // contentPanel and imagePanel as set up for this description.
        super.init(sd, si);
        try {
            // Stored before anything else in the try block, because updateCommissionViews and
            // fillTable read it further down in this method.
            screenInit5 = si;
            BannerPlacer.placeBanner(this.imagePanel, null, menuRedirectListener, true, "SUM", "TOP");
            resetButton(payButton);
            resetButton(editButton);
            final Label commissionLabel = (Label) Widget.findWidgetInParent("commissionLabel", this.contentPanel);
            TextFormatter.setLabelText(commissionLabel, "Screen.std.sum.commission");
            final Label warningLabel = (Label) Widget.findOptionWidgetInParent("warningLabel", this.contentPanel);
            TextFormatter.setLabelText(warningLabel, "Screen.std.sum.warning");
            final JLabel id1Label = (JLabel) Widget.findComponentInParent("valueID1Label", this.contentPanel);
            final JLabel id1TitleLabel = (JLabel) Widget.findComponentInParent("titleID1Label", this.contentPanel);
            // The id1 title and value labels are only rewritten when the screen data carries an
            // "id1" InputElement; otherwise they keep their previous text.
            if (si.getData().get("id1") != null) {
                final InputElement ie = (InputElement) si.getData().get("id1");
                SkinUiUtils.setHtmlTitle(id1TitleLabel, ie.getKeyTitle());
                SkinUiUtils.setHtmlTitle(id1Label, ie.getValueTitle());
            }
            TextFormatter.setLabelText(inputTitleLabel, "Screen.std.sum.income");
            TextFormatter.setLabelText(outSumLabel, "Screen.std.sum.outcome");
            TextFormatter.setLabelText(maxSumLabel, "Screen.std.sum.maximum");
            TextFormatter.setLabelText(commissionTableHeaderLabel, "Screen.std.sum.commission2");
            navigation.setNextButtons(sd);
            navigation.setBackButtonType(sd, "Prev");
            navigation.setExitButtonType(sd, "Exit");
            TextFormatter.setLabelSum(maxSumValueLabel, si.getService().getMaxSum());
            // The commission shown on entry is chosen for the keeper sum; updateSums later
            // recalculates it from the operation or income sum.
            final Sum keeperSum = (Sum) screenInit5.getData().get("keeper-sum");

            this.commission = MenuCommissionUtils.getCashCommission(screenInit5, keeperSum);

            updateCommissionViews();

            // The edit button is made clickable but hidden here; updateSums alone decides when it
            // appears.
            if (editButton != null) {
                editButton.setEnabled(true);
                editButton.setVisible(false);
            }
        } catch (Exception e) {
            // Any failure during setup is passed to ProblemNotifier instead of propagating, so
            // init returns normally with whatever was set before the error.
            ProblemNotifier.notifyError(e);
        }
    }

    /**
     * Builds a one-column text table: first the full commission description from
     * CommissionFormatter, then minimum and maximum lines when those sums are non-empty. The table
     * is hidden while rebuilt and shown again at the end. The LinkedHashSet keeps that order and
     * drops a line identical to an earlier one.
     */
    private void fillTable(final Table table) {
        table.getWidget().setVisible(false);
        final LinkedHashSet<String> commonSet = new LinkedHashSet<>();

        // Stays null unless the screen data holds a TransactionSum under "#sum"; that sum is
        // passed on to the formatter.
        Integer sum = null;
        final Map<String, Object> data;
        if ((data = screenInit5.getData()) != null && !data.isEmpty()) {
            final Object obj;
            if ((obj = data.get("#sum")) instanceof TransactionSum) {
                final TransactionSum transaction;
                sum = (transaction = (TransactionSum) obj).getSum();
            }
        }
        // The description is formatted for the "CASH" channel and honours the menu item's flag to
        // ignore min and max commission.
        commonSet.add(CommissionFormatter.getLocale()
                                         .formatCommission(screenInit5.getCommission(), screenInit5.getService(), screenInit5.getData(), screenInit5.getLocale(), screenInit5.getMenuItem()
                                                                                                                                                            .isIgnoreMinMaxCommission(), screenInit5.getDateOfStartPayment(), sum, "CASH"));

        if (!commission.getMin()
                       .isEmpty()) {
            TextFormatter.addFormattedSum(MessageBundles.getMessage("Screen.std.sum.mincomm"), commonSet, commission.getMin());
        }
        if (!commission.getMax()
                       .isEmpty()) {
            TextFormatter.addFormattedSum(MessageBundles.getMessage("Screen.std.sum.maxcomm"), commonSet, commission.getMax());
        }

        // A configured row height is doubled when only one line exists, e.g. 40 becomes 80 via the
        // shift, giving a lone description more space; without the property the scaled default of
        // 100 is used.
        if (table.getProperty("row-height") != null) {
            int height = ((Integer) table.getProperty("row-height"));
            if (commonSet.size() == 1) {
                height = height << 1;
            }
            ((JTable) table.getRealWidget()).setRowHeight(height);
        } else {
            ((JTable) table.getRealWidget()).setRowHeight(Scaler.y(100));
        }
        table.initModelFromData(commonSet);
        table.setPrefferedTrackWidth(Scaler.x(15));
        table.getWidget().setVisible(true);
    }

    /**
     * Hides all four tables, then fills only the first one the layout provides, in the order
     * general, steps, unit, nominal, so at most one of them ends up visible.
     */
    private void refreshLocale() {
        SkinUiUtils.setWidgetVisible(commissionTable, false);
        SkinUiUtils.setWidgetVisible(commissionStepsTable, false);
        SkinUiUtils.setWidgetVisible(commissionUnitTable, false);
        SkinUiUtils.setWidgetVisible(commissionNominalTable, false);

        if (commissionTable != null) {
            fillTable(commissionTable);
        } else if (commissionStepsTable != null) {
            fillTable(commissionStepsTable);
        } else if (commissionUnitTable != null) {
            fillTable(commissionUnitTable);
        } else if (commissionNominalTable != null) {
            fillTable(commissionNominalTable);
        }
    }

    /**
     * Lists the commission parts as text rows: percent (only when above zero), then fixed, minimum
     * and maximum, each handed to addFormattedSum. Does nothing when the layout has no
     * commissionTable.
     */
    private void fillSumTable() {
        if (commissionTable != null) {
            final LinkedHashSet<String> commonSet = new LinkedHashSet<>();
            if (commission.getPercentValue() > 0D) {
                final String titleStr;
                // When the message has a placeholder the percent is inserted with MessageFormat,
                // e.g. percent 1.5 fills {0} with "1.5"; otherwise the value is appended after a
                // space.
                if (TextFormatter.hasPlaceholder(titleStr = MessageBundles.getMessage("Screen.std.comission.screen.percent"))) {
                    commonSet.add(MessageFormat.format(titleStr, String.valueOf(commission.getPercentValue())));
                } else {
                    commonSet.add(titleStr + " " + commission.getPercentValue());
                }
            }
            TextFormatter.addFormattedSum(MessageBundles.getMessage("Screen.std.comission.screen.fix"), commonSet, commission.getFixedValue());
            TextFormatter.addFormattedSum(MessageBundles.getMessage("Screen.std.sum.mincomm"), commonSet, commission.getMin());
            TextFormatter.addFormattedSum(MessageBundles.getMessage("Screen.std.sum.maxcomm"), commonSet, commission.getMax());


            // Unlike fillTable, the configured row height is used as is, with no doubling for a
            // single row.
            if (commissionTable.getProperty("row-height") != null) {
                int height = (Integer) commissionTable.getProperty("row-height");
                ((JTable) commissionTable.getRealWidget()).setRowHeight(height);
            } else {
                ((JTable) commissionTable.getRealWidget()).setRowHeight(Scaler.y(100));
            }
            commissionTable.setPrefferedTrackWidth(Scaler.x(15));
            // The table is shown only if at least one row was produced.
            commissionTable.getWidget().setVisible(!commonSet.isEmpty());
            commissionTable.initModelFromData(commonSet);


        }
    }

    /**
     * Picks the layout by commission kind: a simple commission, or any provider fee, gets the
     * single text table through refreshLocale; otherwise the breakdown table plus the optional
     * step, unit and nominal tables are filled. The panel is then revalidated and repainted.
     */
    private void updateCommissionViews() {
        log.info("currentCommission = " + commission);
        try {
            if (commission.isSimple() || this.screenInit5.getProviderFee() != null) {
                refreshLocale();
            } else {
                fillSumTable();
                LinkedHashSet<CommissionStep> enableCommSet = new LinkedHashSet<>();
                if (commissionStepsTable != null) {
                    commissionStepsTable.getWidget().setVisible(false);
                    // Only steps valid for the payment start date and the "CASH" channel are kept,
                    // in their original order.
                    if (MenuCommissionUtils.hasSteps(commission)) {
                        boolean flag = false;
                        if (commission.getSteps() != null) {
                            for (final Object o : commission.getSteps()) {
                                final CommissionStep cs;
                                if (CommissionCalculator.isStepApplicable(cs = (CommissionStep) o, screenInit5.getDateOfStartPayment(), "CASH")) {
                                    // the base rate from zero goes before the first step with a sum
                                    if (!cs.getSum()
                                           .isEmpty() && !flag) {
                                        // Before the first applicable step with a non-empty sum, a
                                        // step from zero carrying the base percent and fixed value
                                        // is inserted once; the flag stops a second insert. E.g.
                                        // steps at 1000 and 5000 give rows from 0, 1000 and 5000.
                                        // Steps with an empty sum that come before it are added as
                                        // they are.
                                        enableCommSet.add(new CommissionStep(new Sum(0), commission.getPercentValue(), commission.getFixedValue()));
                                        flag = true;
                                        enableCommSet.add(cs);
                                    } else {
                                        enableCommSet.add(cs);
                                    }
                                }
                            }
                        }
                        if (!enableCommSet.isEmpty()) {
                            // Each entry of the description map, a sum range and its commission
                            // text, becomes one row with the columns "sumFromTo" and "commvalue",
                            // split evenly at half width each.
                            final Map<String, String> comStepsMap = MenuCommissionUtils.buildStepDescriptions(enableCommSet);

                            final Set<Map<String, Object>> nSet = new LinkedHashSet<>();
                            for (final String key : comStepsMap.keySet()) {
                                final Map<String, Object> comMap = new HashMap<>();
                                comMap.put("sumFromTo", key);
                                comMap.put("commvalue", comStepsMap.get(key));
                                nSet.add(comMap);
                            }

                            final LinkedHashMap<String, Object> columnWidths = new LinkedHashMap<>();

                            columnWidths.put("sumFromTo", 0.5);
                            columnWidths.put("commvalue", 0.5);

                            commissionStepsTable.setColumnWidths(columnWidths);
                            commissionStepsTable.setPrefferedTrackWidth(Scaler.x(15));
                            commissionStepsTable.initModelFromData(nSet);
                        }
                        // The steps table stays hidden when no step applies, even though the
                        // commission has steps.
                        commissionStepsTable.getWidget().setVisible(!enableCommSet.isEmpty());
                    }
                }

                if (commissionUnitTable != null) {
                    commissionUnitTable.getWidget().setVisible(false);
                    if (MenuCommissionUtils.hasUnits(commission)) {
                        final LinkedHashSet<Map<String, Object>> nSet = new LinkedHashSet<>();
                        for (final Object o : commission.getUnits()) {
                            final CommissionUnit unit;
                            // Only units that have a fixed value get a row, showing the formatted
                            // sum next to its cash unit; the table is hidden if none qualify.
                            if (MenuCommissionUtils.hasFixedValue(unit = (CommissionUnit) o)) {
                                final Map<String, Object> comMap = new HashMap<>();
                                comMap.put("sum", TextFormatter.formatSum(unit.getFixedValue()));
                                comMap.put("cashunit", unit.getCashUnit());
                                nSet.add(comMap);
                            }
                        }
                        commissionUnitTable.getWidget().setVisible(!nSet.isEmpty());
                        commissionUnitTable.initModelFromData(nSet);
                    }
                }

                if (commissionNominalTable != null) {
                    commissionNominalTable.getWidget().setVisible(MenuCommissionUtils.hasNominals(commission));
                    if (MenuCommissionUtils.hasNominals(commission)) {
                        final LinkedHashSet<Map<String, Object>> nSet = new LinkedHashSet<>();
                        for (final CommissionNominal nom : commission.getNominals()) {
                            final Map<String, Object> comMap = new HashMap<>();
                            comMap.put("nominal", nom.getNominal());
                            // A missing provider amount is shown as an empty string so that cell
                            // is not null.
                            comMap.put("provamount", nom.getProviderAmount() != null ? nom.getProviderAmount() : "");
                            nSet.add(comMap);
                        }

                        commissionNominalTable.initModelFromData(nSet);
                    }
                }
            }
            // Table visibility and content changed above, so the panel is laid out and redrawn to
            // show the new sizes.
            this.panel.revalidate();
            this.panel.repaint();
        } catch (Exception e) {
            // Errors while rendering are reported and swallowed, leaving the tables in whatever
            // state they reached.
            ProblemNotifier.notifyError(e);
        }
    }

    /**
     * Called with fresh sums; recalculates the commission and updates labels, buttons and
     * navigation states.
     */
    @Override
    public final void updateSums(Sum sumIncome, Sum operSum, Sum sumRequired, Sum minLimit, Sum maxLimit,
                                 SumResult result, Sum fullComm, boolean canPay, boolean canBack, boolean canCBC) {

        // The operation sum is preferred as the base; when it is null or empty the income sum is
        // used instead.
        final Commission commission = MenuCommissionUtils.getCashCommission(screenInit5, operSum == null || operSum.isEmpty() ? sumIncome : operSum);
        // Tables are rebuilt only when the commission actually changes, so repeated calls with the
        // same sums skip the costly refresh.
        if (!this.commission.equals(commission)) {
            this.commission = commission;
            updateCommissionViews();
        }
        if (requierSumLabel != null && requierSumLabel.getWidget() != null) {
            // The required-sum line is visible only when a required sum is given.
            requierSumLabel.getWidget().setVisible(sumRequired != null);
            ((JLabel) requierSumLabel.getWidget()).setText(
                    TextFormatter.formatWithParam(MessageBundles.getMessage("Screen.std.sum.requier"),
                            TextFormatter.formatSum(sumRequired)));
        }

        TextFormatter.setLabelSum(inputSumLabel, sumIncome);
        TextFormatter.setLabelSum(outSumValueLabel, result.getOut());
        TextFormatter.setLabelSum(commissionValueLabel, result.getCommission());
        if (payButton != null) {
            payButton.setEnabled(canPay);
        }
        if (editButton != null) {
            // Edit appears only when no operation sum is set and the income covers the required
            // sum, e.g. income 500 and required 300 show it, while income 200 does not.
            editButton.setVisible((isSumEmpty(operSum) && !isSumEmpty(sumIncome) && !isSumEmpty(sumRequired)
                                           && sumIncome.getBasicSum() >= sumRequired.getBasicSum()));
        }
        navigation.setNextEnabled(canPay);
        navigation.setBackEnabled(canBack);
        // Exit stays enabled whenever back is allowed, and otherwise only if the service does not
        // disable exit during cash entry.
        navigation.setExitEnabled(canBack || !screenInit5.getService()
                                                         .isDisableExitOnCash());
        navigation.setCbcEnabled(canCBC);
        navigation.setCbcVisible(canCBC);
        // The info label and the Cbc button are never shown together; one is visible exactly when
        // the other is hidden.
        navigation.setInfoLabelVisible(!canCBC);
    }


    /**
     * Treats a null sum the same as an empty one, so the edit-button check does not need its own
     * null checks.
     */
    private static boolean isSumEmpty(Sum s) {
        return (s == null || s.isEmpty());
    }

    /**
     * Does nothing with incoming data; the view changes only through init and updateSums.
     */
    @Override
    public final void updateData(Map<String, Object> data) {

    }

    /**
     * Routes all five named listeners, and so every button and navigation action, to the same
     * ScreenListener.
     */
    @Override
    public final void setListener(final ScreenListener listener) {
        nextListener.setListener(listener);
        prevListener.setListener(listener);
        exitListener.setListener(listener);
        cbcListener.setListener(listener);
        editListener.setListener(listener);
    }
}
