/*
 * Topping screen for a coffee order: it shows the cup image of the chosen drink, builds one
 * numeric input for each field of the screen sequence, and lets the next button be used only while
 * every input is valid. Next, back and exit buttons all report to a private CommonActionNotifier,
 * which also receives the screen listener and the input components, while getActionNotifier
 * returns null. Value changes flow from each component through ToppingInputListener back to
 * onInputChanged.
 */
package ru.torteza.skin.smoke.content.universal.coffee;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.syvovio.gui.util.XmlguiImageStore;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.input.InputComponent;
import ru.torteza.gui2.screen.input.InputComponentListener;
import ru.torteza.gui2.screen.input.NumericInputComponent;
import ru.torteza.gui2.screen.input.NumericInputComponentB;
import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.gui2.screen.listener.ng.ButtonActionListener;
import ru.torteza.gui2.screen.listener.ng.CommonActionNotifier;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.field.Field;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.skin.smoke.content.universal.BaseScreen;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.SkinUiUtils;

public final class CoffeeToppingScreen extends BaseScreen{

    private final Panel coffeePanel;
    /**
     * Never shown; it is only handed to the numeric input components as their label.
     */
    private final JLabel hiddenLabel = new JLabel();

    /**
     * Receives every navigation action of this screen; setListener forwards the screen listener to
     * it.
     */
    private final CommonActionNotifier actionNotifier2;
    private LinkedList<InputComponent> inputComponents;
    /**
     * Reassigned for each field, so after init it holds the component of the last field.
     */
    private NumericInputComponent numericInput;

    private ImagePanel toppingBannerPanel;

    public CoffeeToppingScreen() throws Exception {
        super("CoffeeToppingScreen");
        hiddenLabel.setVisible(false);

        actionNotifier2 = new CommonActionNotifier();

        // When the layout has its own header button, the navigation bar's next button is hidden;
        // otherwise the navigation next button is reused as the header button.
        if (headerButton != null) {
            navigation.setNextVisible(false);
        } else {
            headerButton = navigation.getNextButton();
        }
        headerButton.setVisible(true);
        headerButton.addActionListener(new ButtonActionListener("Next", actionNotifier2));
        toppingBannerPanel = SkinUiUtils.findBannerPanel(contentPanel);

        navigation.setExitActionListener(new ButtonActionListener("Exit", actionNotifier2), false);
        navigation.setBackActionListener(new ButtonActionListener("Prev", actionNotifier2), false);

        coffeePanel = Panel.findOptionWidgetInParent("coffeePanel", contentPanel);
    }

    @Override
    public final void init(ScreenDescription sd, ScreenInit si) throws InitException {
        super.init(sd, si);
        MessageBundles.setLocale(si.getLocale());

        // Fills the topping banner panel and the top image panel, each with its own placement key.
        BannerPlacer.placeBanner(toppingBannerPanel, si.getService(), menuRedirectListener, true, "TOPPING", "TOPPING");
        BannerPlacer.placeBanner(imagePanel, si.getService(), menuRedirectListener, true, "TOP", "TOP");

        List<NumericField> numerics = new LinkedList<NumericField>();

        // Every initialized field (sugar, then the topping number) must be Numeric or init fails.
        // When there are no fields, no input component is created.
        if (sd.getSequence().getFields() != null) {
            for (Field field : sd.getSequence().initFields(ScreenUtil.toModel(si.getData()))) {
                if (field.getType() != FieldType.Numeric) {
                    throw new InitException("Field has wrong type");
                }
                numerics.add((NumericField) field);
            }
        }

        // The next button is enabled here, but onInputChanged at the end of init resets it from
        // the validity of the inputs.
        updateButtons(sd, new ButtonActionListener("Next", actionNotifier2));
        headerButton.setEnabled(true);

        Map<String, Object> data = si.getData();
        // The cup icon is named by the "#drink-id" data value: id 12 loads
        // "icon/elements/coffee_cups/12.png", and a missing id becomes "null.png" through string
        // concatenation.
        ImageIcon cupIcon = XmlguiImageStore.getInstance().getIcon("icon/elements/coffee_cups/" + data.get("#drink-id") + ".png");
        showCupImage(cupIcon);


        inputComponents = new LinkedList<InputComponent>();

        for (NumericField numeric : numerics) {
            // Each component starts from the data value stored under its field's id and reports
            // changes to a new ToppingInputListener; the hidden label is shared by all of them.
            numericInput = new NumericInputComponentB(hiddenLabel, numeric, si.getData().get(numeric.getId()), new ToppingInputListener(), null, null);
            inputComponents.add(numericInput);
        }

        // The notifier is reset before it receives the freshly built components, and
        // onInputChanged then sets the initial state of the next button.
        actionNotifier2.init();
        actionNotifier2.setComponents(inputComponents);
        onInputChanged();

    }

    /**
     * Does nothing when the icon, the panel or the image is missing; the panel's widget must be an
     * ImagePanel.
     */
    private void showCupImage(ImageIcon cupImage) {
        if (cupImage != null && coffeePanel != null && cupImage.getImage() != null) {
            ImagePanel iconPanel = (ImagePanel) coffeePanel.getWidget();
            iconPanel.setImage(cupImage.getImage(), false);
        }
    }

    @Override
    public final void setListener(ScreenListener listener) {
        actionNotifier2.setListener(listener);
    }

    @Override
    public final KeyboardListener getKeyboardListener() {
        return null;
    }

    @Override
    public final ActionNotifier getActionNotifier() {
        return null;
    }

    /**
     * Forwards value changes from the numeric components to onInputChanged; selection events are
     * ignored.
     */
    final class ToppingInputListener implements InputComponentListener {

        private CoffeeToppingScreen owner;

        private ToppingInputListener() {
            owner = CoffeeToppingScreen.this;
        }


        @Override
        public final void onSelect(InputComponent component, InputFieldModel model, Keyboard keyboard) {/*NOP*/}

        @Override
        public final void onChange() {
            owner.onInputChanged();
        }
    }

    /**
     * Uses &= rather than && so isValid runs on every component. With one valid and one invalid
     * input res becomes false and the next button is disabled and hidden; with no inputs res stays
     * true and the button is shown.
     */
    @Override
    protected final void onInputChanged() {
        boolean res = true;

        for (InputComponent component : inputComponents) {
            res &= component.isValid();
        }

        headerButton.setEnabled(res);
        headerButton.setVisible(res);
    }
}
