/*
 * Shows one table field and, when Next is pressed, sends the selected row's data through a
 * BarcodeActionNotifier. The constructor registers Prev, Exit and Next listeners that all share
 * barcodeNotifier, and builds a TableSelectorController over the TableSelectorPanel widget. init
 * checks for exactly one field, places a banner, calls init on the notifier and disables Next. It
 * then fills the table with a TableSelectionListener that enables Next while a row is selected.
 * NextActionListener builds a map from the selected TableItem and sets it on the notifier only
 * while the Next notification is sent.
 */
package ru.torteza.skin.smoke.content.universal.selector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.gui2.screen.listener.ng.BarcodeActionNotifier;
import ru.torteza.gui2.screen.listener.ng.ButtonActionListener;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.table.TableField;
import ru.torteza.input.model.field.table.TableItem;
import ru.torteza.input.model.screen.Event;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.skin.smoke.content.universal.BaseScreen;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;

public final class TableSelectorScreen
        extends BaseScreen {

    private TableSelectorController tableController;

    /**
     * Shared by every navigation listener; setListener gives it the screen listener and
     * getActionNotifier returns it.
     */
    private BarcodeActionNotifier barcodeNotifier = new BarcodeActionNotifier();


    public TableSelectorScreen() throws Exception {
        super("TableSelectorScreen");

        // The base notifier is cleared; barcodeNotifier serves in its place.
        this.actionNotifier = null;

        ButtonActionListener prev = new ButtonActionListener("Prev", this.barcodeNotifier);
        ButtonActionListener exit = new ButtonActionListener("Exit", this.barcodeNotifier);

        NextActionListener next = new NextActionListener();

        this.navigation.addExitActionListener(exit);
        this.navigation.addBackActionListener(prev);
        this.navigation.addNextActionListener(next);

        this.tableController = new TableSelectorController((Panel) Widget.findWidgetInParent("TableSelectorPanel", this.contentPanel));
    }


    @Override
    public final void init(ScreenDescription sd, ScreenInit si)
            throws InitException {
        super.init(sd, si);

        validateDescription(sd);

        // Exactly one field is allowed; its type is checked later by initTable.
        if (sd.getSequence().getFields().size() != 1) {
            throw new InitException("Screen must have one field");
        }
        // Errors after the field count check are reported through ProblemNotifier and not
        // rethrown.
        try {
            List<Integer> bi = new LinkedList<Integer>();

            // Fall back to the generic selector banner, then to the top banner
            JPanel bannerPanelResult = BannerPlacer.showBanner(this.imagePanel, null, "TABLESELECTOR", this.imagePanel.getPreferredSize(), this.menuRedirectListener, bi, true);
            if (bannerPanelResult == null) {
                bannerPanelResult = BannerPlacer.showBanner(this.imagePanel, null, "SELECTOR", this.imagePanel.getPreferredSize(), this.menuRedirectListener, bi, true);
            }

            if (bannerPanelResult == null) {
                BannerPlacer.showBanner(this.imagePanel, null, "TOP", this.imagePanel.getPreferredSize(), this.menuRedirectListener, bi, true);
            }
            AppEnvironment.getInstance().addAdvEvent(bi, AdvStatisticType.BannerShow);


            this.barcodeNotifier.init();


            this.navigation.setBackButtonType(sd, "Prev");

            this.navigation.setExitButtonType(sd, "Exit");
            // Next stays disabled until the selection listener finds a selected row.
            this.navigation.setNextEnabled(false);


            MessageBundles.setLocale(si.getLocale());

            // An InitException from a missing or non-table field is caught below and only
            // reported.
            this.tableController.initTable(si, sd, new TableSelectionListener());


        } catch (Exception e) {
            ProblemNotifier.notifyError(e);
        }
    }


    @Override
    public final void setListener(ScreenListener listener) {
        // Only barcodeNotifier gets the listener, which every navigation button reaches through
        // it.
        this.barcodeNotifier.setListener(listener);
    }

    @Override
    public final KeyboardListener getKeyboardListener() {
        return null;
    }

    @Override
    public final void onEvent(Event e) {
    }


    @Override
    public final ActionNotifier getActionNotifier() {
        return this.barcodeNotifier;
    }

    final class NextActionListener implements ActionListener {

        private TableSelectorScreen owner;

        private NextActionListener() {
            this.owner = TableSelectorScreen.this;
        }


        @Override
        @SuppressWarnings("unchecked")
        public final void actionPerformed(ActionEvent e) {
            // Starts empty, so Next with no selected row still notifies, with an empty map.
            Map<String, Object> data = new LinkedHashMap<String, Object>();


            TableItem item = this.owner.tableController.getSelectedItem();
            if (item != null) {
                TableField tf = this.owner.tableController.getTableField();
                // The table field's id maps to an InputElement holding the selected row's value.
                InputElement nie = new InputElement(tf.getId(), tf.getTitle(), item.getValue());
                data.put(tf.getId(), nie);
                if (item.getData() != null) {
                    Data d = item.getData();
                    // The row's own data elements are merged in after that entry, then its nested
                    // data is stored under the nested id and its sum under "#sum".
                    StoreHelper.mergeData(data, d.getElements());
                    if (d.getNestedData() != null) {
                        data.put(d.getNestedData().getId(), d.getNestedData().getData());
                    }
                    if (d.getSum() != null) {
                        data.put("#sum", d.getSum());
                    }
                }

            }
            // The data is on the shared notifier only around the Next notification and is cleared
            // straight after.
            this.owner.barcodeNotifier.setBarcodeData(data);
            this.owner.barcodeNotifier.notify("Next");
            this.owner.barcodeNotifier.setBarcodeData(null);
        }
    }

    final class TableSelectionListener implements ListSelectionListener {
        private TableSelectorScreen owner;

        private TableSelectionListener() {
            this.owner = TableSelectorScreen.this;
        }

        @Override
        public final void valueChanged(ListSelectionEvent e) {
            if (this.owner.tableController != null) {
                // Next is enabled exactly while getSelectedItem maps the selected row to a
                // TableItem.
                this.owner.navigation.setNextEnabled(this.owner.tableController.getSelectedItem() != null);
            }
        }
    }

}
