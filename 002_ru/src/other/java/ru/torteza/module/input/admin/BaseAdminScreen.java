/*
 * Builds the terminal's admin screen on top of an AdminPanel and turns its button clicks and table
 * clicks into callbacks on registered AdminListener objects. The constructor wires one shared
 * action listener to the buttons of the main, coffee machine, cash dispenser, KkmPanel,
 * KkmOnlinePanel, collection, depot, payments, states and cash sub-panels. It also attaches mouse
 * listeners to the money collection and latest rents tables. init must run before the table
 * setters, because it stores the locale and the collection column headers that those setters read.
 * Data comes in through setMoneyCollections, setLatestRentsTable and setPaymentsCollection, which
 * replace or update table models. Clicks go out by comparing the event source with each panel's
 * button and notifying every listener.
 */
package ru.torteza.module.input.admin;

import i18n.LocalizedMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.module.input.admin.panels.CashDispenserPanel;
import ru.torteza.module.input.admin.panels.CashPanel;
import ru.torteza.module.input.admin.panels.CoffeMachinePanel;
import ru.torteza.module.input.admin.panels.CollectionPanel;
import ru.torteza.module.input.admin.panels.DepotPanel;
import ru.torteza.module.input.admin.panels.KkmOnlinePanel;
import ru.torteza.module.input.admin.panels.KkmPanel;
import ru.torteza.module.input.admin.panels.MainPanel;
import ru.torteza.module.input.admin.panels.PaymentsPanel;
import ru.torteza.module.input.admin.panels.StatesPanel;
import ru.torteza.module.input.depot.LatestRentsTableModel;
import ru.torteza.module.input.depot.Rent;
import ru.torteza.storage.cash.Box;

/**
 * The component handed out by getPanel is the AdminPanel created with each instance, and every
 * sub-panel field below is a reference taken from it in the constructor.
 */
public class BaseAdminScreen implements AdminScreen {
        
    /**
     * Created eagerly so that the constructor can fetch its sub-panels before init is called; init
     * only localizes it.
     */
    private AdminPanel panel = new AdminPanel();
    /**
     * A HashSet, so a listener added twice is kept once (by equals) and the order in which
     * listeners are notified is not defined; addListener filters out null.
     */
    private Set<AdminListener> listeners = new HashSet<>();
    /**
     * Replaced on every setMoneyCollections call; the mouse listener reads the table's current
     * model rather than this field.
     */
    private MoneyCollectionModel collectionModel;
    /**
     * The collection picked by a single click in the collection table. It is null after a click
     * outside any row or after the table data is replaced, and it is what onPrintMoneyCollections
     * receives.
     */
    private MoneyCollection selectedMoneyCollection;    
    /**
     * Rebuilt by each setLatestRentsTable call and installed on the depot panel's latest rents
     * table.
     */
    private LatestRentsTableModel latestRentsTableModel;
    
    /**
     * Public and mutable. LatestRentTableMouseListener sets it on a single click, and
     * setLatestRentsTable or a click off the rows resets it to null. It is the rent sent with the
     * "full" print request.
     */
    public Rent selectedLatestRent;
          
    /**
     * Sub-panel references are cached so the action listener can match event sources by identity
     * without going back through the AdminPanel.
     */
    private MainPanel mainPanel;
    private KkmPanel kkmPanel;
    private KkmOnlinePanel kkmOnlinePanel;
    private CollectionPanel collectionPanel;
    private DepotPanel depotPanel;
    private PaymentsPanel paymentsPanel;
    private StatesPanel statesPanel;
    private CashPanel cashPanel;
    private CoffeMachinePanel coffeMachinePanel;
    private CashDispenserPanel cashDispenserPanel;
    /**
     * Stored by init and used to look up column headers when the latest rents and payments tables
     * are built.
     */
    private Locale locale;
    /**
     * Localized headers for the money collection table, filled in by init. They are null until
     * then, so a setMoneyCollections call made before init builds a model with null headers.
     */
    private String number,date,sum;
    /**
     * Checked by setPaymentsCollection to choose between building a new table model and updating
     * an existing one.
     */
    private PaymentsCollectionModel paymentsModel;
            
    /**
     * Registers the single LocalActionListener on every button that should produce a callback and
     * adds the two table mouse listeners. Nothing here is localized; labels and headers are set
     * only once init runs.
     */
    public BaseAdminScreen() {
        // One instance serves all buttons and tells them apart by comparing event.getSource() with
        // each getter's result, so the getters must keep returning the same component objects.
        ActionListener actionListener = new LocalActionListener();
        mainPanel = panel.getMainPanel();
        mainPanel.getCashMoneyCollection().addActionListener(actionListener);
        mainPanel.getCoinMoneyCollection().addActionListener(actionListener);        
        mainPanel.getCoinMoneyCollectionNominal().addActionListener(actionListener);
        mainPanel.getCheckBalance().addActionListener(actionListener);
        mainPanel.getCloseSoftware().addActionListener(actionListener);
        mainPanel.getMinimizeSoftware().addActionListener(actionListener);
        mainPanel.getPoweroffTerminal().addActionListener(actionListener);
        mainPanel.getRebootTerminal().addActionListener(actionListener);
        mainPanel.getRestartSoftware().addActionListener(actionListener);
        mainPanel.getStartConfig().addActionListener(actionListener);
        mainPanel.getTestNetwork().addActionListener(actionListener);
        mainPanel.getTestPrinter().addActionListener(actionListener);                
        mainPanel.getCloseServiceMenu().addActionListener(actionListener);
        mainPanel.getUpdateButton().addActionListener(actionListener);
        mainPanel.getLocalUpdateButton().addActionListener(actionListener);
        mainPanel.getCalibrateButton().addActionListener(actionListener);
        mainPanel.getControlPanelButton().addActionListener(actionListener);
        mainPanel.getCoinHopperButton().addActionListener(actionListener);
        mainPanel.getFlowDownHopperButton().addActionListener(actionListener);
        mainPanel.getDispenserCollectionButton().addActionListener(actionListener);
        mainPanel.getStartCMSetupButton().addActionListener(actionListener);
        mainPanel.getStartGSM().addActionListener(actionListener);
        mainPanel.getUnloadPaymentsButton().addActionListener(actionListener);
        mainPanel.getzReportService().addActionListener(actionListener);
        
        // The coffee machine, cash dispenser, KkmPanel, KkmOnlinePanel, states and cash sub-panels
        // each register their own close button, and LocalActionListener maps all of them to the
        // same exit callback.
        coffeMachinePanel = panel.getCoffeePanel();
        coffeMachinePanel.getPrintCoffeeFullness().addActionListener(actionListener);
        coffeMachinePanel.getUpdateCoffeeFullness().addActionListener(actionListener);
        coffeMachinePanel.getMakeCoffeeDrink().addActionListener(actionListener);
        coffeMachinePanel.getCloseServiceMenu().addActionListener(actionListener);
        
        cashDispenserPanel = panel.getCashDispenserPanel();
        cashDispenserPanel.getCashDispenserStatus().addActionListener(actionListener);
        cashDispenserPanel.getCashDispenserCollection().addActionListener(actionListener);
        cashDispenserPanel.getCashDispenserPopup().addActionListener(actionListener);
        cashDispenserPanel.getCloseServiceMenu().addActionListener(actionListener);
        
        // KkmPanel and KkmOnlinePanel register report and test buttons that the dispatcher partly
        // merges, so the same callback fires whichever of the two panels the click came from.
        kkmPanel = panel.getKkmPanel();
        kkmPanel.getxReport().addActionListener(actionListener);               
        kkmPanel.getzReport().addActionListener(actionListener);        
        kkmPanel.getzReportMem().addActionListener(actionListener);
        kkmPanel.getReportByRangeButton().addActionListener(actionListener);
        kkmPanel.getCloseServiceMenu().addActionListener(actionListener);
        kkmPanel.getTestFiscalServer().addActionListener(actionListener);
        
        kkmOnlinePanel = panel.getKkmOnlinePanel();
        kkmOnlinePanel.getxReport().addActionListener(actionListener);               
        kkmOnlinePanel.getzReport().addActionListener(actionListener);        
        kkmOnlinePanel.getzReportCopy().addActionListener(actionListener);
        kkmOnlinePanel.getCloseServiceMenu().addActionListener(actionListener);
        kkmOnlinePanel.getTestFiscalServer().addActionListener(actionListener);
                
        collectionPanel = panel.getCollectionPanel();
        collectionPanel.getRequestMoneyCollections().addActionListener(actionListener);        
        collectionPanel.getPrintMoneyCollection().addActionListener(actionListener);        
        // The collection table gets a mouse listener rather than an action listener, because a row
        // click only updates the selection state here; the print button it enables is what
        // triggers a callback.
        collectionPanel.getMoneyCollectionTable().addMouseListener(new MoneyCollectionTableMouseListener(collectionPanel.getMoneyCollectionTable()));
        collectionPanel.getCloseServiceMenu().addActionListener(actionListener);
        
        depotPanel = panel.getDepotPanel();
        depotPanel.getServerRequest().addActionListener(actionListener);   
        depotPanel.getRentRequestByRange().addActionListener(actionListener);
        
        // Same pattern for the depot table: a row click stores selectedLatestRent and enables the
        // print-copy button.
        depotPanel.getLatestRentsTable().addMouseListener(new LatestRentTableMouseListener(depotPanel.getLatestRentsTable()));
        depotPanel.getPrintRentSalesCopy().addActionListener(actionListener);
       
        depotPanel.getPrintRentInvoice().addActionListener(actionListener);
        depotPanel.getPrintRentSales().addActionListener(actionListener);
        depotPanel.getSaveGeneratedRent().addActionListener(actionListener);
                
        // Only the payments panel's close button is wired; its operations table is filled through
        // setPaymentsCollection.
        paymentsPanel = panel.getPaymentsPanel();        
        paymentsPanel.getCloseServiceMenu().addActionListener(actionListener);
        
        statesPanel = panel.getStatesPanel();        
        statesPanel.getRefreshNetworkInfoButton().addActionListener(actionListener); 
        statesPanel.getRefreshModemSignalButton().addActionListener(actionListener);
        statesPanel.getCloseServiceMenu().addActionListener(actionListener);
        
        cashPanel = panel.getCashPanel();
        cashPanel.getCashMoneyCollection().addActionListener(actionListener);        
        cashPanel.getCoinMoneyCollection().addActionListener(actionListener);        
        cashPanel.getCloseServiceMenu().addActionListener(actionListener);
    }

    /**
     * Stores the locale, localizes the panel, reads the three collection table headers and then
     * resets both tables. The header reads must come before setMoneyCollections, which passes them
     * into the new model.
     */
    @Override
    public void init(Locale locale) {
        this.locale = locale;
        panel.init(locale);
        number = LocalizedMessages.get("AdminPanel.collectionPanel.table.number", locale);
        date = LocalizedMessages.get("AdminPanel.collectionPanel.table.date", locale);
        sum = LocalizedMessages.get("AdminPanel.collectionPanel.table.sum", locale);
        // Both calls install fresh models built from a null array, disable both print buttons and
        // clear both stored selections.
        setMoneyCollections(null); 
        setLatestRentsTable(null); 
    }

    /**
     * Null listeners are ignored; a registered listener receives every later callback that the
     * dispatcher fires.
     */
    @Override
    public void addListener(AdminListener listener) {
        if(listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Empty hooks required by AdminScreen; showing or hiding the screen changes no state here.
     */
    @Override
    public void afterShow() {
    }

    @Override
    public void afterHide() {
    }
    
    /**
     * Returns the same AdminPanel as getAdminPanel, typed as a plain JPanel for the AdminScreen
     * interface.
     */
    @Override
    public JPanel getPanel() {
        return panel;
    }
    
    public AdminPanel getAdminPanel(){
        return panel;
    }

    /**
     * Replaces the collection table's model as a whole, so the old selection no longer matches the
     * rows. The print button is disabled and selectedMoneyCollection is cleared until the user
     * clicks a row again.
     */
    @Override
    public void setMoneyCollections(MoneyCollection[] moneyCollections) {        
        // Uses the headers read in init; the mouse listener later indexes the model's
        // getMoneyCollections() array by the clicked row number.
        collectionModel = new MoneyCollectionModel(moneyCollections,number,date,sum);
        collectionPanel.getMoneyCollectionTable().setModel(collectionModel);
        collectionPanel.getPrintMoneyCollection().setEnabled(false);
        selectedMoneyCollection = null;
    }
    
    /**
     * Column headers are looked up on each call from the stored locale. The local number and sum
     * shadow the fields of the same name, so the collection headers are left untouched. They reuse
     * the payments panel keys, while from and to reuse the depot panel's begin and end label
     * texts.
     */
    @Override
    public void setLatestRentsTable(Rent[] latestRents) { 
        String number = LocalizedMessages.get("AdminPanel.paymentsPanel.table.number", locale);
        String from = LocalizedMessages.get("AdminPanel.depotPanel.beginLabel.text", locale);
        String to = LocalizedMessages.get("AdminPanel.depotPanel.endLabel.text", locale);
        String sum = LocalizedMessages.get("AdminPanel.paymentsPanel.table.sum", locale);
        
        latestRentsTableModel = new LatestRentsTableModel(latestRents,number,from,to,sum);
        depotPanel.getLatestRentsTable().setModel(latestRentsTableModel);
        // Disabled together with clearing selectedLatestRent, so that a print-copy request cannot
        // refer to a row of the previous data.
        depotPanel.getPrintRentSalesCopy().setEnabled(false);
        selectedLatestRent = null;
    }
    
    /**
     * Synchronized on this screen instance. When paymentsModel is null, it reads five localized
     * headers and installs a new PaymentsCollectionModel holding records on the operations table.
     * Otherwise it passes records to paymentsModel.updateRecords.
     */
    public synchronized void setPaymentsCollection(PaymentsCollectionRecord records[]) {        
        if(paymentsModel == null) {
            String number = LocalizedMessages.get("AdminPanel.paymentsPanel.table.number", locale);
            String type = LocalizedMessages.get("AdminPanel.paymentsPanel.table.type", locale);
            String id = LocalizedMessages.get("AdminPanel.paymentsPanel.table.id", locale);
            String date = LocalizedMessages.get("AdminPanel.paymentsPanel.table.date", locale);
            String sum = LocalizedMessages.get("AdminPanel.paymentsPanel.table.sum",locale);

            PaymentsCollectionModel newModel = 
                new PaymentsCollectionModel(records,number,type,id,date,sum);
            paymentsPanel.getOperationsTable().setModel(newModel);
        }
        else paymentsModel.updateRecords(records);
        
    }
    
    /**
     * Central dispatcher for all button clicks. It compares the event source by reference with
     * each known button in a fixed if/else chain, so only the first matching branch runs. That
     * branch calls the matching AdminListener method on every registered listener.
     */
    private class LocalActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent event) {

            // Runs for every action event before the source is checked, including sources that no
            // branch matches.
            UserAction.getInstance().update();

            // Any of these nine close buttons leads to onExitConfigurator.
            if (event.getSource() == mainPanel.getCloseServiceMenu()
                    || event.getSource() == kkmPanel.getCloseServiceMenu()
                    || event.getSource() == kkmOnlinePanel.getCloseServiceMenu()
                    || event.getSource() == collectionPanel.getCloseServiceMenu()
                    || event.getSource() == statesPanel.getCloseServiceMenu()
                    || event.getSource() == cashPanel.getCloseServiceMenu()
                    || event.getSource() == coffeMachinePanel.getCloseServiceMenu()
                    || event.getSource() == paymentsPanel.getCloseServiceMenu()
                    || event.getSource() == cashDispenserPanel.getCloseServiceMenu()) {
                // Every registered listener is notified in turn; an exception thrown by one of
                // them stops the loop for the rest.
                for (AdminListener listener : listeners) {
                    listener.onExitConfigurator();
                }
            }

            else if (event.getSource() == kkmPanel.getxReport() 
                    || event.getSource() == kkmOnlinePanel.getxReport()) {
                // The KkmPanel and KkmOnlinePanel X report buttons are merged into a single
                // onReportX; the Z report branch below does the same.
                for (AdminListener listener : listeners) {
                    listener.onReportX();
                }
            }         

            else if(event.getSource() == kkmPanel.getzReport()
                    || event.getSource() == kkmOnlinePanel.getzReport()){                
                for (AdminListener listener : listeners) {
                    listener.onReportZ();
                }
            }            
            
            else if(event.getSource() == kkmPanel.getzReportMem()){                
                // Only KkmPanel has the memory Z report button, and only KkmOnlinePanel has the
                // copy button handled next.
                for (AdminListener listener : listeners) {
                    listener.onReportZMem();
                }
            }
            
            else if(event.getSource() == kkmOnlinePanel.getzReportCopy()){                
                for (AdminListener listener : listeners) {
                    // getZrepCount is read anew for each listener, so every listener sees the
                    // panel's value at the moment of the click.
                    listener.onReportZCopy(kkmOnlinePanel.getZrepCount());
                }
            }
                        
            else if(event.getSource() == mainPanel.getzReportService()){                
                // The service Z report lives on the main panel and has its own callback, separate
                // from the KkmPanel ones.
                for (AdminListener listener : listeners) {
                    listener.onReportZService();
                }
            }
                            
            else if(event.getSource() == mainPanel.getCashMoneyCollection()
                  ||event.getSource()== cashPanel.getCashMoneyCollection()) {
                // The main panel and the cash panel offer the same cash and coin collection
                // buttons; either one leads to the same callback.
                for (AdminListener listener : listeners) {
                    listener.onCashMoneyCollection();
                }
            }
            
            else if(event.getSource() == mainPanel.getCoinMoneyCollection()
                  ||event.getSource()== cashPanel.getCoinMoneyCollection()) {
                for (AdminListener listener : listeners) {
                    listener.onCoinMoneyCollection();
                }
            }
            
            else if(event.getSource() == mainPanel.getCoinMoneyCollectionNominal()) {
                for (AdminListener listener : listeners) {
                    listener.onCoinMoneyCollectionNominal();
                }
            }
            
            else if(event.getSource() == mainPanel.getFlowDownHopperButton()) {
                for (AdminListener listener : listeners) {
                    listener.onFlowDownCoinMoneyCollection();
                }
            }
            
            else if(event.getSource() == mainPanel.getDispenserCollectionButton()) {
                // The dispenser collection button on the main panel and the one on the cash
                // dispenser panel, handled further down, both call onDispenserMoneyCollection.
                for (AdminListener listener : listeners) {
                    listener.onDispenserMoneyCollection();
                }
            }
            
            else if(event.getSource() == mainPanel.getStartCMSetupButton()) {
                for (AdminListener listener : listeners) {
                    listener.onStartCMSetup();
                }
            }
            
            else if(event.getSource() == mainPanel.getCloseSoftware()) {
                for (AdminListener listener : listeners) {
                    listener.onCloseSoftware();
                }
            }
            
            else if(event.getSource() == mainPanel.getCheckBalance()) {
                for (AdminListener listener : listeners) {
                    listener.onCheckDealerBalance();
                }
            }
            
            else if(event.getSource() == mainPanel.getMinimizeSoftware()) {
                for (AdminListener listener : listeners) {
                    listener.onMinimizeSoftware();
                }
            }
            
            else if(event.getSource() == mainPanel.getPoweroffTerminal()) {
                for (AdminListener listener : listeners) {
                    listener.onPowerOffTerminal();
                }
            }                        

            else if(event.getSource() == mainPanel.getRebootTerminal()) {
                for (AdminListener listener : listeners) {
                    listener.onRebootTerminal();
                }
            }
            
            else if(event.getSource() == mainPanel.getRestartSoftware()) {
                for (AdminListener listener : listeners) {
                    listener.onRestartSoftware();
                }
            }
            
            else if(event.getSource() == mainPanel.getStartConfig()) {
                for (AdminListener listener : listeners) {
                    listener.onStartConfig();
                }
            }
            
            else if(event.getSource() == mainPanel.getStartGSM()) {
                for (AdminListener listener : listeners) {
                    listener.onStartGSM();
                }
            }

            else if(event.getSource() == mainPanel.getTestNetwork()) {
                for (AdminListener listener : listeners) {
                    listener.onTestNetwork();
                }
            }

            else if(event.getSource() == mainPanel.getTestPrinter()) {
                for (AdminListener listener : listeners) {
                    listener.onTestPrinter();
                }
            }

            else if(event.getSource() == mainPanel.getUpdateButton()){                
                for (AdminListener listener : listeners) {
                    listener.onNetworkUpdate();
                }
            }
            
            else if(event.getSource() == mainPanel.getLocalUpdateButton()){                
                for (AdminListener listener : listeners) {
                    listener.onLocalUpdate();
                }
            }
            
            else if(event.getSource() == mainPanel.getCalibrateButton()){                
                for (AdminListener listener : listeners) {
                    listener.onCalibrate();
                }
            }
                        
            else if(event.getSource() == mainPanel.getUnloadPaymentsButton()){                
                for (AdminListener listener : listeners) {
                    listener.onUnloadPayments();
                }
            }

            else if(event.getSource() == collectionPanel.getRequestMoneyCollections()){                
                for (AdminListener listener : listeners) {
                    listener.onRequestMoneyCollections();
                }
            }

            else if(event.getSource() == collectionPanel.getPrintMoneyCollection()){                
                for (AdminListener listener : listeners) {
                    // The print button is enabled only after a row click sets
                    // selectedMoneyCollection and is disabled whenever it is cleared, so a click
                    // here passes the row the user picked.
                    listener.onPrintMoneyCollections(selectedMoneyCollection);
                }
            }                

            else if(event.getSource() == depotPanel.getServerRequest()){

                for (AdminListener listener : listeners) {
                    listener.onRequestLatestRents();
                }
            }
            
            else if(event.getSource() == depotPanel.getRentRequestByRange()){
                                
                for (AdminListener listener : listeners) {
                    // Both date pickers and both check boxes are read inside the loop, once per
                    // listener, at click time. The two booleans are the payment type and later
                    // payment selections.
                    listener.onRentRequestByRange(                                                
                        depotPanel.getBeginDatePicker().getDate(),
                        depotPanel.getEndDatePicker().getDate(),
                        depotPanel.getRentPaymentType().isSelected(),
                        depotPanel.getRentLaterPayment().isSelected());
                }
            }
            
            else if(event.getSource() == depotPanel.getPrintRentSalesCopy()){                
                for (AdminListener listener : listeners) {
                    // Prints the rent chosen in the latest rents table with mode "full". The
                    // invoice and sales branches below instead print the range-generated rent from
                    // the depot panel, with modes "invoice" and "sales".
                    listener.onRentPrint(selectedLatestRent, "full");
                }
            }
                    
            else if(event.getSource() == depotPanel.getPrintRentInvoice()){                
                for (AdminListener listener : listeners) {
                    listener.onRentPrint(depotPanel.getGeneratedRentByRange(), "invoice");
                }
            }
             
            else if(event.getSource() == depotPanel.getPrintRentSales()){                
                for (AdminListener listener : listeners) {
                    listener.onRentPrint(depotPanel.getGeneratedRentByRange(), "sales");
                }
            }
            
            else if(event.getSource() == depotPanel.getSaveGeneratedRent()){
                
                for (AdminListener listener : listeners) {                                        
                    // Saves the rent generated by the range request together with the same two
                    // check box states that the range request sends.
                    listener.onRentSave(
                        depotPanel.getGeneratedRentByRange(),
                        depotPanel.getRentPaymentType().isSelected(),
                        depotPanel.getRentLaterPayment().isSelected());
                }
            }
            
            else if(event.getSource() == statesPanel.getRefreshNetworkInfoButton()){                
                for (AdminListener listener : listeners) {
                    listener.onRefreshNetworkInfo();
                }
            }
            
            else if(event.getSource() == statesPanel.getRefreshModemSignalButton()){ 
                for (AdminListener listener : listeners) {
                    listener.onSignalModemUpdate();
                }
            }
            
            else if(event.getSource() == kkmPanel.getReportByRangeButton()){                 
                                
                for (AdminListener listener : listeners) {
                    // Passes the KkmPanel date range and the detail check box state; these pickers
                    // are separate from the depot panel's.
                    listener.onReportByRange(
                        kkmPanel.getBeginDatePicker().getDate(),
                        kkmPanel.getEndDatePicker().getDate(),
                        kkmPanel.getDetailCheckBox().isSelected());
                }
            }
            
            else if(event.getSource() == mainPanel.getControlPanelButton()){            
                for (AdminListener listener : listeners) {
                    listener.onOpenControlPanel();
                }
            }
            
            else if(event.getSource() == mainPanel.getCoinHopperButton()){            
                for (AdminListener listener : listeners) {
                    listener.onFillCoinHopper();
                }
            }
            
            else if(event.getSource() == kkmPanel.getTestFiscalServer()
                    || event.getSource() == kkmOnlinePanel.getTestFiscalServer()){            
                // The test buttons of both Kkm panels lead to onTestFiscalClient.
                for (AdminListener listener : listeners) {
                    listener.onTestFiscalClient();
                }
            }
            
            else if(event.getSource() == coffeMachinePanel.getPrintCoffeeFullness()){            
                for (AdminListener listener : listeners) {
                    listener.onPrintCoffeeFullness();
                }
            }
                        
            else if(event.getSource() == coffeMachinePanel.getUpdateCoffeeFullness()){            
                for (AdminListener listener : listeners) {
                    listener.onUpdateCoffeeFullness();
                }
            }                       
            
            else if(event.getSource() == coffeMachinePanel.getMakeCoffeeDrink()){            
                for (AdminListener listener : listeners) {
                    listener.onMakeCoffeeDrink();
                }
            }
            
            else if(event.getSource() == cashDispenserPanel.getCashDispenserCollection()) {
                for (AdminListener listener : listeners) {
                    listener.onDispenserMoneyCollection();
                }
            }
            
            else if(event.getSource() == cashDispenserPanel.getCashDispenserStatus()) {
                for (AdminListener listener : listeners) {
                    listener.onCashDispenserStatus();
                }
            }    
            
            else if(event.getSource() == cashDispenserPanel.getCashDispenserPopup()) {
                        
                // Reads the dispenser panel's box-to-count map once before the loop, so every
                // listener receives the same map object.
                Map<Box, Integer> values = cashDispenserPanel.getValues();

                for(AdminListener listener : listeners){
                    listener.onCashDispenserPopup(values);
                }
            } 
        }
    }
    
    /**
     * Tracks single clicks on the money collection table and keeps selectedMoneyCollection and the
     * print button in step with the clicked row.
     */
    private class MoneyCollectionTableMouseListener extends MouseAdapter {
        private JTable table;

        public MoneyCollectionTableMouseListener(JTable table) {
            this.table = table;
        }        

        @Override
        public void mouseClicked(MouseEvent event) {
            // Swing reports the first click of a double click with a count of 1 and the second
            // with 2. A double click therefore selects once, and its second event is ignored.
            if (event.getClickCount() == 1) {
                // rowAtPoint gives -1 when the point lies below the last row or otherwise outside
                // any row.
                int row = table.rowAtPoint(event.getPoint());
                if (row >= 0) {
                    ListSelectionModel model = table.getSelectionModel();
                    // Selects exactly one row, replacing any earlier selection.
                    model.setSelectionInterval(row, row);
                    MoneyCollectionModel tableModel =                     
                        (MoneyCollectionModel) table.getModel();
                    // Example: clicking the third row gives row 2, so the collection at index 2 of
                    // the model's array becomes selected and printing is enabled. The cast relies
                    // on the model installed by setMoneyCollections.
                    selectedMoneyCollection = tableModel.getMoneyCollections()[row];
                    collectionPanel.getPrintMoneyCollection().setEnabled(true);
                }
                else {
                    // A click outside the rows clears the stored collection and disables printing,
                    // but the table's row selection is left as it was.
                    selectedMoneyCollection = null;
                    collectionPanel.getPrintMoneyCollection().setEnabled(false);
                }
            }
        }
    }
    
    /**
     * Same behaviour as the collection listener, but for the latest rents table. It updates the
     * public selectedLatestRent and the print-copy button, and unlike that class it is public.
     */
    public class LatestRentTableMouseListener extends MouseAdapter {
        private JTable table;

        public LatestRentTableMouseListener(JTable table) {
            this.table = table;
        }        

        @Override
        public void mouseClicked(MouseEvent event) {
            if (event.getClickCount() == 1) {
                // Gives -1 for a click outside any row, which the else branch handles.
                int row = table.rowAtPoint(event.getPoint());
                if (row >= 0) {
                    ListSelectionModel model = table.getSelectionModel();
                    model.setSelectionInterval(row, row);
                    
                    LatestRentsTableModel tableModel = 
                        (LatestRentsTableModel) table.getModel();                    
                    
                    // The cast relies on setLatestRentsTable having installed a
                    // LatestRentsTableModel; row is used directly as the index into
                    // getLatestRents().
                    selectedLatestRent = tableModel.getLatestRents()[row];
                    
                    depotPanel.getPrintRentSalesCopy().setEnabled(true);                                                        
                }
                else {
                    // Clears the stored rent so that the print-copy button, now disabled, cannot
                    // send the previous one.
                    selectedLatestRent = null;
                    depotPanel.getPrintRentSalesCopy().setEnabled(false);                    
                }
            }
        }
    }
}
