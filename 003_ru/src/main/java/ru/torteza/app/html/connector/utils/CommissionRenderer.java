/*
 * Renders a Commission into text through a Velocity template file. The context holds the
 * commission, a StringUtils instance and a number formatter. When the commission has them, it also
 * holds coin and banknote breakdowns keyed by nominal. render builds this context, has
 * addUnitBreakdown add the breakdown maps, then evaluates the template read from disk as UTF-8.
 */
package ru.torteza.app.html.connector.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionUnit;
import ru.torteza.system.util.PathUtils;

public final class CommissionRenderer {

  /**
   * Both template paths are resolved against the application home once, when the class is loaded.
   */
  public static final String COMMON_TEMPLATE = PathUtils.getAppHome() + "/resources/comm/common.vm";

  public static final String SIMPLE_TEMPLATE = PathUtils.getAppHome() + "/resources/comm/simple.vm";

  public static String render(String template, Commission c) throws CommissionRenderException {
    if (c == null) {
      throw new NullPointerException("Commission");
    }

    VelocityContext context = new VelocityContext();
    context.put("c", c);
    context.put("ST", "");
    context.put("SU", new StringUtils());
    // The formatter prints at most two fraction digits, drops trailing zeros, always uses '.' as
    // the separator and never groups digits: 1234.567 gives "1234.57" and 1000.0 gives "1000".
    DecimalFormat fmt = new DecimalFormat();
    fmt.setMaximumFractionDigits(2);
    fmt.setMinimumFractionDigits(0);
    DecimalFormatSymbols fmtSymbols = fmt.getDecimalFormatSymbols();
    fmtSymbols.setDecimalSeparator('.');
    fmt.setDecimalFormatSymbols(fmtSymbols);
    fmt.setGroupingUsed(false);
    context.put("DF", fmt);
    addUnitBreakdown(context, c);
    StringWriter sw = new StringWriter();
    // Any failure, such as a missing template file or a Velocity error, is wrapped in
    // CommissionRenderException; the rendered text is trimmed of surrounding whitespace.
    try (InputStream is = new FileInputStream(template)) {
      Velocity.evaluate(context, sw, "", new InputStreamReader(is, "UTF-8"));
      return sw.toString().trim();
    } catch (Exception e) {
      throw new CommissionRenderException(e);
    }
  }

  private static DecimalFormat createFormatter() {
    DecimalFormat fmt = new DecimalFormat();
    fmt.setMaximumFractionDigits(2);
    fmt.setMinimumFractionDigits(0);
    DecimalFormatSymbols fmtSymbols = fmt.getDecimalFormatSymbols();
    fmtSymbols.setDecimalSeparator('.');
    fmt.setDecimalFormatSymbols(fmtSymbols);
    fmt.setGroupingUsed(false);
    return fmt;
  }

  private static void addUnitBreakdown(VelocityContext c, Commission comm) {
    if (comm.getUnits() == null || comm.getUnits().size() == 0) {
      return;
    }
    // Indexes the configured currency's units by id; a banknote with the same id as a coin
    // replaces it.
    Map<Integer, CashUnit> unitsList = new HashMap<>();
    for (CashUnit u : CashSchemeRegistry.forConfiguredCurrency().getCoins()) {
      unitsList.put(u.getId(), u);
    }
    for (CashUnit u : CashSchemeRegistry.forConfiguredCurrency().getBanknotes()) {
      unitsList.put(u.getId(), u);
    }
    Map<Sum, Sum> coins = new TreeMap<>();
    Map<Sum, Sum> notes = new TreeMap<>();
    for (CommissionUnit unit : comm.getUnits()) {
      // Units with a fixed value below 1e-8 are treated as zero and left out.
      if (unit.getFixedValue().getSum() < 1e-8) {
        continue;
      }
      CashUnit cu = unitsList.get(unit.getCashUnit());
      // Type 4 units go to coins and type 3 units to notes, keyed by nominal in a TreeMap so the
      // template iterates in Sum's natural order; unknown ids and other types are dropped, and a
      // later unit with the same nominal overwrites an earlier one.
      if (cu != null && cu.getType() == 4) {
        coins.put(cu.getNominal(), unit.getFixedValue());
      } else if (cu != null && cu.getType() == 3) {
        notes.put(cu.getNominal(), unit.getFixedValue());
      }
    }
    // Each map is added only when non-empty, so otherwise the template finds the variable absent.
    if (coins.size() > 0) {
      c.put("coins", coins);
    }
    if (notes.size() > 0) {
      c.put("notes", notes);
    }
  }

}
