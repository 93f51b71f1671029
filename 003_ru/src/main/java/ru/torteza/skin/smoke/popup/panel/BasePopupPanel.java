/*
 * Builds a popup panel from a named widget layout and, when init supplies the locale and service,
 * fills its standard parts: a top bar with optional weather block and banner, optional navigation
 * and header blocks, and up to three unit labels. The constructor only finds these parts and keeps
 * null for each optional one that is absent. init then localizes all widgets, writes the unit
 * texts, places the banner and refreshes each part that was found. Callers show the root Swing
 * panel returned by getPanel, and setListener only stores the listener in a protected field.
 */
package ru.torteza.skin.smoke.popup.panel;

import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.syvovio.gui.Controller;
import org.syvovio.gui.Widget;
import org.syvovio.gui.WidgetFactory;
import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.bundle.RefsHelper;
import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui.screen.popup.dialog.custom.PanelListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.skin.smoke.SmokeSkin;
import ru.torteza.skin.smoke.content.header.HeaderLanguageScreen;
import ru.torteza.skin.smoke.content.header.PaginatedNavigationScreen;
import ru.torteza.skin.smoke.content.sidebar.WeatherScreen;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.SkinUiUtils;
import ru.torteza.skin.smoke.utils.WidgetLocalizer;

/**
 * Базовый класс для всплывающих панелей
 */
public abstract class BasePopupPanel extends Controller implements CompletePanel {
    protected JPanel rootPanel;
    protected Panel widgetPanel;

    protected Panel contentPanel;
    protected CompleteInit completeInit;

    protected PanelListener listener;

    private WeatherScreen weatherBlock;
    private HeaderLanguageScreen headerBlock;
    protected PaginatedNavigationScreen navigationBlock;
    private ImagePanel logoPanel;

    protected Label cardUnitsLabel;
    protected Label cashUnitsLabel;
    protected Label coinUnitsLabel;

    /**
     * screenKey names both the widget and its layout; the "topPanel" lookup is used without a null
     * check, while contentPanel, Navigation, Header and the unit labels are optional.
     */
    public BasePopupPanel(String screenKey) throws Exception {
        this.widgetPanel = (Panel) WidgetFactory.getInstance().constructWidget(screenKey, screenKey, new MapDataModel(), null);
        this.rootPanel = (JPanel) this.widgetPanel.getWidget();

        Panel topWidgetPanel = (Panel) Widget.findWidgetInParent("topPanel", this.widgetPanel);
        // The weather block is created only when the top panel has a "weatherPanel" child.
        if (topWidgetPanel.getChildWidgetByName("weatherPanel") != null)
            this.weatherBlock = new WeatherScreen(topWidgetPanel);
        this.contentPanel = Panel.findOptionWidgetInParent("contentPanel", this.widgetPanel);

        this.logoPanel = SkinUiUtils.findBannerPanel(topWidgetPanel);

        // navi only tests whether the panel exists; the navigation block is then built from a
        // second lookup of the same name.
        Panel navi = Panel.findOptionWidgetInParent("Navigation", this.widgetPanel);
        if (navi != null)
            this.navigationBlock = new PaginatedNavigationScreen(
                    (Panel) Widget.findWidgetInParent("Navigation", this.widgetPanel));
        if (this.widgetPanel.getWidget("Header") != null)
            this.headerBlock = new HeaderLanguageScreen(
                (Panel) this.widgetPanel.getWidget("Header"), null, null);

        this.cardUnitsLabel = (Label) Widget.findOptionWidgetInParent("cardUnitsLabel", this.widgetPanel);
        this.cashUnitsLabel = (Label) Widget.findOptionWidgetInParent("cashUnitsLabel", this.widgetPanel);
        this.coinUnitsLabel = (Label) Widget.findOptionWidgetInParent("coinUnitsLabel", this.widgetPanel);
    }

    /**
     * An exception in any step is reported through ProblemNotifier and skips all later steps, so
     * the panel can be left partly initialised.
     */
    public void init(CompleteInit init) {
        try {
            this.completeInit = init;
            // The locale has to be set first, because localizing and every later message lookup go
            // through MessageBundles.
            MessageBundles.setLocale(init.getLocale());

            WidgetLocalizer.localize(this.widgetPanel);

            if (this.cashUnitsLabel != null) {
                // The allowed note denominations are formatted and inserted as argument {0} of the
                // localized template; coins follow the same pattern below.
                String note = SkinUiUtils.formatCashUnits(init.getAllowedNotes());
                ((JLabel) this.cashUnitsLabel.getWidget()).setText(MessageFormat.format(MessageBundles.getMessage("Screen.std.cash.units"), note));
            }

            if (this.cardUnitsLabel != null)
                ((JLabel) this.cardUnitsLabel.getWidget()).setText(MessageBundles.getMessage("Screen.std.payment.variant.help"));

            if (this.coinUnitsLabel != null) {
                String note = SkinUiUtils.formatCashUnits(init.getAllowedCoins());
                ((JLabel) this.coinUnitsLabel.getWidget()).setText(MessageFormat.format(MessageBundles.getMessage("Screen.std.coin.units"), note));
            }

            BannerPlacer.placeBanner(this.logoPanel, init.getService(), null, true, "TOP", "TOP");

            Point point = ReferenceManager.getInstance().getPoint();

            // The weather needs both the block and a known point; the panel stays hidden while the
            // city is changed and refreshed, then is shown again.
            if (this.weatherBlock != null && point != null) {
                this.weatherBlock.getPanel().setVisible(false);
                this.weatherBlock.setCity(point.getCity());
                this.weatherBlock.refresh();
                this.weatherBlock.getPanel().setVisible(true);
            }

            if (this.navigationBlock != null) {
                this.navigationBlock.refreshLayout();
                // After a layout refresh the Next button starts disabled.
                this.navigationBlock.setNextEnabled(false);
            }

            if (this.headerBlock != null) {
                // The header's language buttons are cleared first, then the init locale is marked,
                // passed for both arguments.
                SkinUiUtils.deselectWidgets(this.headerBlock.getPanel().getComponents());
                this.headerBlock.selectLanguage(init.getLocale(), init.getLocale());

                String title = init.getService().getInvitation();
                // Example: a service with a null or empty invitation shows its reference name in
                // the current locale as the title.
                if (title == null || title.isEmpty()) {
                    title = RefsHelper.get(init.getService(), init.getLocale()).getName();
                }
                // The icon path is the skin's service icon prefix joined with the service's image
                // name.
                this.headerBlock.setHeader(title, SmokeSkin.SERVICE_ICON_PATH + init.getService().getImage());
            }
        } catch (Exception e) {
            ProblemNotifier.notifyError(e);
        }
    }

    public JPanel getPanel() {
        return this.rootPanel;
    }

    @Override
    public void setListener(PanelListener listener) {
        this.listener = listener;
    }
}
