/*
 * Builds a search screen where text typed on a letter or digit on-screen keyboard flows through
 * one shared RotateKeyboardListener into a TextFieldModel. The model's change listener echoes the
 * text and reports it to the ScreenListener as an Edit action. Matching menu items come back
 * through updateData, which resets paging and selection and fills the result panel's buttons
 * starting at the current offset. Clicking a result marks it selected and enables the header
 * button, whose Next action redirects to the selected item's service, while the prev/next buttons
 * shift the offset one item at a time. init must run before input arrives, and setListener must
 * run before any typing or clicks are reported.
 */
package ru.torteza.skin.smoke.content.universal;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.content.menu.StateUtil;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.keyboard.letter.RotateKeyboardListener;
import ru.torteza.gui2.keyboard.loader.FileSetLoader;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonDynamicScreen;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.gui2.screen.listener.ng.CommonActionNotifier;
import ru.torteza.gui2.screen.textfield.FieldListener;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.gui2.screen.textfield.TextFieldModel;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.skin.smoke.content.keyboard.DigitalKeyboard;
import ru.torteza.skin.smoke.content.keyboard.LetterKeyboard;
import ru.torteza.skin.smoke.content.header.TextInput;
import ru.torteza.skin.smoke.content.menu.ButtonBinder;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.SkinUiUtils;
import ru.torteza.system.util.PathUtils;

/**
 * Screen for searching menu items by the entered text.
 * Uses a letter keyboard and a digital keyboard for input and
 * buttons for navigation within the found items.
 */
public final class SearchScreen extends BaseScreen implements CommonDynamicScreen {
	/** Virtual keyboard to input changing.*/
	private LetterKeyboard fileKeyboard;

	/** Panel to display items for user choice. */
	private Panel resultPanel;

	/** Button which help to navigate within item list. */
	private ClickButton nextItemButton;

	/** Button which help to navigate within item list. */
	private ClickButton prevItemButton;

	/** Input field placed over keyboard.*/
	private TextInput inputField;

	/** List of menu items for select. */
	private List<MenuItem> items;

	/** States of menu items. */
	private MenuItemState[] itemStates;

	/** Model of the entered text. */
	private InputFieldModel inputModel;

	/** Listener passing keyboard input to the input model. */
	private RotateKeyboardListener keyboardListener;

	/** Listener notified about screen actions. */
	private ScreenListener screenListener;

	/** Current offset on item navigation. */
	private int pageOffset = 0;

	/** Item which user choice. */
	private MenuItem selectedItem;

	/**
	 * Constructor may throw exception in cause to 'findComponentInParent'.
	 * @throws java.lang.Exception if occurs in constructor
	 */
	public SearchScreen() throws Exception {
		super("SearchScreen", false);
		// One listener is registered on both keyboards below, so digit and letter keys reach the
		// same model once init sets it.
		keyboardListener = new RotateKeyboardListener();
        
        resultPanel = (Panel) Widget.findWidgetInParent("ResultPanel", rootPanel);
        resultPanel.updateLayout();

		nextItemButton = (ClickButton) Widget.findComponentInParent("ItemNextButton", rootPanel);
		// Paging buttons start hidden; updateData and PageNavigationListener decide when they
		// appear.
		nextItemButton.setVisible(false);
		SkinUiUtils.replaceActionListener(nextItemButton,
			new PageNavigationListener("Next"));

		prevItemButton = (ClickButton) Widget.findComponentInParent("ItemPrevButton", rootPanel);
		prevItemButton.setVisible(false);
		SkinUiUtils.replaceActionListener(prevItemButton,
			new PageNavigationListener("Prev"));

		DigitalKeyboard digitalKeyboard;
		digitalKeyboard = new DigitalKeyboard(rootPanel);

		digitalKeyboard.addKeyboardListener(keyboardListener);
		// Letter layouts are loaded from resources/keyboards under the application home, using the
		// "smoke" set name.
		fileKeyboard = new LetterKeyboard(rootPanel,
			new FileSetLoader(new File(PathUtils.getAppHome(), "/resources/keyboards/"), "smoke")
		);
		fileKeyboard.addKeyboardListener(keyboardListener);
		// The header button comes from BaseScreen if it already holds one, else from a
		// "nextButton" in this layout; when found, the navigation's own Next is hidden so only one
		// is shown, otherwise the navigation's Next button is reused.
		if (headerButton == null) {
			headerButton = (ClickButton) Widget.findComponentInParent("nextButton", rootPanel);
		}
		if (headerButton != null) {
			navigation.setNextVisible(false);
		} else {
			headerButton = navigation.getNextButton();
		}

		// Its listener redirects to the selected item; it is hidden here and disabled again by
		// init and updateData until a result is chosen.
		if (headerButton != null) {
			headerButton.setVisible(false);
			SkinUiUtils.replaceActionListener(headerButton,
				new ItemActionListener("Next"));
		}

		panel.setVisible(true);
	}

	/** Shows the items of the current offset on the result panel buttons. */
	private void refreshLocale() {
		if (resultPanel == null) {
			log.info("ResultPanel not found in xml file");
			return;
		}
        Component[] floatActionMenuComponents;

		// The panel is hidden while buttons are rebound and made visible again on every exit path
		// after this point.
		resultPanel.getWidget().setVisible(false);
		if (((JPanel) resultPanel.getWidget()).getComponents() == null) {
			resultPanel.getWidget().setVisible(true);
			return;
		}

		// The k-th exact ClickButton shows items[pageOffset + k]; e.g. with offset 2 and four
		// buttons, items 2 to 5 are shown, and buttons past the end of the list are hidden without
		// advancing index.
		int index = pageOffset;
		for (Component hotItem : (floatActionMenuComponents = ((JPanel) resultPanel.getWidget()).getComponents())) {
			// Subclasses of ClickButton fail this exact-class test and are left untouched.
			if (!ClickButton.class.equals(hotItem.getClass())) {
				continue;
			}
			ClickButton button = (ClickButton) hotItem;

			Object widget = button.getClientProperty("widget");
			button.setEnabled(true);
			button.setVisible(true);

			if ((items == null) || (index >= items.size())) {
				button.setEnabled(false);
				button.setVisible(false);
				continue;
			}

			MenuItem mi = items.get(index);
			MenuItemState mis = StateUtil.getState(mi, itemStates);

			// Each bound button reports its clicks as a "select" action.
			SkinUiUtils.replaceActionListener(
				button,
				new ItemActionListener("select"));
			ButtonBinder.bindMenuItem(
				button, mi, mis, MessageBundles.getLocale()
			);

			// The highlight follows selectedItem rather than the button position, so a selection
			// stays marked when paging moves it to another button.
			if (widget != null) {
				Button widgetButton = (Button) widget;
				widgetButton.setSelected(mi.equals(selectedItem));
				widgetButton.setMouseEventCheckSelection(true);
			}

            // Blocked and hidden items are not shown.
			if (mis != null) {
                // index still advances after this, so a blocked or hidden item keeps its place in
                // the offset count while its button stays hidden.
                if (mis.getButtonStatus() == ButtonStatus.Blocked || mis.getButtonStatus() == ButtonStatus.Hidden) {
                    button.setEnabled(false);
                    button.setVisible(false);
                }
            }
			index++;
		}
		resultPanel.getWidget().setVisible(true);
	}

	/** {@inheritDoc} */
	@Override
	public void init(final ScreenDescription sd, final ScreenInit si) throws InitException {
		super.init(sd, si);
		// check fields limits
		validateDescription(sd);
		// At most four fields are accepted; only the first initialised field is used below, and it
		// must be of Letter type.
		if (sd.getSequence().getFields().size() > 4) {
			throw new InitException("Screen has more then 4 fields");
		}
		// Any failure in this block, including the wrong-type InitException thrown inside it,
		// reaches the caller wrapped in a new InitException.
		try {
			BannerPlacer.placeBanner(imagePanel, null,
				menuRedirectListener, true, "SEARCH", "TOP");

			setupNavigation();
			// setupNavigation binds a plain Next to the navigation's button; it selects and opens here.
			SkinUiUtils.replaceActionListener(headerButton, new ItemActionListener("Next"));
			MessageBundles.setLocale(si.getLocale());
			fileKeyboard.setLocale(si.getLocale());
			ReferenceManager refm = ReferenceManager.getInstance();

			// Item states are read once here; refreshLocale uses them to look up each item's
			// button status.
			itemStates = refm.getMenuItemStates();
			IdentityField field = sd.getSequence().
				initFields(ScreenUtil.toModel(si.getData())). get(0);
			if (field.getType() != FieldType.Letter) {
				throw new InitException("Field has wrong type");
			}
			TextField f = (TextField) field;

			// The TextInput gets BaseScreen's change listener, while the model below gets this
			// class's inner InputChangeListener, which echoes text into the view label and reports
			// it.
			inputField = new TextInput(rootPanel, f, null, new BaseScreen.InputChangeListener());
			inputField.getInputPanel().setFocused(true);
            inputField.setTitle(f.getTitle());
			// The entered text is capped at the field's maximum length.
			inputModel = new TextFieldModel(f.getMaxLength(),
				null,
				null, false, new VoidFilter());

			inputModel.addListener(new InputChangeListener());
			// From here on, both keyboards write into this model through the shared listener.
			keyboardListener.setModel(inputModel);
			fileKeyboard.init(f.getKeyboard());
			// Stays disabled until a result is selected.
			headerButton.setEnabled(false);
		} catch (Exception ex) {
			throw new InitException(ex);
		}
	}

	/** {@inheritDoc} */
	@Override
    @SuppressWarnings("unchecked")
	public void setListener(final ScreenListener listener) {
		// Stored for the inner listeners, which call it directly, and also handed to the inherited
		// notifier, which must be a CommonActionNotifier or the cast fails.
		screenListener = listener;
		((CommonActionNotifier) actionNotifier).setListener(listener);
	}

	/** {@inheritDoc} */
	@Override
	public KeyboardListener getKeyboardListener() {
		return keyboardListener;
	}

	/** {@inheritDoc} */
	@Override
	public ActionNotifier getActionNotifier() {
		return actionNotifier;
	}

	/** {@inheritDoc} */
	@Override
	protected void onInputChanged() {
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	public void updateData(final Map<String, Object> data) {
		// Every call starts with a fresh list, offset 0 and no selection, so an earlier selection
		// cannot survive a new result set.
		items = new LinkedList<MenuItem>();
		pageOffset = 0;
		selectedItem = null;
		if (data != null) {
			if (data.get("items") != null) {
				// The root widget is hidden while the list is rebuilt and the buttons rebound,
				// then shown again.
				rootPanel.getWidget().setVisible(false);
				Map<String, MenuItem> mis = (Map<String, MenuItem>) data.get("items");
				// Items keep the map's iteration order; the keys themselves are discarded.
				for (String key : mis.keySet()) {
					items.add(mis.get(key));
				}
				refreshLocale();
				rootPanel.getWidget().setVisible(true);
			}
		}

		// Without items the refresh hides every result button, since the list is now empty.
		if ((data == null) || (data.get("items") == null)) {
			refreshLocale();
		}
		headerButton.setEnabled(false);
		prevItemButton.setVisible(false);
		// e.g. five items show the next button, while four or fewer do not.
		nextItemButton.setVisible(items.size() > 4);
	}

	/**
	 * Listener fires on input data staff (adds/removes symbol).
	 * Displays input text in single input field.
	 */
	final class InputChangeListener implements FieldListener {
		/** Link to external contains my class. */
		private SearchScreen owner;

		/**
		 * Constructor.
		 */
		private InputChangeListener() {
			owner = SearchScreen.this;
		}

		/** {@inheritDoc} */
		@Override
		public void onChange(final String value) {
			// Each change echoes the displayed value and sends an Edit action whose "input" entry
			// is the model's value; screenListener must already be set by setListener.
			owner.inputField.getViewLabelWidget().setText(value);
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("input", owner.inputModel.getValue());
			owner.screenListener.onAction("Edit", data, null);
		}
	}

	/**
	 * Action listener for simply event and 'Next' event listener.
	 */
	final class ItemActionListener implements ActionListener {
		/** Action type. */
		private String action;

		/** Link to external contains my class. */
		private SearchScreen owner;

		/**
		 * Constructor.
		 * @param type Type listener
		 */
		public ItemActionListener(final String type) {
			owner = SearchScreen.this;
			action = type;
		}

		/** {@inheritDoc} */
		@Override
		public void actionPerformed(final ActionEvent e) {
			// Selection scans the result panel's children: only Button widgets named in the cell
			// templates map count, and each is selected exactly when its underlying widget is the
			// event source.
			if ("select".equals(action)) {
				for (int i = 0; i < owner.resultPanel.getChildCount(); i++) {
					Widget w = owner.resultPanel.getChild(i);
					if (!(w instanceof Button)) {
						continue;
					}
					if (!owner.resultPanel.isCellTemplatesMapContainsKey(
						w.getName())) {
						continue;
					}
					Button b = (Button) w;
					b.setSelected(
						(e.getSource() != null)
							&& e.getSource().equals(b.getWidget()));

					ClickButton button = (ClickButton) b.getWidget();

					// selectedItem and the header button change only when the selected button
					// carries an "item" client property; a click matching no button clears the
					// highlights but keeps the previous selectedItem.
					if (b.isSelected()) {
						if (button.getClientProperty(
							"item") != null) {
							owner.selectedItem = (MenuItem) button.
								getClientProperty("item");
							owner.headerButton.setEnabled(true);
						}
					}
				}
			} else if (ActionType.isNext(action) && owner.selectedItem != null) {
				// Next with a selection redirects to the item's service id; Next without one falls
				// through to the plain action below.
				owner.screenListener.onRedirect(
					owner.selectedItem.getService().getId());
			} else {
				// Other actions, and Next with nothing selected, are forwarded unchanged with no
				// data.
				owner.screenListener.onAction(action, null, null);
			}
		}
	}

	/** Action listeners to navigate between item pages. */
	final class PageNavigationListener implements ActionListener {
		/** Action type. */
		private String action;

		/** Link to external contains my class. */
		private SearchScreen owner;

		/**
		 * Constructor.
		 * @param type Type listener
		 */
		public PageNavigationListener(final String type) {
			owner = SearchScreen.this;
			action = type;
		}

		/** {@inheritDoc} */
		@Override
		public void actionPerformed(final ActionEvent e) {
			// Offsets move by one item, not by a page; Next is bounded by the item count and Prev
			// stops at 0.
			if (ActionType.isNext(action)) {
				if (owner.pageOffset < owner.items.size()) {
					owner.pageOffset++;
					owner.refreshLocale();
				}
			} else {
				if (owner.pageOffset > 0) {
					owner.pageOffset--;
					owner.refreshLocale();
				}
			}

			// e.g. with six items, offset 0 shows only next; one Next gives offset 1 and shows
			// both, since 1+4 < 6; another gives offset 2 and hides next, because 6 is not below
			// 6.
			prevItemButton.setVisible(owner.pageOffset > 0);
			nextItemButton.setVisible(
				(owner.pageOffset + 4) < owner.items.size());
		}
	}
}
