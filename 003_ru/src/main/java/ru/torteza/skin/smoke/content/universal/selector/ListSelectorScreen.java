/*
 * Shows a single selector field as a list the user picks one item from, then hands the chosen item
 * on when Next is pressed. The constructor wires the Exit, Back and Next buttons to listeners and
 * builds a ListSelector over the ListSelectorPanel widget. The list's selection listener enables
 * Next only while an item is selected. init checks that the description holds exactly one Selector
 * field, places a banner, turns the field's items into ComboBoxItem entries and gives them to the
 * list with any earlier entered value. setListener passes the screen listener to the Prev, Exit
 * and Next listeners so their actions can be reported.
 */
package ru.torteza.skin.smoke.content.universal.selector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.SelectorNextListener;
import ru.torteza.gui2.screen.listener.SimpleActionListener;
import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.screen.Event;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.skin.smoke.content.universal.BaseScreen;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;

public final class ListSelectorScreen
        extends BaseScreen
        implements CommonScreen {

    /**
     * The selection listener is created before this field is assigned, so that listener checks it
     * for null.
     */
    private ListSelector listController;

    /**
     * Rebuilt on every init from the selector field's items and holds only ComboBoxItem objects,
     * which the array conversion in init relies on.
     */
    private LinkedList<Object> items;

    /**
     * Gets the selector field in init and the screen listener in setListener; the Next button
     * calls its onSelect with the list's selected item.
     */
    private SelectorNextListener nextListener;

    private SimpleActionListener prevListener = new SimpleActionListener("Prev");

    private SimpleActionListener exitListener = new SimpleActionListener("Exit");


    public ListSelectorScreen() throws Exception {
        super("ListSelectorScreen");

        this.nextListener = new SelectorNextListener();

        this.navigation.setExitActionListener(this.exitListener, true);
        this.navigation.setBackActionListener(this.prevListener, true);
        // Passes the selected item and the Next button itself to nextListener; nothing happens if
        // the navigation has no Next button.
        this.navigation.setNextActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                if (ListSelectorScreen.this.navigation.getNextButton() != null) {
                    nextListener.onSelect(ListSelectorScreen.this.listController
                            .getSelectedItem(), ListSelectorScreen.this
                            .navigation.getNextButton());
                }
            }
        }, true);

        // Keeps Next enabled only while the list has a selection, so clearing the selection
        // disables Next again.
        ListSelectionListener selectionListener = new ListSelectionListener() {
            @Override
            public final void valueChanged(ListSelectionEvent e) {
                if (ListSelectorScreen.this.listController != null) ListSelectorScreen.this.navigation
                        .setNextEnabled(ListSelectorScreen.this.listController
                                .getSelectedItem() != null);
            }
        };


        // The list widget is found by name inside contentPanel, and the cast requires it to be a
        // Panel.
        this.listController = new ListSelector(selectionListener, (Panel) Widget.findWidgetInParent("ListSelectorPanel", this.contentPanel));
    }


    @Override
    public final void init(ScreenDescription sd, ScreenInit si)
            throws InitException {
        super.init(sd, si);


        validateDescription(sd);

        // Exactly one field is allowed; none or two fields fail init before any banner or item
        // work is done.
        if (sd.getSequence().getFields().size() != 1) {
            throw new InitException("Screen must have one field");
        }
        // Fields are initialised from the incoming data before the type check, so the check sees
        // the initialised field.
        IdentityField field = sd.getSequence().initFields(ScreenUtil.toModel(si.getData())).get(0);
        if (field.getType() != FieldType.Selector) {
            throw new InitException("Field has wrong type");
        }


        // From here on, errors are reported through ProblemNotifier and not rethrown, so init
        // returns normally even when loading fails.
        try {
            List<Integer> bi = new LinkedList<Integer>();
            // Fall back to the generic selector banner, then to the top banner
            JPanel bannerPanelResult = BannerPlacer.showBanner(this.imagePanel, null, "LISTSELECTOR", this.imagePanel.getPreferredSize(), this.menuRedirectListener, bi, true);
            if (bannerPanelResult == null) {
                bannerPanelResult = BannerPlacer.showBanner(this.imagePanel, null, "SELECTOR", this.imagePanel.getPreferredSize(), this.menuRedirectListener, bi, true);
            }
            if (bannerPanelResult == null) {
                BannerPlacer.showBanner(this.imagePanel, null, "TOP", this.imagePanel.getPreferredSize(), this.menuRedirectListener, bi, true);
            }

            // bi collects the integers added by whichever showBanner calls ran, and they are
            // recorded together as one BannerShow event.
            AppEnvironment.getInstance().addAdvEvent(bi, AdvStatisticType.BannerShow);

            this.items = new LinkedList<Object>();

            this.actionNotifier = null;

            this.navigation.setBackButtonType(sd, "Prev");
            this.navigation.setExitButtonType(sd, "Exit");

            // The same first field is read from the description and initialised with the data
            // before its items are read.
            SelectorField itemSelector = (SelectorField) sd.getSequence().getFields().get(0);
            itemSelector.init(ru.torteza.gui.utils.ScreenUtil.toModel(si.getData()));

            this.nextListener.setSelectorField(itemSelector);

            for (int i = 0; i < itemSelector.getItems().size(); i++) {
                SelectorItem oi = itemSelector.getItems().get(i);
                // Each SelectorItem keeps its value, uses its title for both texts and rides along
                // as the entry's object.
                ComboBoxItem cbi = new ComboBoxItem(oi.getValue(), oi.getTitle(), oi.getTitle(), oi);
                this.items.add(cbi);
            }

            MessageBundles.setLocale(si.getLocale());

            ComboBoxItem[] comboItems = this.items.toArray(new ComboBoxItem[this.items.size()]);

            // A value stored earlier under the field id marks the item to preselect; a non-null
            // value must be an InputElement or the cast fails into the catch block.
            Object obj = si.getData().get(field.getId());
            this.listController.setItems(comboItems, obj != null ? (InputElement) obj : null);

            return;
        } catch (Exception e) {
            ProblemNotifier.notifyError(e);
        }
    }


    @Override
    public final void setListener(ScreenListener listener) {
        super.setListener(listener);
        // Each listener needs the screen listener before its button is pressed, or its action has
        // nowhere to go.
        this.prevListener.setListener(listener);
        this.exitListener.setListener(listener);
        this.nextListener.setListener(listener);
    }

    @Override
    public final KeyboardListener getKeyboardListener() {
        // This screen supplies no keyboard listener, ignores events and exposes no action
        // notifier.
        return null;
    }

    @Override
    public final void onEvent(Event e) {
    }

    @Override
    public final ActionNotifier getActionNotifier() {
        return null;
    }
}
