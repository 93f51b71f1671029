/*
 * Turns payment operations into '#'-delimited text: buildHeader gives one localized line of column
 * names, and buildRows gives one line per plain operation in the same column order. A group
 * operation takes several lines: its own row, a localized sub-header, then one line per child
 * operation. Private helpers each fill a fixed run of cells: titles/form/views, a keeper sum, the
 * sum result, table items, cashless data and flags. Missing values become an unquoted "-", and
 * names and amounts are wrapped in double quotes. Every call shares the static DATE_FORMAT
 * instance.
 */
package ru.torteza.module.input.admin;

import i18n.LocalizedMessages;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import ru.torteza.cash.Keeper;
import ru.torteza.module.PackPayments;
import ru.torteza.operation.CashlessData;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.input.model.field.table.TableItem;
import ru.torteza.service.comission.SumResult;

/**
 * Holds no per-call state. All members are static, so it is used without an instance.
 */
public final class PaymentsCsvExporter
{
	/**
	 * Delimits cells. The helpers and the placeholders such as "-#-#-" write '#' as a literal, so
	 * changing this constant alone would leave those inner cells split by the old character.
	 */
	private static final String SEPARATOR = "#";
	/**
	 * Renders the time first, then two spaces, then day.month and a two-digit year. It formats
	 * Date values in the date column, and in the lastProcess column it formats a millisecond
	 * count, which DateFormat.format accepts as a Number.
	 */
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss  dd.MM.yy");
	
	/**
	 * Returns one line of 34 localized column names joined by SEPARATOR and ending in a newline.
	 * The order must match the cells written by buildRows and formatGroupRow. The
	 * titles/form/views, sumResult and cashlessData names span runs of 3, 4 and 6 cells, each
	 * filled by a single helper.
	 */
	public static String buildHeader(final Locale locale)
	{
		return new StringBuilder()
			.append(LocalizedMessages.get("Admin.unload.payments.csv.idOperation", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.checkNumber", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.serviceType", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.service", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.commission", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.date", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.titles", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.form", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.views", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.keeper", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.change", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.sumResult.out", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.sumResult.outProv", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.sumResult.commission", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.sumResult.change", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.pinCode", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.pinCodeNominal", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.tableItems", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.point", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.dealer", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.paymentSystem", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.bank", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.copy", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.locale", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.paymentTool", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.cashlessData.cardNumber", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.cashlessData.client", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.cashlessData.terminal", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.cashlessData.systemTransaction", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.cashlessData.retrRefNumber", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.cashlessData.authIdentResponse", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.flags", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.unknownProcessResult", locale))
			.append(SEPARATOR)
			.append(LocalizedMessages.get("Admin.unload.payments.csv.lastProcess", locale))
			.append('\n')
			.toString();
		
	}
	
	/**
	 * Reads only the first size entries, so size must not exceed the array length, and those
	 * entries must be non-null because their methods are called directly. A size of 0 returns the
	 * empty string. Each plain operation adds exactly one line of 34 cells. A GroupOperation adds
	 * its block of lines from formatGroupRow, and its row's titles cells leave out the "name" key.
	 */
	public static String buildRows(final Operation[] operations, final int size, final Locale locale)
	{
		String result = "";
		
		for (int i=0; i<size; i++) {
			// The group test must come first because a group uses a different multi-line layout;
			// every other Operation takes the single-row branch.
			if (operations[i] instanceof GroupOperation) {
				result += formatGroupRow((GroupOperation)operations[i], locale);
			} else {
				// Builds the same cells, in the same order, as the first line of formatGroupRow,
				// except that formatTitles keeps the "name" key. isCopy and isUnknownProcessResult
				// print as true or false. A lastProcess of 0 prints "-", and any other value is
				// formatted as epoch milliseconds. The point cell uses the point's id, while
				// dealer, payment system and bank use their names.
				result = new StringBuilder()
				.append(result)
				.append(operations[i].getIdOperation())
				.append(SEPARATOR)
				.append(operations[i].getCheckNumber())
				.append(SEPARATOR)
				.append("\"")
				.append(operations[i].getServiceType() != null ? operations[i].getServiceType().getName() : "-")
				.append("\"")
				.append(SEPARATOR)
				.append("\"")
				.append(operations[i].getService() != null ? operations[i].getService().getName() : "-")
				.append("\"")
				.append(SEPARATOR)
				.append("\"")
				.append(operations[i].getCommission() != null ? operations[i].getCommission().getName() : "-")
				.append("\"")
				.append(SEPARATOR)
				.append(operations[i].getDate() != null ? DATE_FORMAT.format(operations[i].getDate()) : "-")
				.append(SEPARATOR)
				.append(formatTitles(operations[i].getTitles(), operations[i].getForm(), operations[i].getViews()))
				.append(SEPARATOR)
				.append(formatKeeper(operations[i].getKeeper()))
				.append(SEPARATOR)
				.append(formatKeeper(operations[i].getChange()))
				.append(SEPARATOR)
				.append(formatSumResult(operations[i].getSumResult()))
				.append(SEPARATOR)
				.append("\"")
				.append(operations[i].getPinCode() != null ? operations[i].getPinCode() : "-")
				.append("\"")
				.append(SEPARATOR)
				.append("\"")
				.append(operations[i].getPinCodeNominal() != null ? operations[i].getPinCodeNominal().toString() : "-")
				.append("\"")
				.append(SEPARATOR)
				.append(formatTableItems(operations[i].getTableItems()))
				.append(SEPARATOR)
				.append(operations[i].getPoint() != null ? operations[i].getPoint().getId() : "-")
				.append(SEPARATOR)
				.append(operations[i].getDealer() != null ? operations[i].getDealer().getName() : "-")
				.append(SEPARATOR)
				.append(operations[i].getPaymentSystem() != null ? operations[i].getPaymentSystem().getName() : "-")
				.append(SEPARATOR)
				.append(operations[i].getBank() != null ? operations[i].getBank().getName() : "-")
				.append(SEPARATOR)
				.append(String.valueOf(operations[i].isCopy()))
				.append(SEPARATOR)
				.append(operations[i].getLocale() != null ? operations[i].getLocale().toString() : "-")
				.append(SEPARATOR)
				.append(PackPayments.getPaymentToolName(operations[i].getPaymentTool()))
				.append(SEPARATOR)
				.append(formatCashlessData(operations[i].getCashlessData()))
				.append(SEPARATOR)
				.append(formatFlags(operations[i].getFlags()))
				.append(SEPARATOR)
				.append(String.valueOf(operations[i].isUnknownProcessResult()))
				.append(SEPARATOR)
				.append(operations[i].getLastProcess() != 0 ? DATE_FORMAT.format(operations[i].getLastProcess()) : "-")
				.append('\n')
				.toString();
			}
		}
		
		return result;
	}
	
	private static String formatRow(final Operation operation)
	{
		final String result = new StringBuilder()
			.append(operation.getIdOperation())
			.append(SEPARATOR)
			.append(operation.getCheckNumber())
			.append(SEPARATOR)
			.append("\"")
			.append(operation.getServiceType() != null ? operation.getServiceType().getName() : "-")
			.append("\"")
			.append(SEPARATOR)
			.append("\"")
			.append(operation.getService() != null ? operation.getService().getName() : "-")
			.append("\"")
			.append(SEPARATOR)
			.append("\"")
			.append(operation.getCommission() != null ? operation.getCommission().getName() : "-")
			.append("\"")
			.append(SEPARATOR)
			.append(operation.getDate() != null ? DATE_FORMAT.format(operation.getDate()) : "-")
			.append(SEPARATOR)
			.append(formatTitles(operation.getTitles(), operation.getForm(), operation.getViews()))
			.append(SEPARATOR)
			.append(formatKeeper(operation.getKeeper()))
			.append(SEPARATOR)
			.append(formatKeeper(operation.getChange()))
			.append(SEPARATOR)
			.append(formatSumResult(operation.getSumResult()))
			.append(SEPARATOR)
			.append("\"")
			.append(operation.getPinCode() != null ? operation.getPinCode() : "-")
			.append("\"")
			.append(SEPARATOR)
			.append("\"")
			.append(operation.getPinCodeNominal() != null ? operation.getPinCodeNominal().toString() : "-")
			.append("\"")
			.append(SEPARATOR)
			.append(formatTableItems(operation.getTableItems()))
			.append(SEPARATOR)
			.append(operation.getPoint() != null ? operation.getPoint().getId() : "-")
			.append(SEPARATOR)
			.append(operation.getDealer() != null ? operation.getDealer().getName() : "-")
			.append(SEPARATOR)
			.append(operation.getPaymentSystem() != null ? operation.getPaymentSystem().getName() : "-")
			.append(SEPARATOR)
			.append(operation.getBank() != null ? operation.getBank().getName() : "-")
			.append(SEPARATOR)
			.append(String.valueOf(operation.isCopy()))
			.append(SEPARATOR)
			.append(operation.getLocale() != null ? operation.getLocale().toString() : "-")
			.append(SEPARATOR)
			.append(PackPayments.getPaymentToolName(operation.getPaymentTool()))
			.append(SEPARATOR)
			.append(formatCashlessData(operation.getCashlessData()))
			.append(SEPARATOR)
			.append(formatFlags(operation.getFlags()))
			.append(SEPARATOR)
			.append(String.valueOf(operation.isUnknownProcessResult()))
			.append(SEPARATOR)
			.append(operation.getLastProcess() != 0 ? DATE_FORMAT.format(operation.getLastProcess()) : "-")
			.append('\n')
			.toString();
		return result;
	}
	
	/**
	 * Always yields at least two lines: the group's own 34-cell row, then the localized
	 * sub-header, then one line per child. Only the titles cells differ from a plain row, because
	 * they come from formatTitlesExcludingName.
	 */
	private static String formatGroupRow(final GroupOperation operation, final Locale locale)
	{
		String result = new StringBuilder()
		.append(operation.getIdOperation())
		.append(SEPARATOR)
		.append(operation.getCheckNumber())
		.append(SEPARATOR)
		.append("\"")
		.append(operation.getServiceType() != null ? operation.getServiceType().getName() : "-")
		.append("\"")
		.append(SEPARATOR)
		.append("\"")
		.append(operation.getService() != null ? operation.getService().getName() : "-")
		.append("\"")
		.append(SEPARATOR)
		.append("\"")
		.append(operation.getCommission() != null ? operation.getCommission().getName() : "-")
		.append("\"")
		.append(SEPARATOR)
		.append(operation.getDate() != null ? DATE_FORMAT.format(operation.getDate()) : "-")
		.append(SEPARATOR)
		.append(formatTitlesExcludingName(operation.getTitles(), operation.getForm(), operation.getViews()))
		.append(SEPARATOR)
		.append(formatKeeper(operation.getKeeper()))
		.append(SEPARATOR)
		.append(formatKeeper(operation.getChange()))
		.append(SEPARATOR)
		.append(formatSumResult(operation.getSumResult()))
		.append(SEPARATOR)
		.append("\"")
		.append(operation.getPinCode() != null ? operation.getPinCode() : "-")
		.append("\"")
		.append(SEPARATOR)
		.append("\"")
		.append(operation.getPinCodeNominal() != null ? operation.getPinCodeNominal().toString() : "-")
		.append("\"")
		.append(SEPARATOR)
		.append(formatTableItems(operation.getTableItems()))
		.append(SEPARATOR)
		.append(operation.getPoint() != null ? operation.getPoint().getId() : "-")
		.append(SEPARATOR)
		.append(operation.getDealer() != null ? operation.getDealer().getName() : "-")
		.append(SEPARATOR)
		.append(operation.getPaymentSystem() != null ? operation.getPaymentSystem().getName() : "-")
		.append(SEPARATOR)
		.append(operation.getBank() != null ? operation.getBank().getName() : "-")
		.append(SEPARATOR)
		.append(String.valueOf(operation.isCopy()))
		.append(SEPARATOR)
		.append(operation.getLocale() != null ? operation.getLocale().toString() : "-")
		.append(SEPARATOR)
		.append(PackPayments.getPaymentToolName(operation.getPaymentTool()))
		.append(SEPARATOR)
		.append(formatCashlessData(operation.getCashlessData()))
		.append(SEPARATOR)
		.append(formatFlags(operation.getFlags()))
		.append(SEPARATOR)
		.append(String.valueOf(operation.isUnknownProcessResult()))
		.append(SEPARATOR)
		.append(operation.getLastProcess() != 0 ? DATE_FORMAT.format(operation.getLastProcess()) : "-")
		.append('\n')
		.toString();
		// Starts with SEPARATOR, so the first cell is empty and the three child column names fall
		// under the header's checkNumber, serviceType and service columns.
		result += new StringBuilder().append(SEPARATOR)
							.append(LocalizedMessages.get("Admin.unload.payments.csv.group.service", locale))
							.append(SEPARATOR)
							.append(LocalizedMessages.get("Admin.unload.payments.csv.group.sumOutcome", locale))
							.append(SEPARATOR)
							.append(LocalizedMessages.get("Admin.unload.payments.csv.group.sumCommission", locale))
							.append('\n')
							.toString();
		// Each child line also starts with an empty cell. Its name is the "name" entry of the
		// child's form map, which is the key the group row drops from its titles. A missing form,
		// name, sum or commission prints "-". getChildOperations must return a non-null
		// collection, since for-each dereferences it.
		for (ChildOperation co : operation.getChildOperations()) {
			result = new StringBuilder()
			.append(result)
			.append(SEPARATOR)
			.append("\"")
			.append(co.getForm() != null && co.getForm().get("name") != null ? co.getForm().get("name") : "-")
			.append("\"")
			.append(SEPARATOR)
			.append("\"")
			.append(co.getSumOutcome() != null ? co.getSumOutcome().toString() : "-")
			.append("\"")
			.append(SEPARATOR)
			.append("\"")
			.append(co.getCommission() != null ? co.getCommission().toString() : "-")
			.append("\"\n")
			.toString();
		}
		return result;
	}
	
	private static String buildGroupHeader(final Locale locale)
	{
		return new StringBuilder().append(SEPARATOR)
							.append(LocalizedMessages.get("Admin.unload.payments.csv.group.service", locale))
							.append(SEPARATOR)
							.append(LocalizedMessages.get("Admin.unload.payments.csv.group.sumOutcome", locale))
							.append(SEPARATOR)
							.append(LocalizedMessages.get("Admin.unload.payments.csv.group.sumCommission", locale))
							.append('\n')
							.toString();
	}
	
	/**
	 * Works like formatTitles but skips the "name" key in all three cells. If "name" is the only
	 * key, each cell ends up as an empty quoted string "".
	 */
	private static String formatTitlesExcludingName(final Map<String, String> titles, final Map<String, String> form, final Map<String, String> views)
	{
		// A null in any of the three maps turns all three cells into "-", so the row still has the
		// three cells the header expects.
		if (titles == null || form == null || views == null) return "-#-#-";
		String t = "\"";
		String f = "\"";
		String v = "\"";
		for (String key : titles.keySet()) {
			if ("name".equals(key)) continue;
			t += "\n" + (titles.get(key) != null ? titles.get(key) : "-");
			f += "\n" + (form.get(key) != null ? form.get(key) : "-");
			v += "\n" + (views.get(key) != null ? views.get(key) : "-");
		}
		t = t.replaceFirst("\\\n", "") + "\"";
		f = f.replaceFirst("\\\n", "") + "\"";
		v = v.replaceFirst("\\\n", "") + "\"";
		return t + SEPARATOR + f + SEPARATOR + v;
	}
	
	/**
	 * Builds the titles, form and views cells as one string with two '#' inside. Keys come only
	 * from titles, in that map's iteration order. form and views are looked up by the same key, so
	 * line n of each cell refers to the same field; a key missing from form or views shows "-" on
	 * that line.
	 */
	private static String formatTitles(final Map<String, String> titles, final Map<String, String> form, final Map<String, String> views)
	{
		if (titles == null || form == null || views == null) return "-#-#-";
		
		String t = "\"";
		String f = "\"";
		String v = "\"";
		
		// A key present in form or views but not in titles is never written.
		for (String key : titles.keySet()) {
			t += "\n" + (titles.get(key) != null ? titles.get(key) : "-");
			f += "\n" + (form.get(key) != null ? form.get(key) : "-");
			v += "\n" + (views.get(key) != null ? views.get(key) : "-");
		}
		// The regex is an escaped newline, so replaceFirst removes the newline put before the
		// first entry, and the closing quote is then added. Example: titles iterated as a→"Sum",
		// b→"Phone" gives "Sum", a newline and "Phone" inside one pair of quotes. An empty titles
		// map leaves only the opening quote, so the cell becomes "".
		t = t.replaceFirst("\\\n", "") + "\"";
		f = f.replaceFirst("\\\n", "") + "\"";
		v = v.replaceFirst("\\\n", "") + "\"";
		
		return t + SEPARATOR + f + SEPARATOR + v;
	}
	
	/**
	 * Serves both the keeper and the change columns. It quotes the sum's toString, or gives "-"
	 * when either the keeper or its sum is null.
	 */
	private static String formatKeeper(final Keeper keeper)
	{
		return keeper != null && keeper.getSum() != null ? new StringBuilder().append("\"").append(keeper.getSum().toString()).append("\"").toString() : "-";
	}
	
	/**
	 * Always yields four cells, in the header order out, outProv, commission, change. Each null
	 * part is an unquoted "-", and a null sumResult gives four dashes. The last cell has no
	 * trailing '#', because the caller appends SEPARATOR after the whole group of cells.
	 */
	private static String formatSumResult(final SumResult sumResult)
	{
		// Four placeholders joined by three '#', matching the four sumResult header columns.
		if (sumResult == null) return "-#-#-#-";
		String res = "";
		if (sumResult.getOut() != null) res += "\"" + sumResult.getOut().toString() + "\"#";
		else res += "-#";
		if (sumResult.getOutProv() != null) res += "\"" + sumResult.getOutProv().toString() + "\"#";
		else res += "-#";
		if (sumResult.getCommission() != null) res += "\"" + sumResult.getCommission().toString() + "\"#";
		else res += "-#";
		if (sumResult.getChange() != null) res += "\"" + sumResult.getChange().toString() + "\"";
		else res += "-";
		return res;
	}
	
	/**
	 * A null array gives "-", and an empty array gives an empty quoted cell. Each element must be
	 * non-null and becomes one line of its "title: value" pairs.
	 */
	private static String formatTableItems(final TableItem[] tableItems)
	{
		// A null array gives "-". A non-null array puts all items in one quoted cell, one item per
		// line.
		if (tableItems == null) return "-";
		String res = "\"";
		for (TableItem ti : tableItems) {
			// Trimming keeps surrounding spaces or newlines in a value from adding blank lines in
			// the cell. Each item is preceded by a newline, and the first of these is removed
			// after the loop.
			res += "\n" + ti.getValue().trim();
		}
		res = res.replaceFirst("\\\n", "") + "\"";
		return res;
	}
	
	/**
	 * Yields six cells matching the six cashlessData header columns in the same order. A null
	 * field becomes an unquoted "-", and a null cashlessData gives six dashes. As in
	 * formatSumResult, only the last cell has no trailing '#'.
	 */
	private static String formatCashlessData(final CashlessData cashlessData)
	{
		if (cashlessData == null) return "-#-#-#-#-#-";
		String res = "";
		if (cashlessData.getCardNumber() != null) res += "\"" + cashlessData.getCardNumber() + "\"#";
		else res += "-#";
		if (cashlessData.getClient() != null) res += "\"" + cashlessData.getClient() + "\"#";
		else res += "-#";
		if (cashlessData.getTerminal() != null) res += "\"" + cashlessData.getTerminal() + "\"#";
		else res += "-#";
		if (cashlessData.getSystemTransaction() != null) res += "\"" + cashlessData.getSystemTransaction() + "\"#";
		else res += "-#";
		if (cashlessData.getRetrRefNumber() != null) res += "\"" + cashlessData.getRetrRefNumber() + "\"#";
		else res += "-#";
		if (cashlessData.getAuthIdentResponse() != null) res += "\"" + cashlessData.getAuthIdentResponse() + "\"";
		else res += "-";
		return res;
	}
	
	/**
	 * Writes one name per set bit, each on its own line, inside a single quoted cell. Only bits
	 * 0x1, 0x2 and 0x10 through 0x200 are recognised; 0x4, 0x8 and bits above 0x200 add nothing.
	 * Example: 0x21 gives DOC_NOT_PRINTED and FISCAL_PAYMENT on two lines in quotes.
	 */
	private static String formatFlags(final int flags)
	{
		String res = "";
		if ((flags & 1) > 0) res += "\nDOC_NOT_PRINTED";
		if ((flags & 2) > 0) res += "\nDOC_COPY";
		if ((flags & 0x10) > 0) res += "\nONLINE_PAYMENT";
		if ((flags & 0x20) > 0) res += "\nFISCAL_PAYMENT";
		if ((flags & 0x40) > 0) res += "\nFRAUD_BLOCKING";
		if ((flags & 0x80) > 0) res += "\nSMS_AGREE";
		if ((flags & 0x100) > 0) res += "\nSAFE_SERVICE";
		if ((flags & 0x200) > 0) res += "\nSEND_SMS_CHECK";
		// Removes the newline before the first name. If no bit matched, the string is still empty
		// and the unquoted text "No flags set" is returned instead, as happens for 0 or 0x4.
		res = res.replaceFirst("\\\n", "");
		if (res.equals("")) return "No flags set";
		return new StringBuilder().append("\"").append(res).append("\"").toString();
	}
}
