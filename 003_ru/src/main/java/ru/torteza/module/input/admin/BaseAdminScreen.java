/*
 * Builds the administrator screen around an AdminPanel and turns its button presses into calls on
 * registered AdminActions listeners. The constructor attaches one shared AdminActionListener to
 * the buttons of every sub-panel. That listener identifies the pressed button by identity and
 * forwards the action to each listener in the set. setLocale should run before table content is
 * set, because it stores the locale and the collection column titles that setPayments and
 * setCollections read. A single click on a row of the collection table stores that collection in
 * selectedCollection and enables the print button, and the print action passes the stored
 * collection on. setCollections clears it again.
 */
package ru.torteza.module.input.admin;

import i18n.LocalizedMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.module.input.admin.panels.ActionsPanel;
import ru.torteza.module.input.admin.panels.CashCollectionPanel;
import ru.torteza.module.input.admin.panels.CoffeeServicePanel;
import ru.torteza.module.input.admin.panels.KkmPanel;
import ru.torteza.module.input.admin.panels.KkmReportPanel;
import ru.torteza.module.input.admin.panels.MoneyCollectionPanel;
import ru.torteza.module.input.admin.panels.OperationsPanel;
import ru.torteza.module.input.admin.panels.StatesPanel;

public class BaseAdminScreen implements AdminScreenContract {

	private AdminPanel adminPanel;
	private ActionsPanel mainPanel;
	private KkmReportPanel kkmPanel;
	private KkmPanel kkmOnlinePanel;
	private MoneyCollectionPanel collectionPanel;
	private OperationsPanel paymentsPanel;
	private StatesPanel statesPanel;
	private CashCollectionPanel cashPanel;
	private CoffeeServicePanel coffeePanel;
	/**
	 * Receivers of admin actions. As a HashSet, it drops duplicates and gives no fixed order in
	 * which the listeners are notified.
	 */
	private Set<AdminActions> listeners;
	private Locale locale;
	private MoneyCollectionTableModel collectionModel;
	private PaymentsCollectionModel paymentsModel;
	/**
	 * Column titles for the collection table. setLocale fills them and each setCollections call
	 * reuses them; they are null until setLocale runs.
	 */
	private String numberTitle;
	private String dateTitle;
	private String sumTitle;
	/**
	 * Collection picked by the last single click on a table row. The mouse listener writes it,
	 * setCollections clears it, and it is passed to printCollection when the print button is
	 * pressed.
	 */
	private MoneyCollection selectedCollection;

	public BaseAdminScreen() {
		listeners = new HashSet<AdminActions>();
		adminPanel = new AdminPanel();

		// One listener instance serves every button below. actionPerformed tells the buttons apart
		// by comparing the event source, so a new button must be registered here and also given a
		// branch there.
		ActionListener listener = new AdminActionListener();

		mainPanel = adminPanel.getMainPanel();
		mainPanel.getCashCollectionButton().addActionListener(listener);
		mainPanel.getCoinCollectionButton().addActionListener(listener);
		mainPanel.getCoinNominalCollectionButton().addActionListener(listener);
		mainPanel.getCheckBalanceButton().addActionListener(listener);
		mainPanel.getCloseSoftwareButton().addActionListener(listener);
		mainPanel.getMinimizeSoftwareButton().addActionListener(listener);
		mainPanel.getPoweroffTerminalButton().addActionListener(listener);
		mainPanel.getRebootTerminalButton().addActionListener(listener);
		mainPanel.getRestartSoftwareButton().addActionListener(listener);
		mainPanel.getStartConfigButton().addActionListener(listener);
		mainPanel.getTestNetworkButton().addActionListener(listener);
		mainPanel.getTestPrinterButton().addActionListener(listener);
		mainPanel.getCloseButton().addActionListener(listener);
		mainPanel.getUpdateTerminalButton().addActionListener(listener);
		mainPanel.getControlPanelButton().addActionListener(listener);
		mainPanel.getCalibrateButton().addActionListener(listener);
		mainPanel.getUpdateFromFlashButton().addActionListener(listener);
		mainPanel.getCoinHopperButton().addActionListener(listener);
		mainPanel.getFlowDownHopperButton().addActionListener(listener);
		mainPanel.getDispenserCollectionButton().addActionListener(listener);
		mainPanel.getStartGsmButton().addActionListener(listener);
		mainPanel.getStartCmSetupButton().addActionListener(listener);
		mainPanel.getZReportButton().addActionListener(listener);
		mainPanel.getUnloadPaymentsButton().addActionListener(listener);

		coffeePanel = adminPanel.getCoffeePanel();
		coffeePanel.getPrinterButton().addActionListener(listener);
		coffeePanel.getUpdateButton().addActionListener(listener);
		coffeePanel.getCoffeeButton().addActionListener(listener);
		coffeePanel.getCloseButton().addActionListener(listener);

		kkmPanel = adminPanel.getKkmPanel();
		kkmPanel.getXReportButton().addActionListener(listener);
		kkmPanel.getZReportButton().addActionListener(listener);
		kkmPanel.getZReportMemButton().addActionListener(listener);
		kkmPanel.getRangeReportButton().addActionListener(listener);
		kkmPanel.getCloseButton().addActionListener(listener);
		kkmPanel.getTestFiscalButton().addActionListener(listener);

		kkmOnlinePanel = adminPanel.getKkmOnlinePanel();
		kkmOnlinePanel.getXReportButton().addActionListener(listener);
		kkmOnlinePanel.getZReportButton().addActionListener(listener);
		kkmOnlinePanel.getZReportCopyButton().addActionListener(listener);
		kkmOnlinePanel.getCloseButton().addActionListener(listener);
		kkmOnlinePanel.getTestFiscalButton().addActionListener(listener);

		collectionPanel = adminPanel.getCollectionPanel();
		collectionPanel.getReloadButton().addActionListener(listener);
		collectionPanel.getPrintButton().addActionListener(listener);
		// The collection table gets a mouse listener rather than an action listener, because
		// selecting a row is what enables printing.
		collectionPanel.getTable().addMouseListener(
				new MoneyCollectionTableMouseListener(collectionPanel
						.getTable()));
		collectionPanel.getCloseButton().addActionListener(listener);

		paymentsPanel = adminPanel.getPaymentsPanel();
		paymentsPanel.getCloseButton().addActionListener(listener);

		statesPanel = adminPanel.getStatesPanel();
		statesPanel.getRefreshNetworkInfoButton().addActionListener(listener);
		statesPanel.getRefreshModemSignalButton().addActionListener(listener);
		statesPanel.getCloseButton().addActionListener(listener);

		cashPanel = adminPanel.getCashPanel();
		cashPanel.getCashButton().addActionListener(listener);
		cashPanel.getCoinButton().addActionListener(listener);
		cashPanel.getCloseButton().addActionListener(listener);
	}

	@Override
	public final void setLocale(Locale locale) {
		this.locale = locale;
		// The panel is initialized with the locale before the titles are read and the table is
		// rebuilt, so the new titles are in place when setCollections runs.
		adminPanel.init(locale);

		numberTitle = LocalizedMessages.get(
				"AdminPanel.collectionPanel.table.number", locale);
		dateTitle = LocalizedMessages.get(
				"AdminPanel.collectionPanel.table.date", locale);
		sumTitle = LocalizedMessages.get("AdminPanel.collectionPanel.table.sum",
				locale);
		// Rebuilds the collection table from a null array with the newly localized titles. This
		// also drops the stored selection and disables printing, so the collections have to be
		// supplied again through setCollections.
		this.setCollections((MoneyCollection[]) null);
	}

	@Override
	public final void addListener(AdminActions listener) {
		// Null is ignored. Adding a listener that is already in the set has no effect, so each
		// listener is notified once per action.
		if (listener != null)
			listeners.add(listener);
	}

	@Override
	public void afterShow() {

	}

	@Override
	public void afterHide() {

	}

	@Override
	public JPanel getPanel() {
		// getAdminPanel returns the same object; only that method exposes its concrete type.
		return adminPanel;
	}

	public final AdminPanel getAdminPanel() {
		return adminPanel;
	}

	@Override
	public final void setCollections(MoneyCollection[] moneyCollections) {
		// Each call builds a fresh model instead of updating the old one, using the titles stored
		// by setLocale.
		collectionModel = new MoneyCollectionTableModel(moneyCollections,
				numberTitle, dateTitle, sumTitle);
		collectionPanel.getTable().setModel(collectionModel);
		// Row indexes from the old model no longer apply. The stored selection is therefore
		// dropped, and printing stays disabled until a row is clicked again.
		collectionPanel.getPrintButton().setEnabled(false);
		selectedCollection = null;
	}

	/**
	 * Synchronized on the screen. The headers are looked up with the locale stored by setLocale,
	 * which is null before that call. Each call replaces the table's model with a new
	 * PaymentsCollectionModel rather than calling its updateRecords.
	 */
	public final synchronized void setPayments(CashOperation[] records) {
		String number = LocalizedMessages.get(
				"AdminPanel.paymentsPanel.table.number", locale);
		String type = LocalizedMessages.get(
				"AdminPanel.paymentsPanel.table.type", locale);
		String id = LocalizedMessages.get("AdminPanel.paymentsPanel.table.id",
				locale);
		String date = LocalizedMessages.get(
				"AdminPanel.paymentsPanel.table.date", locale);
		String sum = LocalizedMessages.get(
				"AdminPanel.paymentsPanel.table.sum", locale);

		PaymentsCollectionModel pcm = new PaymentsCollectionModel(records,
				number, type, id, date, sum);
		paymentsPanel.getOperationsTable().setModel(pcm);
	}

	final class AdminActionListener implements ActionListener {

		/**
		 * Alias for the enclosing screen. Through it the listener reaches the panels, the listener
		 * set and selectedCollection.
		 */
		private BaseAdminScreen screen = BaseAdminScreen.this;

		@Override
		public final void actionPerformed(ActionEvent e) {
			// Runs on every press, before dispatch, including presses whose source matches no
			// branch.
			UserAction.getInstance().update();

			// The branches test the source by identity, in order, and the first match wins. Each
			// matched branch calls one AdminActions method on every registered listener. The close
			// button of every panel leads to returnToMainMenu.
			if (e.getSource() == screen.mainPanel.getCloseButton()
					|| e.getSource() == screen.kkmPanel.getCloseButton()
					|| e.getSource() == screen.kkmOnlinePanel.getCloseButton()
					|| e.getSource() == screen.collectionPanel.getCloseButton()
					|| e.getSource() == screen.statesPanel.getCloseButton()
					|| e.getSource() == screen.cashPanel.getCloseButton()
					|| e.getSource() == screen.coffeePanel.getCloseButton()
					|| e.getSource() == screen.paymentsPanel.getCloseButton()) {
				for (AdminActions listener : screen.listeners)
					listener.returnToMainMenu();
			} else if (e.getSource() == screen.kkmPanel.getXReportButton()
					|| e.getSource() == screen.kkmOnlinePanel
							.getXReportButton()) {
				// The X report, the Z report and the fiscal status test further down each share
				// one callback between the two KKM panels.
				for (AdminActions listener : screen.listeners)
					listener.printXReport();
			} else if (e.getSource() == screen.kkmPanel.getZReportButton()
					|| e.getSource() == screen.kkmOnlinePanel
							.getZReportButton()) {
				for (AdminActions listener : screen.listeners)
					listener.printZReport();
			} else if (e.getSource() == screen.kkmPanel.getZReportMemButton()) {
				for (AdminActions listener : screen.listeners)
					listener.printZReportMemory();
			} else if (e.getSource() == screen.kkmOnlinePanel
					.getZReportCopyButton()) {
				// The spinner is read at press time, so each listener receives the count shown
				// then; for example, 3 if the spinner shows 3.
				for (AdminActions listener : screen.listeners)
					listener
							.printReceiptCopies(screen.kkmOnlinePanel.getSpinnerValue());
			} else if (e.getSource() == screen.mainPanel.getUnloadPaymentsButton()) {
				for (AdminActions listener : screen.listeners)
					listener.unloadPayments();
			} else if (e.getSource() == screen.mainPanel.getCashCollectionButton()
					|| e.getSource() == screen.cashPanel.getCashButton()) {
				// The cash and coin buttons on the main panel and on the cash panel trigger the
				// same callbacks.
				for (AdminActions listener : screen.listeners)
					listener.runCashCollectionScript();
			} else if (e.getSource() == screen.mainPanel.getCoinCollectionButton()
					|| e.getSource() == screen.cashPanel.getCoinButton()) {
				for (AdminActions listener : screen.listeners)
					listener.dispenseCoins();
			} else if (e.getSource() == screen.mainPanel.getCoinNominalCollectionButton()) {
				for (AdminActions listener : screen.listeners)
					listener.showNominalSelector();
			} else if (e.getSource() == screen.mainPanel.getFlowDownHopperButton()) {
				for (AdminActions listener : screen.listeners)
					listener.finishCoinCollection();
			} else if (e.getSource() == screen.mainPanel.getDispenserCollectionButton()) {
				for (AdminActions listener : screen.listeners)
					listener.dispenseFromHopper();
			} else if (e.getSource() == screen.mainPanel.getStartGsmButton()) {
				for (AdminActions listener : screen.listeners)
					listener.measureGsmSignal();
			} else if (e.getSource() == screen.mainPanel.getCloseSoftwareButton()) {
				for (AdminActions listener : screen.listeners)
					listener.stopApplication();
			} else if (e.getSource() == screen.mainPanel.getCheckBalanceButton()) {
				for (AdminActions listener : screen.listeners)
					listener.checkBalance();
			} else if (e.getSource() == screen.mainPanel.getMinimizeSoftwareButton()) {
				for (AdminActions listener : screen.listeners)
					listener.minimizeApplication();
			} else if (e.getSource() == screen.mainPanel.getPoweroffTerminalButton()) {
				for (AdminActions listener : screen.listeners)
					listener.powerOffTerminal();
			} else if (e.getSource() == screen.mainPanel.getRebootTerminalButton()) {
				for (AdminActions listener : screen.listeners)
					listener.rebootTerminal();
			} else if (e.getSource() == screen.mainPanel.getRestartSoftwareButton()) {
				for (AdminActions listener : screen.listeners)
					listener.closeApplication();
			} else if (e.getSource() == screen.mainPanel.getStartConfigButton()) {
				for (AdminActions listener : screen.listeners)
					listener.runConfigurator();
			} else if (e.getSource() == screen.mainPanel.getStartCmSetupButton()) {
				for (AdminActions listener : screen.listeners)
					listener.switchMenuUser();
			} else if (e.getSource() == screen.mainPanel.getTestNetworkButton()) {
				for (AdminActions listener : screen.listeners)
					listener.testNetwork();
			} else if (e.getSource() == screen.mainPanel.getTestPrinterButton()) {
				for (AdminActions listener : screen.listeners)
					listener.testPrinter();
			} else if (e.getSource() == screen.mainPanel.getUpdateTerminalButton()) {
				for (AdminActions listener : screen.listeners)
					listener.checkNetworkUpdate();
			} else if (e.getSource() == screen.mainPanel.getControlPanelButton()) {
				for (AdminActions listener : screen.listeners)
					listener.openSystemSettings();
			} else if (e.getSource() == screen.mainPanel.getCalibrateButton()) {
				for (AdminActions listener : screen.listeners)
					listener.calibrate();
			} else if (e.getSource() == screen.mainPanel.getZReportButton()) {
				for (AdminActions listener : screen.listeners)
					listener.printServiceZReports();
			} else if (e.getSource() == screen.collectionPanel.getReloadButton()) {
				for (AdminActions listener : screen.listeners)
					listener.requestCollections();
			} else if (e.getSource() == screen.collectionPanel.getPrintButton()) {
				// selectedCollection is set only by a click on a table row, and that click is also
				// what enables this button. The same reference goes to every listener.
				for (AdminActions listener : screen.listeners)
					listener.printCollection(screen.selectedCollection);
			} else if (e.getSource() == screen.statesPanel.getRefreshNetworkInfoButton()) {
				for (AdminActions listener : screen.listeners)
					listener.refreshNetworkInfo2();
			} else if (e.getSource() == screen.statesPanel.getRefreshModemSignalButton()) {
				for (AdminActions listener : screen.listeners)
					listener.requestModemSignal();
			} else if (e.getSource() == screen.kkmPanel.getRangeReportButton()) {
				// Both dates and the detail checkbox are read when the button is pressed, not when
				// they change.
				for (AdminActions listener : screen.listeners)
					listener.showPeriodReport(screen.kkmPanel.getBeginPicker().getDate(),
							screen.kkmPanel.getEndPicker().getDate(),
							screen.kkmPanel.getDetailCheckBox().isSelected());
			} else if (e.getSource() == screen.mainPanel.getUpdateFromFlashButton()) {
				for (AdminActions listener : screen.listeners)
					listener.checkLocalUpdate();
			} else if (e.getSource() == screen.mainPanel.getCoinHopperButton()) {
				for (AdminActions listener : screen.listeners)
					listener.openCoinHopperProvider();
			} else if (e.getSource() == screen.kkmPanel.getTestFiscalButton()
					|| e.getSource() == screen.kkmOnlinePanel
							.getTestFiscalButton()) {
				for (AdminActions listener : screen.listeners)
					listener.checkFiscalStatus();
			} else if (e.getSource() == screen.coffeePanel.getPrinterButton()) {
				for (AdminActions listener : screen.listeners)
					listener.openCoffeeSettings();
			} else if (e.getSource() == screen.coffeePanel.getUpdateButton()) {
				for (AdminActions listener : screen.listeners)
					listener.openCoffeeMachine();
			} else if (e.getSource() == screen.coffeePanel.getCoffeeButton()) {
				for (AdminActions listener : screen.listeners)
					listener.openCoffeeStatus();
			}
		}
	}

	/**
	 * Слушатель действий на таблице с чеками об инкассации
	 */
	private class MoneyCollectionTableMouseListener extends MouseAdapter {

		private JTable table;

		public MoneyCollectionTableMouseListener(JTable table) {
			this.table = table;
		}

		@Override
		public void mouseClicked(MouseEvent event) {
			// Only single clicks change the selection. The second event of a double click has a
			// count of 2 and is ignored.
			if (event.getClickCount() == 1) {
				// rowAtPoint returns -1 when the click falls outside every row, for example on
				// empty space below the last row.
				int row = table.rowAtPoint(event.getPoint());
				if (row >= 0) {
					ListSelectionModel selectionModel = table
							.getSelectionModel();
					selectionModel.setSelectionInterval(row, row);
					MoneyCollectionTableModel tableModel = (MoneyCollectionTableModel) table
							.getModel();

					// The clicked row index is used directly as an index into the model's
					// collections array. For example, a click on the third row gives row 2 and
					// picks getCollections()[2].
					selectedCollection = tableModel.getCollections()[row];
					collectionPanel.getPrintButton().setEnabled(true);
				} else {
					// A click outside the rows drops the stored collection and disables printing,
					// but the table's visible selection stays as it was.
					selectedCollection = null;
					collectionPanel.getPrintButton().setEnabled(false);
				}
			}
		}

	}
}
