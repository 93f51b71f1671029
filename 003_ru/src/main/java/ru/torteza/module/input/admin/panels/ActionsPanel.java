/*
 * Lays out a grid of admin action buttons on one Swing panel and hands each button out through a
 * getter, so callers attach the click handling; no listener is added here. The constructor builds
 * every button through ButtonFactory and places it in a TableLayout cell. updateTexts later fills
 * each button's title label from LocalizedMessages for a given locale. Construction must come
 * first, since updateTexts dereferences every button field. After that, updateTexts can be called
 * again to relabel the same buttons in another locale, and getMainPanel returns the container for
 * embedding.
 */
package ru.torteza.module.input.admin.panels;

import i18n.LocalizedMessages;

import info.clearthought.layout.TableLayout;

import java.util.Locale;

import javax.swing.JPanel;

public class ActionsPanel {

    /**
     * Created at field initialisation, before the constructor body sets its layout and adds the
     * children; getMainPanel returns this same instance on every call.
     */
    private JPanel mainPanel = new JPanel();
    /**
     * Each button field is assigned once in the constructor and never reassigned, so references
     * handed out by the getters stay valid for the panel's lifetime.
     */
    private LabeledClickButton calibrateButton;
    private LabeledClickButton cashCollectionButton;
    private LabeledClickButton checkBalanceButton;
    private LabeledClickButton closeButton;
    private LabeledClickButton closeSoftwareButton;
    private LabeledClickButton coinCollectionButton;
    private LabeledClickButton coinNominalCollectionButton;
    private LabeledClickButton controlPanelButton;
    private LabeledClickButton updateFromFlashButton;
    private LabeledClickButton minimizeSoftwareButton;
    private LabeledClickButton poweroffTerminalButton;
    private LabeledClickButton rebootTerminalButton;
    private LabeledClickButton restartSoftwareButton;
    private LabeledClickButton startConfigButton;
    private LabeledClickButton testNetworkButton;
    private LabeledClickButton testPrinterButton;
    private LabeledClickButton updateTerminalButton;
    private LabeledClickButton coinHopperButton;
    private LabeledClickButton startGsmButton;
    private LabeledClickButton unloadPaymentsButton;
    private LabeledClickButton flowDownHopperButton;
    private LabeledClickButton dispenserCollectionButton;
    private LabeledClickButton startCmSetupButton;
    private LabeledClickButton zReportButton;


    public ActionsPanel() {
        // Columns: indices 0 and 8 are 10-pixel margins, 1, 3, 5 and 7 are 230-pixel button
        // columns, 2 and 4 are 20-pixel gaps, and 6 is FILL, which takes up extra width so column
        // 7 stays against the right margin. Rows: odd indices 1 to 15 are eight 54-pixel button
        // rows with 20-pixel gaps between them, 16 takes spare height and 17 is the bottom margin,
        // so only odd row indices hold buttons.
        mainPanel.setLayout(new TableLayout(
                new double[] {10, 230, 20, 230, 20, 230, TableLayout.FILL, 230, 10},
                new double[] {10, 54, 20, 54, 20, 54, 20, 54, 20, 54, 20, 54, 20, 54, 20, 54, TableLayout.FILL, 10}));

        // Constraint strings are "column,row" indices into the arrays above; for example "1,1" is
        // the first 230-pixel column and the first 54-pixel row, with its top-left corner at 10,10
        // pixels. Column 1 takes seven buttons, down rows 1 to 13.
        cashCollectionButton = ButtonFactory.createSmallButton("/icon/x48/safe.png");
        mainPanel.add(cashCollectionButton, "1,1");
        coinCollectionButton = ButtonFactory.createSmallButton("/icon/x48/coins.png");
        mainPanel.add(coinCollectionButton,"1,3");
        testPrinterButton = ButtonFactory.createSmallButton("/icon/x48/printer1.png");
        mainPanel.add(testPrinterButton,"1,5");
        testNetworkButton = ButtonFactory.createSmallButton("/icon/x48/connect_to_network.png");
        mainPanel.add(testNetworkButton,"1,7");
        checkBalanceButton = ButtonFactory.createSmallButton("/icon/x48/money_bag.png");
        mainPanel.add(checkBalanceButton,"1,9");
        calibrateButton = ButtonFactory.createSmallButton("/icon/x48/target.png");
        mainPanel.add(calibrateButton,"1,11");
        controlPanelButton = ButtonFactory.createSmallButton("/icon/x48/control-panel.png");
        mainPanel.add(controlPanelButton,"1,13");

        minimizeSoftwareButton = ButtonFactory.createSmallButton("/icon/x48/minimize.png");
        // Column 3 starts at x = 10 + 230 + 20 = 260; for example "3,5" puts its button at y = 10
        // + 54 + 20 + 54 + 20 = 158.
        mainPanel.add(minimizeSoftwareButton,"3,1");
        restartSoftwareButton = ButtonFactory.createSmallButton("/icon/x48/reload1.png");
        mainPanel.add(restartSoftwareButton,"3,3");
        closeSoftwareButton = ButtonFactory.createSmallButton("/icon/x48/shutdown.png");
        mainPanel.add(closeSoftwareButton,"3,5");
        rebootTerminalButton = ButtonFactory.createSmallButton("/icon/x48/reload.png");
        mainPanel.add(rebootTerminalButton,"3,7");
        poweroffTerminalButton = ButtonFactory.createSmallButton("/icon/x48/gnome-shutdown.png");
        mainPanel.add(poweroffTerminalButton,"3,9");
        updateTerminalButton = ButtonFactory.createSmallButton("/icon/x48/update.png");
        mainPanel.add(updateTerminalButton,"3,11");
        updateFromFlashButton = ButtonFactory.createSmallButton("/icon/x48/update-flash.png");
        mainPanel.add(updateFromFlashButton,"3,13");

        // Reuses coins.png from coinCollectionButton, so only the localized title tells these two
        // apart; flowDownHopperButton and dispenserCollectionButton below likewise share one icon.
        coinNominalCollectionButton = ButtonFactory.createSmallButton("/icon/x48/coins.png");
        mainPanel.add(coinNominalCollectionButton, "5,1");
        coinHopperButton = ButtonFactory.createSmallButton("/icon/x48/coin-hopper.png");
        mainPanel.add(coinHopperButton,"5,3");
        flowDownHopperButton = ButtonFactory.createSmallButton("/icon/x48/coin-flow-hopper.png");
        mainPanel.add(flowDownHopperButton, "5,5");
        dispenserCollectionButton = ButtonFactory.createSmallButton("/icon/x48/coin-flow-hopper.png");
        mainPanel.add(dispenserCollectionButton, "5,7");
        startCmSetupButton = ButtonFactory.createSmallButton(null);
        mainPanel.add(startCmSetupButton, "5,9");

        // Large buttons take four-value constraints rather than a single cell address.
        // startConfigButton and startGsmButton share configure.png, which leaves the title as the
        // only difference between them.
        startConfigButton = ButtonFactory.createLargeButton("/icon/x48/configure.png");
        mainPanel.add(startConfigButton, "7,1,5,3");
        closeButton = ButtonFactory.createLargeButton("/icon/x48/window-close.png");
        mainPanel.add(closeButton,"7,7,5,9");
        startGsmButton = ButtonFactory.createLargeButton("/icon/x48/configure.png");
        mainPanel.add(startGsmButton, "7,11,5,13");

        // Row 15 is the last 54-pixel row; the button reuses update-flash.png from
        // updateFromFlashButton.
        unloadPaymentsButton = ButtonFactory.createSmallButton("/icon/x48/update-flash.png");
        mainPanel.add(unloadPaymentsButton, "5,15");

        // A small button placed in column 7, the rightmost button column, alongside the three
        // large buttons.
        zReportButton = ButtonFactory.createSmallButton("/icon/x48/barchart.png");
        mainPanel.add(zReportButton, "7,5");
    }

    /**
     * Looks up one message per button by a fixed key and writes it into that button's title label.
     * The close button uses the shared "AdminPanel.action.close" key, which OperationsPanel and
     * StatesPanel also use. The constructor sets no titles itself, so these texts appear only once
     * this runs. Like other Swing changes, it belongs on the event dispatch thread. Adding a
     * button means adding a line here as well as in the constructor.
     */
    public final void updateTexts(Locale locale) {
        cashCollectionButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.cashMoneyCollection.text", locale));
        coinCollectionButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.coinMoneyCollection.text", locale));
        coinNominalCollectionButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.coinMoneyCollectionNominal.text", locale));
        rebootTerminalButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.rebootTerminal.text", locale));
        poweroffTerminalButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.poweroffTerminal.text", locale));
        restartSoftwareButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.restartSoftware.text", locale));
        minimizeSoftwareButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.minimizeSoftware.text", locale));
        closeSoftwareButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.closeSoftware.text", locale));
        testPrinterButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.testPrinter.text", locale));
        testNetworkButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.testNetwork.text", locale));
        checkBalanceButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.checkBalance.text", locale));
        startConfigButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.startConfig.text", locale));
        closeButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.action.close", locale));
        updateTerminalButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.updateTerminal.text", locale));
        updateFromFlashButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.updateTerminalFromFlash.text", locale));
        calibrateButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.calibrateTerminal.text", locale));
        controlPanelButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.controlPanel.text", locale));
        coinHopperButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.coinHopper.text", locale));
        flowDownHopperButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.flowDownHopper.text", locale));
        dispenserCollectionButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.dispenserCollection.text", locale));
        startCmSetupButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.startCMSetup.text", locale));
        startGsmButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.startGSM.text", locale));
        unloadPaymentsButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.unloadPayments.text", locale));
        zReportButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.zReportService.text", locale));
    }

    /**
     * The getters return the components built in the constructor, so listeners or state changes
     * applied through them act on the buttons shown in mainPanel.
     */
    public final LabeledClickButton getCalibrateButton() {
        return calibrateButton;
    }

    public final LabeledClickButton getCashCollectionButton() {
        return cashCollectionButton;
    }

    public final LabeledClickButton getCheckBalanceButton() {
        return checkBalanceButton;
    }

    public final LabeledClickButton getCloseButton() {
        return closeButton;
    }

    public final LabeledClickButton getCloseSoftwareButton() {
        return closeSoftwareButton;
    }

    public final LabeledClickButton getCoinCollectionButton() {
        return coinCollectionButton;
    }

    public final LabeledClickButton getCoinNominalCollectionButton() {
        return coinNominalCollectionButton;
    }

    public final LabeledClickButton getControlPanelButton() {
        return controlPanelButton;
    }

    public final LabeledClickButton getUpdateFromFlashButton() {
        return updateFromFlashButton;
    }

    public final LabeledClickButton getMinimizeSoftwareButton() {
        return minimizeSoftwareButton;
    }

    public final LabeledClickButton getPoweroffTerminalButton() {
        return poweroffTerminalButton;
    }

    public final LabeledClickButton getRebootTerminalButton() {
        return rebootTerminalButton;
    }

    public final LabeledClickButton getRestartSoftwareButton() {
        return restartSoftwareButton;
    }

    public final LabeledClickButton getStartConfigButton() {
        return startConfigButton;
    }

    public final LabeledClickButton getTestNetworkButton() {
        return testNetworkButton;
    }

    public final LabeledClickButton getTestPrinterButton() {
        return testPrinterButton;
    }

    public final LabeledClickButton getUpdateTerminalButton() {
        return updateTerminalButton;
    }

    public final LabeledClickButton getCoinHopperButton() {
        return coinHopperButton;
    }

    public final LabeledClickButton getFlowDownHopperButton() {
        return flowDownHopperButton;
    }

    public final LabeledClickButton getDispenserCollectionButton() {
        return dispenserCollectionButton;
    }

    public final LabeledClickButton getStartGsmButton() {
        return startGsmButton;
    }

    public final LabeledClickButton getZReportButton() {
        return zReportButton;
    }

    public final LabeledClickButton getUnloadPaymentsButton() {
        return unloadPaymentsButton;
    }

    /**
     * Returns the container to embed; it holds every button created above.
     */
    public final JPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * Returns the button placed at cell "5,9", which was created with a null icon path.
     */
    public final LabeledClickButton getStartCmSetupButton() {
        return startCmSetupButton;
    }
}
