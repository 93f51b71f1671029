/*
 * Coffee choice screen built on the image selector screen: the constructor installs a binder
 * attached to the "ImageSelectorPanel" widget of the content panel, and the binder configures each
 * item button with per-drink icons, the shared item listener and the item it stands for.
 */
package ru.torteza.skin.smoke.content.universal.coffee;

import javax.swing.Icon;

import org.syvovio.gui.Widget;
import org.syvovio.gui.util.XmlguiImageStore;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.gui2.screen.listener.SelectorListener;
import ru.torteza.skin.smoke.content.universal.selector.ImageButtonSelector;
import ru.torteza.skin.smoke.content.universal.selector.ImageSelectorScreen;
import ru.torteza.skin.smoke.utils.SkinUiUtils;

public final class CoffeeSelectorScreen extends ImageSelectorScreen{

    public CoffeeSelectorScreen() throws Exception {
        super("CoffeeSelectorScreen");
        // Assigned after super(...) because the panel is looked up inside contentPanel, which must
        // already exist.
        selectorView = new CoffeeItemBinder(nextListener, (Panel) Widget.findWidgetInParent("ImageSelectorPanel", contentPanel));
    }

    final class CoffeeItemBinder extends ImageButtonSelector {

        private CoffeeSelectorScreen screen;

        public CoffeeItemBinder(SelectorListener listener, Panel nContentPanel) {
            super(listener, nContentPanel);

        }

        /**
         * Icon files are named by the item value: value "latte" loads
         * "icon/elements/coffee_icons/latte.png", plus "latte_press.png" for the pressed state.
         * The item is stored under the "item" client property so the listener can read it back,
         * and the button is enabled only when the item is.
         */
        @Override
        protected final void setupButton(ClickButton button, ComboBoxItem item) {

            button.setMultiClickThreshhold(1000);
            button.setEnabled(item.getItem().isEnable());
            SkinUiUtils.replaceActionListener(button, itemListener);

            Icon icon = XmlguiImageStore.getInstance().getIcon("icon/elements/coffee_icons/" + item.getValue() + ".png");
            button.setIcon(icon);
            icon = XmlguiImageStore.getInstance().getIcon("icon/elements/coffee_icons/" + item.getValue() + "_press.png");
            button.setPressedIcon(icon);
            button.putClientProperty("item", item);
        }
    }

}
