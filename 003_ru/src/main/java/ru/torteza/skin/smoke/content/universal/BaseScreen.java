/*
 * Base controller for skin screens. Construction builds the widget tree named by the screen key
 * and collects its sub-blocks: content and generated panels, change and weather sidebars, banner,
 * navigation, a header with language and offer buttons, unit and title labels, and up to five
 * information labels. init then fills them from the screen description and init data: locale,
 * localized texts, dealer details, titles, navigation button types, weather, and the allowed notes
 * and coins. Navigation and header buttons raise named actions ("Next", "Prev", "Exit") through
 * the action notifier, which reaches the listener passed to setListener; language and offer clicks
 * go to every menu listener in the shared set. refreshLocale reads the stored init data, so it
 * only works after init has run.
 */
package ru.torteza.skin.smoke.content.universal;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.syvovio.gui.Controller;
import org.syvovio.gui.Widget;
import org.syvovio.gui.WidgetFactory;
import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.bundle.RefsHelper;
import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.content.MenuRedirectListener;
import ru.torteza.gui.screen.menu.MenuLayerListener;
import ru.torteza.gui.utils.ScreenLocalisationUtil;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.input.InputComponent;
import ru.torteza.gui2.screen.input.InputComponentListener;
import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.gui2.screen.listener.ng.ButtonActionListener;
import ru.torteza.gui2.screen.listener.ng.CommonActionNotifier;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.screen.Event;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.skin.smoke.SmokeSkin;
import ru.torteza.skin.smoke.content.header.HeaderLanguageScreen;
import ru.torteza.skin.smoke.content.header.PaginatedNavigationScreen;
import ru.torteza.skin.smoke.content.header.TextConsumer;
import ru.torteza.skin.smoke.content.sidebar.ChangeScreen;
import ru.torteza.skin.smoke.content.sidebar.WeatherScreen;
import ru.torteza.skin.smoke.content.universal.binding.DealerInfo;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.SkinUiUtils;
import ru.torteza.skin.smoke.utils.WidgetLocalizer;

public class BaseScreen extends Controller implements CommonScreen {
    /**
     * Serves as both the widget-tree key and the instance name; the no-arg constructor keeps this
     * default but builds no tree.
     */
    protected String screenKey = "BaseScreen";

    protected JPanel panel;
    protected Panel rootPanel;
    protected HeaderLanguageScreen headerPanel;
    protected Panel contentPanel;
    protected Panel generatedPanel;

    /**
     * Replaced in the constructor by the banner panel found inside the top panel.
     */
    protected ImagePanel imagePanel = new ImagePanel();

    protected PaginatedNavigationScreen navigation;
    /**
     * Holds the header's next button when the header provides one; the navigation's own next
     * button is hidden in that case.
     */
    protected ClickButton headerButton;
    protected ChangeScreen changeScreen;
    protected WeatherScreen weatherScreen;

    protected ScreenInit screenInit;

    /**
     * Handed to menuRedirectListener at construction and iterated by the language and offer
     * handlers.
     */
    protected Set<MenuLayerListener> menuListeners;
    protected MenuRedirectListener menuRedirectListener;

    private Label cashUnitsLabel;

    private Label coinUnitsLabel;

    private Label titleScreenLabel;

    protected ActionNotifier actionNotifier;

    /**
     * Holds whichever of informationLabel0 to informationLabel4 exist, in index order.
     */
    protected List<Label> informationLabels;

    /**
     * Creates only the listener set and the redirect listener, so panel, notifier and sub-block
     * fields stay null.
     */
    public BaseScreen() {
        this.menuListeners = new HashSet<MenuLayerListener>();
        this.menuRedirectListener = new MenuRedirectListener(this.menuListeners);
    }

    /**
     * Requires both the content panel and the navigation block.
     */
    public BaseScreen(String nScreenKey) throws Exception {
        this(nScreenKey, true);
    }
    public BaseScreen(String nScreenKey, boolean contentRequier) throws Exception {
        this(nScreenKey, contentRequier, true);
    }
    public BaseScreen(String nScreenKey, boolean contentRequier, boolean navigationRequier) throws Exception {
        this.screenKey = nScreenKey;
        // The notifier starts with an empty component list; setListener later attaches the screen
        // listener to it.
        this.actionNotifier = new CommonActionNotifier();
        ((CommonActionNotifier)this.actionNotifier).setComponents(new ArrayList<>());
        this.menuListeners = new HashSet<MenuLayerListener>();
        this.menuRedirectListener = new MenuRedirectListener(this.menuListeners);
        // Builds the tree registered under the screen key with an empty data model; any failure
        // propagates out of the constructor.
        this.rootPanel = (Panel) WidgetFactory.getInstance().constructWidget(this.screenKey, this.screenKey, new MapDataModel(), null);
        // формируем контент панель и экран
        this.panel = (JPanel) rootPanel.getWidget();
        // When contentRequier is false, a missing contentPanel leaves the field null; otherwise
        // the mandatory lookup is used.
        if (!contentRequier) {
            // поиск панели не обязателен
            this.contentPanel = Panel.findOptionWidgetInParent("contentPanel", rootPanel);
        } else {
            // поиск панели обязателен
            this.contentPanel = (Panel) Widget.findWidgetInParent("contentPanel", rootPanel);
        }
        this.generatedPanel = Panel.findOptionWidgetInParent("generatedPanel", rootPanel);
        // верхняя панель
        Panel topWidgetPanel = (Panel) Widget.findWidgetInParent("topPanel", rootPanel);
        // The sidebar wrappers are created only when their panels exist, so changeScreen and
        // weatherScreen may be null later.
        if (topWidgetPanel.getChildWidgetByName("changePanel") != null) {
            this.changeScreen = new ChangeScreen(topWidgetPanel);
        }
        if (topWidgetPanel.getChildWidgetByName("weatherPanel") != null) {
            this.weatherScreen = new WeatherScreen(topWidgetPanel);
        }
        this.imagePanel = SkinUiUtils.findBannerPanel(topWidgetPanel);
        // формируем блок навигации
        if (navigationRequier) {
            // поиск панели обязателен
            this.navigation = new PaginatedNavigationScreen(
                (Panel) Widget.findWidgetInParent("Navigation", rootPanel)
            );
        } else {
            // поиск панели не обязателен
            Panel navPanel = Panel.findOptionWidgetInParent("Navigation", rootPanel);
            if (navPanel != null) {
                this.navigation = new PaginatedNavigationScreen(navPanel);
            }
        }
        // формируем блок центральный
        if (rootPanel.getWidget("Header") != null) {
            Panel headerSkinPanel = (Panel) rootPanel.getWidget("Header");
            this.headerPanel = new HeaderLanguageScreen(
                headerSkinPanel,
                new LanguageListener(),
                new OfferListener2()
            );
            // No constructor sets headerButton before this point, so the header's next button is
            // adopted whenever it exists.
            if (this.headerButton == null) {
                if (this.headerPanel.getNextHeaderButton() != null) {
                    this.headerButton = this.headerPanel.getNextHeaderButton();
                    if (this.navigation != null) {
                        this.navigation.setNextVisible(false);
                    }
                }
            }
        }
        // определяем блок с единицами измерения
        this.cashUnitsLabel = (Label) Widget.findOptionWidgetInParent("cashUnitsLabel", rootPanel);
        this.coinUnitsLabel = (Label) Widget.findOptionWidgetInParent("coinUnitsLabel", rootPanel);
        // блок с заголовком экрана
        this.titleScreenLabel = (Label) Widget.findOptionWidgetInParent("titleScreenLabel", rootPanel);
        // информационные метки
        this.informationLabels = new ArrayList<Label>();
        // Gaps are skipped: if only labels 0 and 3 exist, the list has two elements.
        for (int i = 0; i < 5; i++) {
            Label l = (Label) Widget.findOptionWidgetInParent("informationLabel"+i, rootPanel);
            if (l != null) {
                this.informationLabels.add(l);
            }
        }
    }
    /**
     * формирование начального состояния блока навигации
     */
    public final void setupNavigation() {
        // Wires Exit, Next and Back to named actions on the shared notifier and shows all three,
        // including Next even when the constructor hid it for a header button.
        if (this.navigation != null) {
            this.navigation.setNextVisible(false);
            this.navigation.setExitActionListener(new ButtonActionListener("Exit", this.actionNotifier), true);
            this.navigation.setExitVisible(true);
            this.navigation.setNextActionListener(new ButtonActionListener("Next", this.actionNotifier), true);
            this.navigation.setNextVisible(true);
            this.navigation.setBackActionListener(new ButtonActionListener("Prev", this.actionNotifier), true);
            this.navigation.setBackVisible(true);
        }
    }

    /**
     * инициализация состояния экрана
     *
     * @param sd screen description
     * @param si screen init data
     *
     * @throws InitException exception
     */
    @Override
    public void init(ScreenDescription sd, ScreenInit si) throws InitException {
        // Any exception is reported, and the remaining steps are skipped, leaving the screen
        // partly initialised.
        try {
            // переданные параметры в контроллер
            this.screenInit = si;
            // установка языкового бандла
            MessageBundles.setLocale(si.getLocale());
            // применяем локализацию к блоку
            WidgetLocalizer.localize(rootPanel);
            // заполняе светлые объекты реквизитами диллера
            DealerInfo.setDealerInfos(this.informationLabels, this.screenInit.getDealer());

            // заголовок экрана
            if (titleScreenLabel != null) {
                 ((JLabel)this.titleScreenLabel.getWidget()).setText(
                     ScreenLocalisationUtil.chooseText(sd.getTitle(), sd.getTitleId())
                 );
            }
            // задание активнсти экрана
            if (this.actionNotifier != null) {
                this.actionNotifier.init();
            }
            // блок с кнопками далее, закрыть, назад
            // обновляем состояние
            SkinUiUtils.updateNextButton(this.headerButton, sd.getButtons());
            // Back and Exit take their button types from the description by action name, then
            // every navigation component is deselected.
            if (this.navigation != null) {
                this.navigation.setBackButtonType(sd, "Prev");
                this.navigation.setExitButtonType(sd, "Exit");
                SkinUiUtils.deselectWidgets(this.navigation.getPanel().getComponents());
            }
            // обновление локали
            refreshLocale();
            // The header block is redrawn after refreshLocale: the selection is cleared, the
            // current language is marked, and the title is set.
            if (this.headerPanel != null) {
                SkinUiUtils.deselectWidgets(this.headerPanel.getPanel().getComponents());
                this.headerPanel.selectLanguage(si.getLocale(), si.getLocale());
                // устанавливаем заголовок
                String title;
                title = si.getService().getInvitation();
                // Falls back to the service's localized name when the invitation text is null or
                // empty; the icon path is the skin's service icon folder followed by the service
                // image name.
                if (title==null||title.isEmpty())
                    title = RefsHelper.get(si.getService(), si.getLocale()).getName();
                this.headerPanel.setHeader(title, SmokeSkin.SERVICE_ICON_PATH+si.getService().getImage());
            }
            // блок с надписью сдачи
            if (this.changeScreen != null) {
                this.changeScreen.getPanel().setVisible(false);
            }
            // блок с информацией о времени и погоде
            if (this.weatherScreen != null) {
                // The weather panel is hidden while city and weather are updated and then shown
                // again; refresh handles its own errors, so the panel reappears even without
                // weather data.
                this.weatherScreen.getPanel().setVisible(false);
                // The city is written only when both the point and its city are present; otherwise
                // the earlier text remains.
                if (this.screenInit.getPoint() != null) {
                    if (si.getPoint().getCity() != null) {
                        this.weatherScreen.setCity(this.screenInit.getPoint().getCity());
                    }
                }
                this.weatherScreen.refresh();
                this.weatherScreen.getPanel().setVisible(true);
            }
            if (this.navigation != null) {
                // Dealer details go into the navigation info label only when both the label and
                // the dealer exist.
                if ((this.navigation.getInfoLabel() != null) && (this.screenInit.getDealer() != null)) {
                    DealerInfo.setDealerInfo(this.navigation.getInfoLabel(), this.screenInit.getDealer());
                }
            }
            // сброс единственной кнопки внитри блока
            resetButton(headerButton);
            //
            // блок с разрешенными единицами измерения
            //
            // разрешенные купюры
            if (this.cashUnitsLabel != null) {
                // The allowed notes are formatted into one string and passed as the single
                // MessageFormat argument of the localized pattern; coins are handled the same way
                // below.
                String noteStr = SkinUiUtils.formatCashUnits(si.getAllowedNotes());
                ((JLabel)this.cashUnitsLabel.getWidget()).setText(
                    MessageFormat.format(
                        MessageBundles.getMessage("Screen.std.cash.units"),
                        noteStr
                    )
                );
            }
            // разрешенные монеты
            if (this.coinUnitsLabel != null) {
                String coinStr = SkinUiUtils.formatCashUnits(si.getAllowedCoins());
                ((JLabel) this.coinUnitsLabel.getWidget()).setText(
                    MessageFormat.format(
                        MessageBundles.getMessage("Screen.std.coin.units"),
                        coinStr
                    )
                );
            }
        } catch (Exception ex) {
            ProblemNotifier.notifyError(ex);
        }
    }

    /**
     * Reads the locale from screenInit, so it only works after init has stored it.
     */
    private void refreshLocale() {
        refreshLocale(this.screenInit.getLocale());
    }

    /**
     * Sets the bundle locale, re-lays out the navigation and refreshes the weather; it does not
     * re-localize the widget tree.
     */
    private void refreshLocale(Locale locale) {
        MessageBundles.setLocale(locale);
        if (this.navigation != null) {
            this.navigation.refreshLayout();
        }
        if (this.weatherScreen != null) {
            this.weatherScreen.refresh();
        }
    }

    /**
     * Handles a language key: the part before '_' is the language, and the part after it is the
     * country, or the current screen country when absent; for example, "de" with a screen locale
     * of ru_RU gives de_RU. The locale is applied and refreshed, then every menu listener receives
     * the raw key.
     */
    public final class LanguageListener implements TextConsumer {
        protected LanguageListener() {
        }

        /**
         *
         * @param lang
         *           language key
         */
        @Override
        public final void accept(final String lang) {
            // меняем язык
            String[] split = lang.split("_");
            Locale nLocale;
            // screenInit keeps its original locale, so a later init or the no-argument
            // refreshLocale goes back to it.
            MessageBundles.setLocale(nLocale = new Locale(split[0], split.length > 1 ? split[1] : screenInit.getLocale().getCountry()));
            // обновляем локаль
            refreshLocale(nLocale);
            // уведомляем слушателей
            for (MenuLayerListener ml : menuListeners) {
                (ml).onLanguage(lang);
            }
        }
    }

    /**
     * Forwards an offer click to every registered menu listener and ignores the event details.
     */
    final class OfferListener2 implements ActionListener {
        private OfferListener2() {
        }

        /**
         *
         * @param e
         *           event
         */
        @Override
        public final void actionPerformed(final ActionEvent e) {
            // уведомляем слушателей
            for (MenuLayerListener mll :  menuListeners) {
                (mll).onOffer();
            }
        }
    }

    /**
     * событие изменения данных внутри полей
     */
    protected void onInputChanged() {
        // do nothing in this function
    }

    /**
     * onChange calls the overridable onInputChanged hook; onSelect does nothing, so subclasses
     * that need selection handling provide it themselves.
     */
    public class InputChangeListener implements InputComponentListener {
        protected InputChangeListener() {
        }

        @Override
        public void onSelect(InputComponent component, InputFieldModel model, Keyboard keyboard) {
            // для каждого отдельного случая должен формироваться индивидуальные
            // обработчики
        }

        @Override
        public void onChange() {
            // переопределение в наследниках
            onInputChanged();
        }
    }

    @Override
    public void setListener(final ScreenListener listener) {
        // Only a CommonActionNotifier can take a listener; after the no-arg constructor the
        // notifier is null, and the call does nothing.
        if (this.actionNotifier instanceof CommonActionNotifier) {
            ((CommonActionNotifier) this.actionNotifier).setListener(listener);
        }
    }

    @Override
    public KeyboardListener getKeyboardListener() {
        return null;
    }

    @Override
    public JPanel getPanel() {
        // Null when the screen was built with the no-arg constructor.
        return panel;
    }

    @Override
    public void onEvent(final Event e) {
    }

    @Override
    public ActionNotifier getActionNotifier() {
        return null;
    }

    /**
     * обновление кнопки перехода на следующий экран
     *
     * @param sd описание экрана
     * @param nextListener слушатель события переход на следующий экран
     */
    public final void updateButtons(
        final ScreenDescription sd,
        final ActionListener nextListener
    ) {
        // Without a header button nothing changes; with a null description, only the action
        // listener is replaced.
        if (headerButton != null) {
            if (sd != null) {
                SkinUiUtils.updateNextButton(headerButton, sd.getButtons());
            }
            SkinUiUtils.replaceActionListener(headerButton, nextListener);
        }
    }


    /**
     * контроль параметров передаваемых на экран
     *
     * @param sd параметры
     *
     * @throws InitException exception
     */
    public static void validateDescription(
        final ScreenDescription sd
    ) throws InitException {
        // A missing sequence raises NullPointerException, while an absent or empty field list
        // raises InitException; sd itself must be non-null.
        if (sd.getSequence() == null) {
            throw new NullPointerException("Field sequence is not specify");
        }
        Boolean fieldsAbsent;
        fieldsAbsent = sd.getSequence().getFields() == null
            || sd.getSequence().getFields().isEmpty();
        if (fieldsAbsent) {
            throw new InitException("Screen must have one field");
        }
    }

    /**
     * замена действий для кнопки на переход к следующему экрану
     *
     * @throws Exception exception
     */
    public final void bindNextAction() throws Exception {
        // Points the header next button at the "Next" action of the notifier, then re-localizes
        // and deselects it.
        if (headerButton != null) {
            SkinUiUtils.replaceActionListener(
                headerButton,
                new ButtonActionListener("Next", actionNotifier)
            );
            resetButton(headerButton);
        }
    }

    /**
     * сброс состояния кнопки
     *
     * @param button кнопка
     * @throws Exception exception
     */
    public static void resetButton(ClickButton button) throws Exception {
        // Works through the Button widget stored under the "widget" client property; a button
        // without it is left unchanged, otherwise the widget is re-localized and deselected.
        if (button != null) {
            if (button.getClientProperty("widget") != null) {
                Button widgetButton;
                widgetButton = (Button) button.getClientProperty("widget");
                WidgetLocalizer.localize(widgetButton);
                widgetButton.setSelected(false);
            };
        };

    }

}
