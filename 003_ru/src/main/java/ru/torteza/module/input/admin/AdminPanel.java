/*
 * Builds the Swing admin screen as a tabbed pane above a bottom row that holds a progress bar and
 * a right-aligned homepage label. The constructor first lays out these three components with a
 * GroupLayout, then creates nine sub-panels that it keeps in fields and hands to callers through
 * getters. After construction, init(locale) must be called to load the homepage text and localize
 * the sub-panels. Every tab switch refreshes the shared UserAction singleton.
 */
package ru.torteza.module.input.admin;

import i18n.LocalizedMessages;

import java.awt.Dimension;
import java.awt.Font;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.module.input.admin.panels.ActionsPanel;
import ru.torteza.module.input.admin.panels.CashCollectionPanel;
import ru.torteza.module.input.admin.panels.CoffeeServicePanel;
import ru.torteza.module.input.admin.panels.KkmPanel;
import ru.torteza.module.input.admin.panels.KkmReportPanel;
import ru.torteza.module.input.admin.panels.MoneyCollectionPanel;
import ru.torteza.module.input.admin.panels.OperationsPanel;
import ru.torteza.module.input.admin.panels.StatesPanel;
import ru.torteza.module.input.admin.panels.LogPanel;

public class AdminPanel extends JPanel {
    /**
     * Transient sub-panels are skipped by Java serialization of this JPanel; being final, each one
     * is created exactly once, in the constructor.
     */
    private final transient ActionsPanel mainPanel;
    private final transient KkmReportPanel kkmPanel;
    private final transient KkmPanel kkmOnlinePanel;
    private final transient MoneyCollectionPanel collectionPanel;
    private final transient OperationsPanel paymentsPanel;
    private final transient StatesPanel statesPanel;
    private final transient LogPanel logPanel;
    private final transient CashCollectionPanel cashPanel;
    private final transient CoffeeServicePanel coffeePanel;
    /**
     * Not final because initComponents assigns them, not the constructor directly.
     */
    private JProgressBar progressBar;
    private JTabbedPane tabbedPane;
    private JLabel vendorLabel;

    public AdminPanel() {
        // Must run before anything else touches tabbedPane, vendorLabel or progressBar, since it
        // creates them; the sub-panels do not depend on it.
        initComponents();
        this.mainPanel = new ActionsPanel();
        this.kkmPanel = new KkmReportPanel();
        this.kkmOnlinePanel = new KkmPanel();
        this.collectionPanel = new MoneyCollectionPanel();
        this.paymentsPanel = new OperationsPanel();
        this.statesPanel = new StatesPanel();
        this.logPanel = new LogPanel();
        this.cashPanel = new CashCollectionPanel();
        this.coffeePanel = new CoffeeServicePanel();
    }

    public void init(Locale locale) {

        // Reads the configured application.homepage property, passing the Application.homepage
        // text for this locale as the second argument; the result replaces the locale-less text
        // set in initComponents.
        this.vendorLabel.setText(AppDefaults.getInstance().getProperty("application.homepage", LocalizedMessages.get("Application.homepage", locale)));
        // mainPanel, paymentsPanel and statesPanel take the locale through updateTexts, while the
        // other panels use applyLocale.
        mainPanel.updateTexts(locale);
        coffeePanel.applyLocale(locale);
        kkmPanel.applyLocale(locale);
        kkmOnlinePanel.applyLocale(locale);
        collectionPanel.applyLocale(locale);
        paymentsPanel.updateTexts(locale);
        statesPanel.updateTexts(locale);
        cashPanel.applyLocale(locale);
    }

    public MoneyCollectionPanel getCollectionPanel() {
        return collectionPanel;
    }

    public KkmReportPanel getKkmPanel() {
        return kkmPanel;
    }

    public KkmPanel getKkmOnlinePanel() {
        return kkmOnlinePanel;
    }

    public LogPanel getLogPanel() {
        return logPanel;
    }

    public ActionsPanel getMainPanel() {
        return mainPanel;
    }

    public StatesPanel getStatesPanel() {
        return statesPanel;
    }

    public CashCollectionPanel getCashPanel() {
        return cashPanel;
    }


    public JProgressBar getProgressBar() {
        return progressBar;
    }


    public CoffeeServicePanel getCoffeePanel() {
        return coffeePanel;
    }

    public OperationsPanel getPaymentsPanel() {
        return paymentsPanel;
    }


    private void initComponents() {

        this.tabbedPane = new JTabbedPane();
        this.vendorLabel = new JLabel();
        this.progressBar = new JProgressBar();

        // Minimum and preferred size are both 800x480, so layout managers are not asked to shrink
        // the panel below that.
        setMinimumSize(new Dimension(800, 480));
        setPreferredSize(new Dimension(800, 480));

        // Value 1 is JTabbedPane.SCROLL_TAB_LAYOUT, which keeps tabs on one scrollable row instead
        // of wrapping them; font style 0 is Font.PLAIN.
        this.tabbedPane.setTabLayoutPolicy(1);
        this.tabbedPane.setFont(new Font("Tahoma", 0, 15));
        this.tabbedPane.setMinimumSize(new Dimension(800, 262));
        this.tabbedPane.setPreferredSize(new Dimension(800, 400));
        // Forwards each selected-tab change to tabbedPaneStateChanged.
        this.tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public final void stateChanged(ChangeEvent evt) {
                AdminPanel.this.tabbedPaneStateChanged(evt);
            }
        });

        this.vendorLabel.setHorizontalAlignment(JLabel.RIGHT);
        // Placeholder text with no locale until init supplies the configured or localized
        // homepage.
        this.vendorLabel.setText(LocalizedMessages.get("Application.homepage"));
        this.vendorLabel.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));

        // Makes the bar draw its progress string, by default the percentage, over the bar.
        this.progressBar.setStringPainted(true);

        GroupLayout layout;
        setLayout(layout = new GroupLayout(this));

        // Horizontally, the bottom row has a progress bar fixed at 300 px, an 18 px gap, then the
        // label, which prefers 472 px and can grow without limit. The tabbed pane spans the full
        // width, and container gaps pad both sides.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addGroup(GroupLayout.Alignment.LEADING,
                                        layout.createSequentialGroup().addContainerGap().addComponent(this.progressBar, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
                                                .addGap(18, 18, 18).addComponent(this.vendorLabel, GroupLayout.DEFAULT_SIZE, 472, Short.MAX_VALUE))
                                .addComponent(this.tabbedPane, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap()));

        // Vertically, the tabbed pane prefers 454 px and absorbs any extra height. A related gap
        // follows, then the bottom row fixed at 20 px, then a 5 px bottom margin.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(this.tabbedPane, GroupLayout.DEFAULT_SIZE, 454, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addComponent(this.vendorLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                .addComponent(this.progressBar, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                        .addGap(5, 5, 5)));

        // Gives screen readers a localized name for the tab pane.
        this.tabbedPane.getAccessibleContext().setAccessibleName(LocalizedMessages.get("AdminPanel.mainPanel.TabConstraints.tabTitle"));
    }

    private void tabbedPaneStateChanged(ChangeEvent evt) {
        // The event itself is ignored; only the fact that the tab changed matters.
        UserAction.getInstance().update();
    }


    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }
}
