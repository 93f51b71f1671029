/*
 * A popup panel that lets the user choose between paying in cash and by bank card, then shows the
 * commission that applies to that choice. The constructor finds the two buttons, tags each with a
 * "type" client property and attaches a selection listener and the Next, Back and Exit listeners.
 * In the usual mode a click resolves a commission for the chosen type into the commission field
 * and rebuilds the commission tables from it; Next then passes the stored type to the listener.
 * The paymentType and commission fields are written by the selection listener and read by the
 * table builders and the confirm listener.
 */
package ru.torteza.skin.smoke.popup.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.swing.JTable;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.IconLabelButton;
import org.syvovio.gui.widgets.Panel;
import org.syvovio.gui.widgets.Table;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.cash.Sum;
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionNominal;
import ru.torteza.service.comission.CommissionStep;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.service.comission.CommissionUnit;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.CommissionFormatter;
import ru.torteza.skin.smoke.utils.MenuCommissionUtils;
import ru.torteza.skin.smoke.utils.SkinUiUtils;
import ru.torteza.skin.smoke.utils.TextFormatter;

public final class PaymentVariantPanel extends BasePopupPanel
{
  /**
   * Type tags matching the values put on the buttons' "type" client property.
   */
  private static final String CASH_TYPE = "CASH";
  private static final String BANKCARD_TYPE = "BANKCARD";
  /**
   * The cash button, then the card button; every entry is deselected on init and before each new
   * selection.
   */
  private ArrayList<Button> paymentButtons;
  /**
   * Null until a button is clicked and reset to null by init; while it is null, Next sends
   * nothing.
   */
  private String paymentType;
  /**
   * The four tables and the panel are looked up as optional widgets, and the code null-checks each
   * one before filling it.
   */
  private Table commissionTable;
  private Table commissionStepsTable;
  private Table commissionUnitTable;
  private Table commissionNominalTable;
  private Panel commissionPanel;
  /**
   * A zero-valued commission, so min, max and percent can be read before any payment type is
   * chosen; each selection replaces it.
   */
  private Commission commission = new Commission(0, "nullcommission", CommissionType.Direct, 0.0D, new Sum(0));

  public PaymentVariantPanel() throws Exception {
    super("PaymentVariantPanel");
    this.paymentButtons = new ArrayList();
    // The buttons are searched in widgetPanel, the tables and commission panel in contentPanel.
    Button button = (Button)Widget.findWidgetInParent("cashButton", this.widgetPanel);
    button.setMouseEventCheckSelection(true);
    IconLabelButton item = (IconLabelButton)button.getWidget();
    // The listener type depends on the button's moment-click mode; see createSelectionListener.
    item.addActionListener(createSelectionListener(button));
    // The tag is read only when an action fires, so setting it before or after adding the listener
    // makes no difference.
    item.putClientProperty("type", "CASH");
    this.paymentButtons.add(button);
    button = (Button)Widget.findWidgetInParent("cardButton", this.widgetPanel);
    button.setMouseEventCheckSelection(true);
    item = (IconLabelButton)button.getWidget();
    item.putClientProperty("type", "BANKCARD");
    item.addActionListener(createSelectionListener(button));
    this.paymentButtons.add(button);

    this.commissionTable = Table.findOptionWidgetInParent("commissionTable", this.contentPanel);
    this.commissionStepsTable = Table.findOptionWidgetInParent("commissionStepsTable", this.contentPanel);
    this.commissionUnitTable = Table.findOptionWidgetInParent("commissionUnitTable", this.contentPanel);
    this.commissionNominalTable = Table.findOptionWidgetInParent("commissionNominalTable", this.contentPanel);
    this.commissionPanel = Panel.findOptionWidgetInParent("commissionPanel", this.contentPanel);

    // With no navigation block, no Next, Back or Exit handlers are attached.
    if (this.navigationBlock != null) {
      this.navigationBlock.addNextActionListener(new ConfirmListener());
      this.navigationBlock.addBackActionListener(new PrevListener());
      this.navigationBlock.addExitActionListener(new ExitListener2());
    }
  }

  @Override
  public final void init(CompleteInit completeInit) {
    super.init(completeInit);
    try {
      for (Button button : this.paymentButtons) {
        button.setSelected(false);
      }

      SkinUiUtils.setWidgetVisible(this.commissionTable, false);
      SkinUiUtils.setWidgetVisible(this.commissionStepsTable, false);
      SkinUiUtils.setWidgetVisible(this.commissionUnitTable, false);
      SkinUiUtils.setWidgetVisible(this.commissionNominalTable, false);
      SkinUiUtils.setWidgetVisible(this.commissionPanel, false);
      this.paymentType = null;
    }
    catch (Exception e) {
      ProblemNotifier.notifyError(e);
    }
  }

  /**
   * Hides all four tables, then fills only the first one present, in the order commission, steps,
   * unit, nominal.
   */
  private void refreshTables()
  {
    SkinUiUtils.setWidgetVisible(this.commissionTable, false);
    SkinUiUtils.setWidgetVisible(this.commissionStepsTable, false);
    SkinUiUtils.setWidgetVisible(this.commissionUnitTable, false);
    SkinUiUtils.setWidgetVisible(this.commissionNominalTable, false);
    if (this.commissionTable != null) {
      fillTable(this.commissionTable);
    } else if (this.commissionStepsTable != null) {
      fillTable(this.commissionStepsTable);
    } else if (this.commissionUnitTable != null) {
      fillTable(this.commissionUnitTable);
    } else if (this.commissionNominalTable != null)
      fillTable(this.commissionNominalTable);
  }

  private void fillTable(Table table)
  {
    table.getWidget().setVisible(false);
    // A LinkedHashSet keeps the lines in insertion order and drops a line that repeats an earlier
    // one.
    LinkedHashSet commonSet = new LinkedHashSet();
    Integer sum = null;
    Map data;
    Object obj;
    // The amount comes from the "#sum" entry only when it is a TransactionSum; otherwise null is
    // passed to the formatter.
    if (((data = this.completeInit.getData()) != null) && (!data.isEmpty()) && ((obj = data.get("#sum")) instanceof TransactionSum)) {
      TransactionSum tr = (TransactionSum)obj;
      sum = tr.getSum();
    }
    // paymentType is passed along, so the description follows the method the user picked.
    commonSet.add(CommissionFormatter.getLocale().formatCommission(this.completeInit.getCommission(), this.completeInit.getService(), this.completeInit.getData(), this.completeInit.getLocale(), this.completeInit.getMenuItem().isIgnoreMinMaxCommission(), this.completeInit.getDateOfStartPayment(), sum, this.paymentType));

    // Min and max come from the commission resolved on selection, not from completeInit's
    // commission.
    if (!this.commission.getMin().isEmpty()) {
      TextFormatter.addFormattedSum(MessageBundles.getMessage("Screen.std.sum.mincomm"), commonSet, this.commission.getMin());
    }
    if (!this.commission.getMax().isEmpty()) {
      TextFormatter.addFormattedSum(MessageBundles.getMessage("Screen.std.sum.maxcomm"), commonSet, this.commission.getMax());
    }
    if (table.getProperty("row-height") != null) {
      int height = ((Integer)table.getProperty("row-height")).intValue();
      // A single line gets twice the configured row height, for example a row-height of 40 becomes
      // 80; without the property the height is Scaler.y(100).
      if (commonSet.size() == 1) {
        height <<= 1;
      }
      ((JTable)table.getRealWidget()).setRowHeight(height);
    } else {
      ((JTable)table.getRealWidget()).setRowHeight(Scaler.y(100));
    }
    table.initModelFromData(commonSet);
    table.setPrefferedTrackWidth(Scaler.x(15));
    table.getWidget().setVisible(true);
  }

  /**
   * Builds the commission table as separate lines for percent, fixed, min and max, and shows it
   * only if at least one line was added.
   */
  private void fillCommissionTable() {
    if (this.commissionTable != null) {
      LinkedHashSet commonSet = new LinkedHashSet();
      if (this.commission.getPercentValue() > 0.0D) {
        String titleStr = MessageBundles.getMessage("Screen.std.comission.screen.percent");
        // Passing the percent through String.valueOf lets MessageFormat insert the text as given,
        // e.g. "1.5" for 1.5, instead of applying its locale number format. A title with no
        // placeholder gets the value appended after a space.
        if (TextFormatter.hasPlaceholder(titleStr))
          commonSet.add(MessageFormat.format(titleStr, new Object[] { String.valueOf(this.commission.getPercentValue()) }));
        else {
          commonSet.add(titleStr + " " + this.commission.getPercentValue());
        }
      }
      // Whether a zero or empty sum adds a line is decided by TextFormatter.addFormattedSum.
      TextFormatter.addFormattedSum(MessageBundles.getMessage("Screen.std.comission.screen.fix"), commonSet, this.commission.getFixedValue());

      TextFormatter.addFormattedSum(MessageBundles.getMessage("Screen.std.sum.mincomm"), commonSet, this.commission.getMin());

      TextFormatter.addFormattedSum(MessageBundles.getMessage("Screen.std.sum.maxcomm"), commonSet, this.commission.getMax());

      if (this.commissionTable.getProperty("row-height") != null) {
        int height = ((Integer)this.commissionTable.getProperty("row-height")).intValue();
        ((JTable)this.commissionTable.getRealWidget()).setRowHeight(height);
      } else {
        ((JTable)this.commissionTable.getRealWidget()).setRowHeight(Scaler.y(100));
      }
      this.commissionTable.setPrefferedTrackWidth(Scaler.x(15));
      this.commissionTable.getWidget().setVisible(!commonSet.isEmpty());
      this.commissionTable.initModelFromData(commonSet);
    }
  }

  private void refreshCommissionViews()
  {
    try {
      if (this.commission.isSimple()) {
        SkinUiUtils.setWidgetVisible(this.commissionTable, false);
        SkinUiUtils.setWidgetVisible(this.commissionStepsTable, false);
        SkinUiUtils.setWidgetVisible(this.commissionUnitTable, false);
        SkinUiUtils.setWidgetVisible(this.commissionNominalTable, false);
        if (this.commissionTable != null) {
          fillTable(this.commissionTable);
        } else if (this.commissionStepsTable != null) {
          fillTable(this.commissionStepsTable);
        } else if (this.commissionUnitTable != null) {
          fillTable(this.commissionUnitTable);
        } else if (this.commissionNominalTable != null) {
          fillTable(this.commissionNominalTable);
        }
      } else {
        if (this.commissionTable != null) {
          LinkedHashSet commonSet = new LinkedHashSet();
          if (this.commission.getPercentValue() > 0.0D) {
            String titleStr = MessageBundles.getMessage("Screen.std.comission.screen.percent");
            if (TextFormatter.hasPlaceholder(titleStr))
              commonSet.add(MessageFormat.format(titleStr, new Object[] { String.valueOf(this.commission.getPercentValue()) }));
            else {
              commonSet.add(titleStr + " " + this.commission.getPercentValue());
            }
          }
          TextFormatter.addFormattedSum(MessageBundles.getMessage("Screen.std.comission.screen.fix"), commonSet, this.commission.getFixedValue());

          TextFormatter.addFormattedSum(MessageBundles.getMessage("Screen.std.sum.mincomm"), commonSet, this.commission.getMin());

          TextFormatter.addFormattedSum(MessageBundles.getMessage("Screen.std.sum.maxcomm"), commonSet, this.commission.getMax());

          if (this.commissionTable.getProperty("row-height") != null) {
            int height = ((Integer)this.commissionTable.getProperty("row-height")).intValue();
            ((JTable)this.commissionTable.getRealWidget()).setRowHeight(height);
          } else {
            ((JTable)this.commissionTable.getRealWidget()).setRowHeight(Scaler.y(100));
          }

          this.commissionTable.setPrefferedTrackWidth(Scaler.x(15));
          this.commissionTable.getWidget().setVisible(!commonSet.isEmpty());
          this.commissionTable.initModelFromData(commonSet);
        }
        // Steps that apply to the payment start date and type, in the commission's own order.
        LinkedHashSet enableCommSet = new LinkedHashSet();
        if (this.commissionStepsTable != null) {
          this.commissionStepsTable.getWidget().setVisible(false);
          if (MenuCommissionUtils.hasSteps(this.commission)) {
            boolean flag = false;
            if (this.commission.getSteps() != null) {
              for (Object o : this.commission.getSteps()) {
                CommissionStep cs = (CommissionStep)o;
                if (CommissionCalculator.isStepApplicable(cs, this.completeInit.getDateOfStartPayment(), this.paymentType)) {
                  // A step with an empty sum is added as it is. Before the first applicable step
                  // that has a sum, one step from zero with the base percent and fixed value is
                  // inserted. For example, steps at 1000 and 5000 give rows starting at 0, 1000
                  // and 5000. The flag makes sure the base step is added only once.
                  if ((cs.getSum().isEmpty()) || (flag)) {
                    enableCommSet.add(cs);
                  } else {
                    // a base step starting at zero goes before the first step with a sum
                    enableCommSet.add(new CommissionStep(new Sum(0), this.commission.getPercentValue(), this.commission.getFixedValue()));

                    flag = true;
                    enableCommSet.add(cs);
                  }
                }
              }
            }
            if (!enableCommSet.isEmpty()) {
              // Each description entry, a sum range and its value, becomes one row whose keys
              // match the column names; the two columns share the width equally.
              Map<String, String> comStepsMap = MenuCommissionUtils.buildStepDescriptions(enableCommSet);
              LinkedHashSet newModel = new LinkedHashSet();
              for (String key : comStepsMap.keySet()) {
                Map newRecord = new HashMap();
                newRecord.put("sumFromTo", key);
                newRecord.put("commvalue", comStepsMap.get(key));
                newModel.add(newRecord);
              }
              Map columnWidths = new LinkedHashMap();
              columnWidths.put("sumFromTo", 0.5D);
              columnWidths.put("commvalue", 0.5D);
              this.commissionStepsTable.setColumnWidths(columnWidths);
              this.commissionStepsTable.setPrefferedTrackWidth(Scaler.x(15));
              this.commissionStepsTable.initModelFromData(newModel);
            }
            // Shown only if at least one step applied; if the commission has no steps, the table
            // stays hidden from the line above.
            this.commissionStepsTable.getWidget().setVisible(!enableCommSet.isEmpty());
          }
        }
        if (this.commissionUnitTable != null) {
          this.commissionUnitTable.getWidget().setVisible(false);
          if (MenuCommissionUtils.hasUnits(this.commission)) {
            LinkedHashSet newModel = new LinkedHashSet();
            // Only units with a fixed value become rows, each holding its formatted sum and cash
            // unit.
            for (Object o : this.commission.getUnits()) {
              CommissionUnit unit = (CommissionUnit)o;
              if (MenuCommissionUtils.hasFixedValue(unit)) {
                Map newRecord = new HashMap();
                newRecord.put("sum", TextFormatter.formatSum(unit.getFixedValue()));

                newRecord.put("cashunit", unit.getCashUnit());
                newModel.add(newRecord);
              }
            }
            this.commissionUnitTable.getWidget().setVisible(!newModel.isEmpty());
            this.commissionUnitTable.initModelFromData(newModel);
          }
        }
        if (this.commissionNominalTable != null) {
          // Visibility follows whether nominals exist; a null provider amount is shown as an empty
          // cell.
          this.commissionNominalTable.getWidget().setVisible(MenuCommissionUtils.hasNominals(this.commission));
          if (MenuCommissionUtils.hasNominals(this.commission)) {
            LinkedHashSet newModel = new LinkedHashSet();
            for (CommissionNominal nom : this.commission.getNominals()) {
              Map newRecord = new HashMap();
              newRecord.put("nominal", nom.getNominal());
              newRecord.put("provamount", nom.getProviderAmount() != null ? nom.getProviderAmount() : "");

              newModel.add(newRecord);
            }
            this.commissionNominalTable.initModelFromData(newModel);
          }
        }
      }
      // Re-lays out and redraws the panel after the visibility and model changes above.
      this.rootPanel.revalidate();
      this.rootPanel.repaint();
    } catch (Exception e) {
      ProblemNotifier.notifyError(e);
    }
  }

  private ActionListener createSelectionListener(Button button)
  {
    if ((button != null) && (button.isMomentclick())) {
      return new TypeSelectListener();
    }
    return new PaymentSelectListener();
  }

  final class TypeSelectListener implements ActionListener {
    @Override
    public final void actionPerformed(ActionEvent e) {
      // Stores the clicked button's type and passes it straight to the listener, with no
      // commission display and no Next step.
      IconLabelButton b = (IconLabelButton)e.getSource();
      PaymentVariantPanel.this.paymentType = ((String)b.getClientProperty("type"));
      PaymentVariantPanel.this.listener.onUserAction(PaymentVariantPanel.this.paymentType);
    }

    TypeSelectListener() {
    }
  }

  final class PaymentSelectListener implements ActionListener {
    @Override
    public final void actionPerformed(ActionEvent e) {
      // The root panel is hidden while the selection, commission and tables change, and shown
      // again at the end.
      PaymentVariantPanel.this.rootPanel.setVisible(false);
      // Clearing every button before selecting the source keeps at most one payment type selected.
      for (Button button : PaymentVariantPanel.this.paymentButtons) {
        button.setSelected(false);
      }
      IconLabelButton b = (IconLabelButton)e.getSource();
      b.setSelected(true);
      PaymentVariantPanel.this.paymentType = ((String)b.getClientProperty("type"));
      if (PaymentVariantPanel.this.navigationBlock != null) {
        // Next becomes usable only once a type has been chosen.
        PaymentVariantPanel.this.navigationBlock.setNextEnabled(true);
      }
      // This must run before refreshCommissionViews, which reads both the new commission and
      // paymentType. The menu item's commission, the service's commission and minimum, the
      // ignore-min-max flag, the data, the start date and the type all feed the result.
      PaymentVariantPanel.this.commission = MenuCommissionUtils.resolveCommission(null, PaymentVariantPanel.this.completeInit.getMenuItem().getCommission(), PaymentVariantPanel.this.completeInit.getService().getCommission(), PaymentVariantPanel.this.completeInit.getService().getMinComm(), PaymentVariantPanel.this.completeInit.getMenuItem().isIgnoreMinMaxCommission(), PaymentVariantPanel.this.completeInit.getData(), PaymentVariantPanel.this.completeInit.getDateOfStartPayment(), PaymentVariantPanel.this.paymentType);

      PaymentVariantPanel.this.refreshCommissionViews();
      SkinUiUtils.setWidgetVisible(PaymentVariantPanel.this.commissionPanel, true);
      // The card units label shows for BANKCARD, and the cash and coin labels show for CASH.
      SkinUiUtils.setWidgetVisible(PaymentVariantPanel.this.cardUnitsLabel, "BANKCARD".equals(PaymentVariantPanel.this.paymentType));

      SkinUiUtils.setWidgetVisible(PaymentVariantPanel.this.cashUnitsLabel, "CASH".equals(PaymentVariantPanel.this.paymentType));
      SkinUiUtils.setWidgetVisible(PaymentVariantPanel.this.coinUnitsLabel, "CASH".equals(PaymentVariantPanel.this.paymentType));

      PaymentVariantPanel.this.rootPanel.setVisible(true);
    }

    PaymentSelectListener() {
    }
  }

  final class ConfirmListener implements ActionListener {
    ConfirmListener() {
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      // Next is ignored until a payment type has been chosen.
      if (PaymentVariantPanel.this.paymentType != null)
        PaymentVariantPanel.this.listener.onUserAction(PaymentVariantPanel.this.paymentType);
    }
  }

  final class ExitListener2
    implements ActionListener
  {
    ExitListener2()
    {
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      // Exit is reported as the fixed action "EXIT".
      PaymentVariantPanel.this.listener.onUserAction("EXIT");
    }
  }

  final class PrevListener
    implements ActionListener
  {
    PrevListener()
    {
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
      // Back is reported as the fixed action "PREV".
      PaymentVariantPanel.this.listener.onUserAction("PREV");
    }
  }
}
