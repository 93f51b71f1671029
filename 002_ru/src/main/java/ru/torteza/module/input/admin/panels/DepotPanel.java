/*
 * Builds and manages a Swing admin panel for querying rents over a date range: two date pickers,
 * two option checkboxes, invoice and sales tables for a generated rent, a latest-rents table and
 * several action buttons. The constructor only creates and places components on a TableLayout
 * grid, leaving every text empty. init must run next: it fills the texts for a locale and resets
 * the panel to a disabled, empty state. setLatestDate then enables the range controls, and
 * setRentInfo fills the two tables and keeps the rent. Listeners are attached by outside code
 * through the getters.
 */
package ru.torteza.module.input.admin.panels;

import i18n.LocalizedMessages;

import info.clearthought.layout.TableLayout;

import java.awt.Font;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.jdesktop.swingx.JXDatePicker;

import ru.torteza.module.input.depot.EmptyTableModel;
import ru.torteza.module.input.depot.Rent;
import ru.torteza.module.input.depot.RentInvoiceTableModel;
import ru.torteza.module.input.depot.RentSalesTableModel;

public class DepotPanel {
    private final JPanel panel = new JPanel();

    private Locale locale;

    /**
     * Holds the last non-null Rent given to setRentInfo. It is cleared by init and by
     * setRentInfo(null), and can be read through the getter or directly, since it is public.
     */
    public Rent generatedRentByRange;

    private final LabeledClickButton serverRequest;
    private final LabeledClickButton rentRequestByRange;
    private final LabeledClickButton printRentInvoice;
    private final LabeledClickButton printRentSales;
    private final LabeledClickButton printRentSalesCopy;
    private final LabeledClickButton saveGeneratedRent;

    private final JLabel beginLabel;
    private final JXDatePicker beginDatePicker;
    private final JLabel endLabel;
    private final JXDatePicker endDatePicker;
    private final JCheckBox rentPaymentType;

    private final JCheckBox rentLaterPayment;
    private final JLabel rentInvoiceLabel;
    private final JTable rentInvoiceTable;
    private final JLabel rentSalesLabel;
    private final JTable rentSalesTable;

    private final JLabel latestRentsLabel;
    private final JTable latestRentsTable;


    public DepotPanel() {

        // The grid has 12 columns and 16 rows of fixed pixel sizes, except column 7 and row 12,
        // which are FILL and take the leftover space. Constraint strings are zero-based "col,row"
        // for one cell or "col1,row1,col2,row2" for a span, so "1,4,10,4" covers columns 1 to 10
        // of row 4.
        panel.setLayout(
                new info.clearthought.layout.TableLayout(
                        new double[]{
                                10,
                                230,
                                10,
                                230,
                                10,
                                64,
                                10,
                                TableLayout.FILL,
                                230,
                                10,
                                230,
                                10},
                        new double[]{
                                10,
                                20,
                                54,
                                15,
                                30,
                                9,
                                30,
                                20,
                                20,
                                215,
                                10,
                                20,
                                TableLayout.FILL,
                                20,
                                54,
                                10}));


        // Labels and checkboxes get no text here; init sets all of them from the locale.
        beginLabel = new JLabel();
        beginLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        panel.add(beginLabel, "1,1");

        beginDatePicker = new org.jdesktop.swingx.JXDatePicker();
        beginDatePicker.setFont(new Font("Tahoma", Font.BOLD, 20));
        beginDatePicker.getMonthView().setFont(new Font("Tahoma", Font.BOLD, 20));
        panel.add(beginDatePicker, "1,2");


        endLabel = new JLabel();
        endLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        panel.add(endLabel, "3,1");

        endDatePicker = new org.jdesktop.swingx.JXDatePicker();
        endDatePicker.setFont(new Font("Tahoma", Font.BOLD, 25));
        endDatePicker.getMonthView().setFont(new Font("Tahoma", Font.BOLD, 25));
        panel.add(endDatePicker, "3,2");

        // The search button sits in the narrow 64-pixel column 5, to the right of the end date
        // picker.
        rentRequestByRange = ButtonFactory.createSmallButton("/icon/x48/search-zoom.png");
        panel.add(rentRequestByRange, "5,2");

        rentPaymentType = new JCheckBox();
        rentPaymentType.setFocusPainted(false);
        rentPaymentType.setFocusable(false);
        rentPaymentType.setBorderPaintedFlat(false);
        rentPaymentType.setBorderPainted(false);
        rentPaymentType.setFont(new Font("Tahoma", Font.PLAIN, 20));
        // Spans columns 1 to 10 of row 4; the second checkbox spans the same columns in row 6.
        panel.add(rentPaymentType, "1,4,10,4");

        rentLaterPayment = new JCheckBox();
        rentLaterPayment.setFocusPainted(false);
        rentLaterPayment.setFocusable(false);
        rentLaterPayment.setBorderPaintedFlat(false);
        rentLaterPayment.setBorderPainted(false);
        rentLaterPayment.setFont(new Font("Tahoma", Font.PLAIN, 20));
        panel.add(rentLaterPayment, "1,6,10,6");


        // Placed in the top-right column 10, on the same row as the date pickers.
        serverRequest = ButtonFactory.createStdButton("/icon/x48/reload.png");
        panel.add(serverRequest, "10,2");

        rentInvoiceLabel = new JLabel();
        rentInvoiceLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        panel.add(rentInvoiceLabel, "1,8,3,8");

        JScrollPane rentInvoiceScrollPane = new JScrollPane();
        rentInvoiceTable = new JTable();
        rentInvoiceTable.setFont(new Font("Tahoma", Font.PLAIN, 18));
        rentInvoiceTable.setRowHeight(25);
        rentInvoiceTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        rentInvoiceTable.getTableHeader().setReorderingAllowed(false);
        rentInvoiceTable.getTableHeader().setFont(new java.awt.Font("Tahoma", 0, 18));
        rentInvoiceScrollPane.setViewportView(rentInvoiceTable);
        // The invoice table fills row 9, which has a fixed height of 215 pixels. The sales table
        // below sits in the FILL row 12 and grows with the window.
        panel.add(rentInvoiceScrollPane, "1,9,3,9");

        rentSalesLabel = new JLabel();
        rentSalesLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        panel.add(rentSalesLabel, "1,11,3,11");

        JScrollPane rentSalesScrollPane = new JScrollPane();
        rentSalesTable = new JTable();
        rentSalesTable.setFont(new Font("Tahoma", Font.PLAIN, 18));
        rentSalesTable.setRowHeight(25);
        rentSalesTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        rentSalesTable.getTableHeader().setReorderingAllowed(false);
        rentSalesTable.getTableHeader().setFont(new java.awt.Font("Tahoma", 0, 18));
        rentSalesScrollPane.setViewportView(rentSalesTable);
        panel.add(rentSalesScrollPane, "1,12,3,12");

        // This button and printRentInvoice are both put in cell "1,14". init hides the print
        // button, so after init only this button shows in that cell.
        saveGeneratedRent = ButtonFactory.createStdButton("/icon/x48/test-purchase.png");
        panel.add(saveGeneratedRent, "1,14");

        printRentInvoice = ButtonFactory.createStdButton("/icon/x48/printer1.png");
        panel.add(printRentInvoice, "1,14");

        printRentSales = ButtonFactory.createStdButton("/icon/x48/printer1.png");
        panel.add(printRentSales, "3,14");

        latestRentsLabel = new JLabel();
        latestRentsLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        panel.add(latestRentsLabel, "5,8,10,8");


        // Spans columns 5 to 10 and rows 9 to 12, so it also grows with the FILL row. Its vertical
        // scrollbar is always shown.
        JScrollPane latestRentsScrollPane = new JScrollPane();
        latestRentsScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        latestRentsTable = new JTable();
        latestRentsTable.setFont(new Font("Tahoma", Font.PLAIN, 15));
        latestRentsTable.setRowHeight(40);
        latestRentsTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // Column resizing is turned off for this table only; the two rent tables keep resizable
        // columns.
        latestRentsTable.getTableHeader().setResizingAllowed(false);
        latestRentsTable.getTableHeader().setReorderingAllowed(false);
        latestRentsTable.getTableHeader().setFont(new java.awt.Font("Tahoma", 0, 15));
        latestRentsScrollPane.setViewportView(latestRentsTable);
        panel.add(latestRentsScrollPane, "5,9,10,12");

        printRentSalesCopy = ButtonFactory.createStdButton("/icon/x48/printer1.png");
        panel.add(printRentSalesCopy, "10,14");


    }

    /**
     * Stores the locale for the later setRentInfo calls and fills every text. It also resets the
     * range controls, the two rent tables, the save button and the generated rent. serverRequest,
     * the latest-rents table and printRentSalesCopy keep their current state.
     */
    public void init(Locale locale) {
        this.locale = locale;
        beginLabel.setText(LocalizedMessages.get("AdminPanel.depotPanel.beginLabel.text", locale));
        endLabel.setText(LocalizedMessages.get("AdminPanel.depotPanel.endLabel.text", locale));
        rentPaymentType.setText(LocalizedMessages.get("AdminPanel.depotPanel.rentPaymentType.text", locale));
        rentLaterPayment.setText(LocalizedMessages.get("AdminPanel.depotPanel.rentLaterPayment.text", locale));
        rentInvoiceLabel.setText(LocalizedMessages.get("AdminPanel.depotPanel.rentInvoiceLabel.text", locale));
        rentSalesLabel.setText(LocalizedMessages.get("AdminPanel.depotPanel.rentSalesLabel.text", locale));
        latestRentsLabel.setText(LocalizedMessages.get("AdminPanel.depotPanel.latestRentsLabel.text", locale));

        serverRequest.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.depotPanel.button.serverRequest.text", locale));

        saveGeneratedRent.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.depotPanel.button.saveGeneratedRent.text", locale));
        printRentInvoice.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.depotPanel.button.printRentInvoice.text", locale));
        printRentSales.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.depotPanel.button.printRentSales.text", locale));
        printRentSalesCopy.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.depotPanel.button.printRentSalesCopy.text", locale));

        // The pickers are cleared and disabled until setLatestDate supplies a start date.
        beginDatePicker.setEnabled(false);
        beginDatePicker.setDate(null);
        endDatePicker.setEnabled(false);
        endDatePicker.setDate(null);

        rentPaymentType.setEnabled(false);
        rentPaymentType.setSelected(false);
        rentLaterPayment.setEnabled(false);
        rentLaterPayment.setSelected(false);
        rentRequestByRange.setEnabled(false);

        rentInvoiceTable.setModel(new EmptyTableModel());
        rentSalesTable.setModel(new EmptyTableModel());

        saveGeneratedRent.setEnabled(false);
        // Only these two print buttons are hidden; printRentSalesCopy stays visible.
        printRentInvoice.setVisible(false);
        printRentSales.setVisible(false);

        generatedRentByRange = null;
    }

    /**
     * A null date changes nothing, so the controls keep whatever state init or an earlier call
     * left. A non-null date sets the range from that day to five days later.
     */
    public void setLatestDate(Date latestDate) {
        if (latestDate != null) {

            Calendar cal = Calendar.getInstance();
            cal.setTime(latestDate);

            // Calendar.getTime returns a new Date each time, so the two pickers never share a Date
            // object, and the caller's latestDate is not changed by the add.
            beginDatePicker.setEnabled(true);
            beginDatePicker.setDate(cal.getTime());

            // default range end is five days after the start
            cal.add(Calendar.DATE, 5);
            // Calendar.add rolls over month ends, so a start on day 28 of a 30-day month gives an
            // end on day 3 of the next month.
            endDatePicker.setEnabled(true);
            endDatePicker.setDate(cal.getTime());

            rentRequestByRange.setEnabled(true);
            rentPaymentType.setEnabled(true);
            // Only the payment-type checkbox becomes usable here; the later-payment checkbox stays
            // disabled.
            rentLaterPayment.setEnabled(false);

        }
    }

    /**
     * Column headers are looked up on every call with the locale stored by init, which is still
     * null if init has not run. A non-null rent replaces both table models: the invoice table gets
     * 2 columns and the sales table 4.
     */
    public void setRentInfo(Rent rent) {
        String name = LocalizedMessages.get("AdminPanel.depotPanel.table.name", locale);
        String description = LocalizedMessages.get("AdminPanel.depotPanel.table.description", locale);
        String qty = LocalizedMessages.get("AdminPanel.depotPanel.table.qty", locale);
        String commission = LocalizedMessages.get("AdminPanel.depotPanel.table.commission", locale);
        String sum = LocalizedMessages.get("AdminPanel.depotPanel.table.sum", locale);

        if (rent != null) {
            RentInvoiceTableModel ritm = new RentInvoiceTableModel(rent, new String[]{name, description}, locale);
            RentSalesTableModel rstm = new RentSalesTableModel(rent.getSales(), new String[]{name, qty, commission, sum});
            rentInvoiceTable.setModel(ritm);
            rentSalesTable.setModel(rstm);

            // The save button is enabled only here, once a rent exists; init disables it again.
            saveGeneratedRent.setEnabled(true);
            generatedRentByRange = rent;
        } else {
            generatedRentByRange = null;
        }
    }

    public LabeledClickButton getServerRequest() {
        return serverRequest;
    }

    public JXDatePicker getBeginDatePicker() {
        return beginDatePicker;
    }

    public JXDatePicker getEndDatePicker() {
        return endDatePicker;
    }

    public JCheckBox getRentPaymentType() {
        return rentPaymentType;
    }

    public JCheckBox getRentLaterPayment() {
        return rentLaterPayment;
    }

    public LabeledClickButton getRentRequestByRange() {
        return rentRequestByRange;
    }

    public Rent getGeneratedRentByRange() {
        return generatedRentByRange;
    }

    public LabeledClickButton getSaveGeneratedRent() {
        return saveGeneratedRent;
    }

    public LabeledClickButton getPrintRentInvoice() {
        return printRentInvoice;
    }

    public LabeledClickButton getPrintRentSales() {
        return printRentSales;
    }

    public LabeledClickButton getPrintRentSalesCopy() {
        return printRentSalesCopy;
    }

    public JTable getLatestRentsTable() {
        return latestRentsTable;
    }

    public JPanel getPanel() {
        return panel;
    }
}
