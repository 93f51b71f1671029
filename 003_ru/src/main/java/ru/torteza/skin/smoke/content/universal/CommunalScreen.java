/*
 * Shows a two-list picker for communal services. Entries from the screen data list whose
 * "selected" attribute is "1" go to the cart panel, and the rest go to the service panel. init
 * splits the entries, builds one button per entry from each panel's cell templates, and then
 * renders page 0 of both panels. Clicks on entry buttons reach the screen listener as an "Edit"
 * action carrying the chosen entry, and paging arrows re-render their panel at the page number
 * stored on the arrow. setListener must be called before any entry is clicked, because
 * ItemActionListener uses the stored listener.
 */
package ru.torteza.skin.smoke.content.universal;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.cash.Sum;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.SimpleActionListener;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.NestedData;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.CommunalScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.SkinUiUtils;

public final class CommunalScreen extends BaseScreen {
    private Label selectedServicesLabel;
    private Label serviceListLabel;
    /**
     * Entries split by their "selected" attribute in init; LinkedHashSet keeps the data order, so
     * page slices stay the same between renders.
     */
    private Set<Data> selectedData, unselectedData;
    private Panel goodPanel, cartPanel;
    /**
     * Last count passed to a build method; after init it holds the cart size.
     */
    private Integer cellCount;
    /**
     * Target of ItemActionListener; it stays null until setListener is called.
     */
    private ScreenListener listener;
    /**
     * Paging arrows are fetched from the panels only when paging is first needed, and the field
     * check makes sure each gets a single page listener.
     */
    private ClickButton servicePrevButton, cartPrevButton, serviceNextButton, cartNextButton;
    /**
     * Set when the screen data holds the "#no-sum" key; it lets a non-empty cart enable Next even
     * when the total is empty.
     */
    private boolean hasNoSum;

    /**
     * Created up front so the constructor can wire navigation before setListener supplies their
     * target.
     */
    private SimpleActionListener prevListener = new SimpleActionListener("Prev");
    private SimpleActionListener nextListener = new SimpleActionListener("Next");
    private SimpleActionListener exitListener = new SimpleActionListener("Exit");

    /**
     * Wires the navigation buttons to the three listeners and resolves the named labels and panels
     * from contentPanel.
     */
    public CommunalScreen() throws Exception {
        super("SmokeCommunalScreen");
        navigation.setBackActionListener(prevListener, true);
        navigation.setNextActionListener(nextListener, true);
        navigation.setExitActionListener(exitListener, true);
        this.serviceListLabel = (Label) Widget.findWidgetInParent("serviceListLabel", contentPanel);
        this.selectedServicesLabel = (Label) Widget.findWidgetInParent("selectedServicesLabel", contentPanel);
        this.goodPanel = (Panel) Widget.findWidgetInParent("goodPanel", contentPanel);
        this.cartPanel = (Panel) Widget.findWidgetInParent("cartPanel", contentPanel);
        this.selectedData = new LinkedHashSet<Data>();
        this.unselectedData = new LinkedHashSet<Data>();
    }

    @Override
    public final void init(ScreenDescription sd, ScreenInit si) throws InitException {
        super.init(sd, si);
        // Hidden while buttons are rebuilt and shown again only after both panels render; an
        // exception leaves it hidden.
        panel.setVisible(false);
        BannerPlacer.placeBanner(imagePanel, si.getService(), menuRedirectListener, true, "COMMUNAL", "TOP");
        MessageBundles.setLocale(si.getLocale());
        if (sd instanceof CommunalScreenDescription) {
            final CommunalScreenDescription description = (CommunalScreenDescription) sd;
            Object data;
            // The value under the description key must be a List of entries; anything else,
            // including a missing key, fails init.
            if ((data = si.getData().get(description.getKey())) instanceof List) {
                NestedData nested = new NestedData(description.getKey(), (List) data);
                hasNoSum = si.getData().containsKey("#no-sum");
                selectedData.clear();
                unselectedData.clear();
                // An entry is in the cart only when its "selected" value is exactly "1"; a missing
                // attribute or any other value puts it in the service list.
                for (Data entry : nested.getData()) {
                    Map<String, InputElement> attrs = StoreHelper.convert(entry.getElements());
                    if (attrs.get("selected") != null && "1".equals(attrs.get("selected").getValue())) {
                        selectedData.add(entry);
                    } else {
                        unselectedData.add(entry);
                    }
                }
                try {
                    // Buttons are built before rendering because the render methods look them up
                    // by name and index; build errors are reported inside the build methods and do
                    // not reach this catch.
                    buildServiceButtons(unselectedData.size());
                    buildCartButtons(selectedData.size());
                    renderServices(0);
                    renderCart(0);
                } catch (Exception ex) {
                    throw new InitException(ex);
                }
                panel.setVisible(true);
                return;
            } else {
                throw new InitException(data + " не является NestedData");
            }
        } else {
            throw new InitException("Неверное описание экрана");
        }
    }

    @Override
    public final void setListener(ScreenListener listener) {
        // Kept for ItemActionListener, which calls onAction on it directly.
        this.listener = listener;
        prevListener.setListener(listener);
        nextListener.setListener(listener);
        exitListener.setListener(listener);
    }

    /**
     * Shows one page of the service list. Up to 9 entries fit on one page in rows 1 to 17. With
     * more, 7 go on each page in rows 3 to 15, and the arrows take rows 1 and 17. Example: 16
     * entries give screenCount 16 / 7 + 1 = 3, and page 2 shows indices 14 and 15.
     */
    private void renderServices(int screen) {
        // Hidden during removal and re-adding so the panel never shows half built.
        goodPanel.getPanel().setVisible(false);
        goodPanel.getPanel().removeAll();
        int buttonCount = 9;
        int startIndex = 0;
        int addPos = 0;
        List<Data> list = new LinkedList<Data>(unselectedData);
        if (list.size() > 9) {
            addPos = 2;
            buttonCount = 7;
            // Ceiling of size divided by buttonCount.
            int screenCount = list.size() / buttonCount + (list.size() % buttonCount > 0 ? 1 : 0);
            startIndex = screen * buttonCount;
            {
                ClickButton spb;
                if ((spb = servicePrevButton) == null) {
                    spb = (ClickButton) goodPanel.getWidget("servicePrevButton").getWidget();
                    spb.addActionListener(new ServicePageListener());
                    servicePrevButton = spb;
                }

            }
            servicePrevButton.setEnabled(screen > 0);
            // The arrow carries the page it leads to, and ServicePageListener reads it back; on
            // page 0 this is -1, but the arrow is disabled.
            servicePrevButton.putClientProperty("screen", screen - 1);
            goodPanel.getPanel().add(servicePrevButton, "1,1,f,f");
            {
                ClickButton snb;
                if ((snb = serviceNextButton) == null) {
                    snb = (ClickButton) goodPanel.getWidget("serviceNextButton").getWidget();
                    snb.addActionListener(new ServicePageListener());
                    serviceNextButton = snb;
                }

            }
            serviceNextButton.setEnabled((screen + 1) < screenCount);
            serviceNextButton.putClientProperty("screen", screen + 1);
            goodPanel.getPanel().add(serviceNextButton, "1,17,f,f");
        }
        int i = 0;
        for (Data data : list) {
            Map<String, InputElement> attrs = StoreHelper.convert(data.getElements());
            // Only indices from startIndex up to startIndex + buttonCount - 1 are placed; the
            // other buttons stay off the panel.
            if (i >= startIndex && (i - startIndex) < buttonCount) {

                String name = "<html><p align=center>" + attrs.get("name").getValue();

                // Found by index i, matching the copies buildServiceButtons names as template name
                // plus index.
                final ClickButton cb = (ClickButton) goodPanel.getChildWidgetByName("goodButton" + i).getWidget();
                cb.setText(name);
                // Only entries whose "allow-change-state" is "1" get the entry and a fresh
                // ItemActionListener here.
                if (attrs.get("allow-change-state") != null && "1".equals(attrs.get("allow-change-state").getValue())) {
                    cb.putClientProperty("data", data);
                    SkinUiUtils.replaceActionListener(cb, new ItemActionListener());
                }
                // Rows step by two from 1, plus 2 when arrows are shown. Because startIndex is a
                // multiple of buttonCount, i % buttonCount is the slot on the page. Example with 7
                // per page: i = 9 gives (2 << 1) + 1 + 2 = 7.
                int posY = (((i % buttonCount) << 1) + 1 + addPos);
                goodPanel.getPanel().add(cb, "1," + posY);
            }
            i++;
        }
        ((JLabel) serviceListLabel.getWidget()).setText(MessageBundles.getMessage("Screen.communal.title.service"));
        goodPanel.getPanel().setVisible(true);
    }

    /**
     * Pages the cart the same way as renderServices. Arrows span columns 1 to 3, entry buttons go
     * in column 1 and delete buttons in column 3. It also totals every cart entry, not just the
     * shown page, and sets the Next button and the cart title from that total.
     */
    private void renderCart(int screen) {
        cartPanel.getPanel().setVisible(false);
        cartPanel.getPanel().removeAll();
        int buttonCount = 9;
        int startIndex = 0;
        int addPos = 0;
        List<Data> list = new LinkedList<Data>(selectedData);
        if (list.size() > 9) {
            addPos = 2;
            buttonCount = 7;
            int screenCount = list.size() / buttonCount + (list.size() % buttonCount > 0 ? 1 : 0);
            startIndex = screen * buttonCount;
            {
                ClickButton cpb;
                if ((cpb = cartPrevButton) == null) {
                    cpb = (ClickButton) cartPanel.getWidget("cartPrevButton").getWidget();
                    cpb.addActionListener(new CartPageListener());
                    cartPrevButton = cpb;
                }

            }
            cartPrevButton.setEnabled(screen > 0);
            cartPrevButton.putClientProperty("screen", screen - 1);
            cartPanel.getPanel().add(cartPrevButton, "1,1,3,1" + ",f,f");
            {
                ClickButton cnb;
                if ((cnb = cartNextButton) == null) {
                    cnb = (ClickButton) cartPanel.getWidget("cartNextButton").getWidget();
                    cnb.addActionListener(new CartPageListener());
                    cartNextButton = cnb;
                }

            }
            cartNextButton.setEnabled((screen + 1) < screenCount);
            cartNextButton.putClientProperty("screen", screen + 1);
            cartPanel.getPanel().add(cartNextButton, "1,17,3,17" + ",f,f");
        }
        Sum sum = new Sum();
        int i = 0;
        for (Data data : list) {
            Map<String, InputElement> attrs = StoreHelper.convert(data.getElements());
            Sum s;
            if ((attrs.get("summ") != null) && (attrs.get("summ").getValue() != null)
                    && (!attrs.get("summ").getValue().trim().isEmpty())) {
                // Commas are read as decimal points, so "12,50" parses to 12.5; a non-numeric
                // value throws NumberFormatException.
                s = new Sum(Double.parseDouble(attrs.get("summ").getValue().replace(',', '.')));
            } else {
                s = new Sum();
            }
            sum = sum.add(s);
            if (i >= startIndex && (i - startIndex) < buttonCount) {
                String name = "<html><p align=center>" + attrs.get("name").getValue();
                if (attrs.get("summ") != null) {
                    // Added whenever the "summ" attribute exists, even when blank (then it shows
                    // the empty Sum); spaces become &nbsp; so the amount stays on one line in the
                    // HTML text.
                    name += ("(" + MessageBundles.getMessage("Screen.communal.title.amount") + " " + s + ")").replace(" ", "&nbsp;");
                }
                final ClickButton cb = (ClickButton) cartPanel.getChildWidgetByName("cartButton" + i).getWidget();
                cb.setText(name);
                cb.putClientProperty("data", data);
                // Every cart button gets a handler, but ItemActionListener acts on it only when
                // "action" is "edit", since the entry is not in unselectedData.
                SkinUiUtils.replaceActionListener(cb, new ItemActionListener());
                if (attrs.get("editable") != null && "1".equals(attrs.get("editable").getValue())) {
                    cb.putClientProperty("action", "edit");
                }
                int posY = (((i % buttonCount) << 1) + 1 + addPos);
                cartPanel.getPanel().add(cb, "1," + posY);
                final ClickButton cbd = (ClickButton) cartPanel.getChildWidgetByName("deleteButton" + i).getWidget();
                if (attrs.get("allow-change-state") != null && "1".equals(attrs.get("allow-change-state").getValue())) {
                    cbd.putClientProperty("data", data);
                    SkinUiUtils.replaceActionListener(cbd, new ItemActionListener());
                } else {
                    cbd.putClientProperty("data", data);
                    // Without "allow-change-state", the delete button still carries the entry, but
                    // its handler is replaced with null rather than ItemActionListener.
                    SkinUiUtils.replaceActionListener(cbd, (ActionListener) null);
                }
                cbd.putClientProperty("action", "remove");
                cartPanel.getPanel().add(cbd, "3," + posY);
            }
            i++;
        }
        // Next needs a non-empty total; with "#no-sum", any non-empty cart also enables it.
        navigation.getNextButton().setEnabled(!sum.isEmpty());
        if (hasNoSum && !list.isEmpty()) {
            navigation.getNextButton().setEnabled(true);
        }
        ((JLabel) selectedServicesLabel.getWidget())
                .setText(MessageFormat.format(MessageBundles.getMessage("Screen.communal.title.cart"), sum));
        cartPanel.getPanel().setVisible(true);
    }

    /**
     * Turns a click on an entry or delete button into an "Edit" action. The entry goes under
     * "#selected" when it is in the service list or the button is marked "edit", and under
     * "#removed" for a "remove" button; other clicks do nothing. The action is sent with an
     * EnableButtonTask that re-enables the clicked button when run.
     */
    final class ItemActionListener implements ActionListener {
        @Override
        public final void actionPerformed(ActionEvent e) {
            final JButton b = (JButton) e.getSource();
            Object obj;
            if ((obj = b.getClientProperty("data")) instanceof Data) {
                Map<String, Object> dt = new HashMap<String, Object>();
                Data d = (Data) obj;
                // The unselected test comes first, so service buttons need no "action" property.
                if (unselectedData.contains(d) || "edit".equals(b.getClientProperty("action"))) {
                    dt.put("#selected", d);
                } else if ("remove".equals(b.getClientProperty("action"))) {
                    dt.put("#removed", d);
                } else {
                    return;
                }
                listener.onAction("Edit", dt, new EnableButtonTask(b));
            }
        }
    }

    /**
     * Runnable handed to the listener with the action; run re-enables the stored button and does
     * nothing when it is null.
     */
    final class EnableButtonTask implements Runnable {
        private final JButton button;

        public EnableButtonTask(JButton button) {
            this.button = button;
        }

        @Override
        public final void run() {
            if (button != null) {
                button.setEnabled(true);
            }
        }

    }

    /**
     * Replaces goodPanel's entry buttons with ncellCount copies of its first cell template. Each
     * copy is named template name plus index and takes the template's class and properties.
     * Without templates, it returns and leaves the panel unchanged; errors go to ProblemNotifier
     * and are swallowed.
     */
    private void buildServiceButtons(int ncellCount) {
        cellCount = ncellCount;
        if (goodPanel == null || goodPanel.getCellTemplatesMap() == null || goodPanel.getCellTemplatesMap().isEmpty()) {
            return;
        }
        try {
            for (Widget child : goodPanel.getRealChildWidgets()) {
                // The paging arrows are kept, so their fields and listeners stay valid across
                // rebuilds.
                if (!("serviceNextButton".equals(child.getName()) || "servicePrevButton".equals(child.getName()))) {
                    goodPanel.removeChildWidget(child);
                }
            }

            // only the first cell template is copied
            for (String cellTemplate : goodPanel.getCellTemplatesMap().keySet()) {
                Button buttonTemplateWidget = (Button) goodPanel.getChildWidgetByName(cellTemplate);
                for (int i = 0; i < cellCount; i++) {
                    Button nCopyItem = new Button(goodPanel, cellTemplate + i, "", buttonTemplateWidget.getClassName());
                    for (String key : buttonTemplateWidget.getProperties().keySet()) {
                        nCopyItem.setProperty(key, buttonTemplateWidget.getProperties().get(key));
                    }
                    // Initial row (i << 1) + 1, so i = 2 gives row 5; renderServices re-adds each
                    // shown button at its page row.
                    goodPanel.addChild(nCopyItem, "1," + ((i << 1) + 1));
                }
                break;
            }
        } catch (Exception e) {
            ProblemNotifier.notifyError(e);
        }
    }

    /**
     * Works like buildServiceButtons but for cartPanel, and it copies every cell template, since
     * renderCart looks up both "cartButton" and "deleteButton" copies by index.
     */
    private void buildCartButtons(int ncellCount) {
        cellCount = ncellCount;
        if (cartPanel == null || cartPanel.getCellTemplatesMap() == null || cartPanel.getCellTemplatesMap().isEmpty()) {
            return;
        }
        try {
            for (Widget child : cartPanel.getRealChildWidgets()) {
                if (!("cartNextButton".equals(child.getName()) || "cartPrevButton".equals(child.getName()))) {
                    cartPanel.removeChildWidget(child);
                }
            }

            for (String cellTemplate : cartPanel.getCellTemplatesMap().keySet()) {
                Button buttonTemplateWidget = (Button) cartPanel.getChildWidgetByName(cellTemplate);
                for (int i = 0; i < cellCount; i++) {
                    Button nCopyItem = new Button(cartPanel, cellTemplate + i, "", buttonTemplateWidget.getClassName());
                    for (String key : buttonTemplateWidget.getProperties().keySet()) {
                        nCopyItem.setProperty(key, buttonTemplateWidget.getProperties().get(key));
                    }
                    // All copies start in column 1; renderCart moves the delete buttons to column
                    // 3.
                    cartPanel.addChild(nCopyItem, "1" + "," + ((i << 1) + 1));
                }
            }
        } catch (Exception e) {
            ProblemNotifier.notifyError(e);
        }
    }

    /**
     * Shares its field with renderServices, so the page listener is attached once, whichever path
     * fetches the button first.
     */
    private ClickButton getServiceNextButton() {
        if (serviceNextButton == null) {
            serviceNextButton = (ClickButton) goodPanel.getWidget("serviceNextButton").getWidget();
            serviceNextButton.addActionListener(new ServicePageListener());
        }
        return serviceNextButton;
    }

    private ClickButton getServicePrevButton() {
        if (servicePrevButton == null) {
            servicePrevButton = (ClickButton) goodPanel.getWidget("servicePrevButton").getWidget();
            servicePrevButton.addActionListener(new ServicePageListener());
        }
        return servicePrevButton;
    }

    /**
     * Same lazy fetch for the cart arrow, sharing its field with renderCart.
     */
    private ClickButton getCartNextButton() {
        if (cartNextButton == null) {
            cartNextButton = (ClickButton) cartPanel.getWidget("cartNextButton").getWidget();
            cartNextButton.addActionListener(new CartPageListener());
        }
        return cartNextButton;
    }

    private ClickButton getCartPrevButton() {
        if (cartPrevButton == null) {
            cartPrevButton = (ClickButton) cartPanel.getWidget("cartPrevButton").getWidget();
            cartPrevButton.addActionListener(new CartPageListener());
        }
        return cartPrevButton;
    }

    /**
     * Re-renders the service panel at the page number renderServices stored on the clicked arrow.
     */
    final class ServicePageListener implements ActionListener {
        @Override
        public final void actionPerformed(ActionEvent e) {
            goodPanel.getPanel().setVisible(false);
            final ClickButton cb = (ClickButton) e.getSource();
            Integer screen = (Integer) cb.getClientProperty("screen");
            renderServices(screen);
        }

    }

    /**
     * Re-renders the cart page stored on the arrow; renderCart also recomputes the total and the
     * Next button state.
     */
    final class CartPageListener implements ActionListener {
        @Override
        public final void actionPerformed(ActionEvent e) {
            final ClickButton cb = (ClickButton) e.getSource();
            Integer screen = (Integer) cb.getClientProperty("screen");
            renderCart(screen);
        }

    }
}
