/*
 * Drives a page header made of a title label, a service icon button, shortcut buttons and a row of
 * language buttons built from panel cell templates. The constructor finds each widget by name in
 * the given panel; any of them may be missing. The search, payment status and check copy buttons
 * open providers, and the offer button gets the caller's listener. setLanguages must run before
 * selectLanguage, because it fills languageButtons and gives each one a "lang" client property. A
 * click on a language button reports its code to the TextConsumer and marks that button selected.
 * setHeaderData works out the title and icon and passes them to setHeader.
 */
package ru.torteza.skin.smoke.content.header;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.syvovio.gui.Widget;
import org.syvovio.gui.util.XmlguiImageStore;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.Screen;
import ru.torteza.gui.screen.menu.LayerData;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.service.ServiceTypeLang;
import ru.torteza.skin.smoke.SmokeSkin;
import ru.torteza.skin.smoke.utils.SkinUiUtils;

public final class HeaderLanguageScreen implements Screen {
	private Panel rootPanel;
	
	private Panel languageButtonsPanel;
 
	private Button serviceHeaderButton;
	private JPanel panel;
	private JLabel headerLabel;
	private ClickButton serviceHeaderClickButton;
	private ClickButton offerButton;
	private ClickButton searchButton;
	private ClickButton statusButton;
	private ClickButton checkButton;
	private ClickButton nextHeaderButton;
	/**
	 * Swing buttons of the language row, in panel child order. After setLanguages each one carries
	 * a "widget" client property (its Button wrapper) and a "lang" client property (its language
	 * code).
	 */
	private List<ClickButton> languageButtons;
	private HeaderLanguageScreen.LanguageClickListener languageListener;
	private TextConsumer langListener;
	private Logger log;
	/**
	 * Distinct language codes, in the order they were first given to setLanguages; entry i goes to
	 * the i-th entry of languageButtons.
	 */
	private ArrayList<String> langs = new ArrayList<>();
	
	/**
	 * Setup shared by both constructors: it creates the one listener that every language button
	 * gets and an empty button list. Until setLanguages runs, selectLanguage and
	 * selectLanguageButton have no buttons to act on.
	 */
	public HeaderLanguageScreen(){
		log = Logger.getLogger("gui");
		languageListener = new HeaderLanguageScreen.LanguageClickListener();
		languageButtons = new ArrayList<ClickButton>();
	}
	
	public HeaderLanguageScreen(Panel screenPanel, TextConsumer languageChangeListener, ActionListener offerButtonListener) {
		this();
		this.rootPanel = screenPanel;
		this.langListener = languageChangeListener;
		// Every lookup here may return null and leave its field unset; the later uses of the
		// header widgets check for null. The service header button starts hidden and is shown
		// again only by setHeader.
		serviceHeaderButton = Button.findOptionWidgetInParent("serviceHeaderButton", screenPanel);
		if (serviceHeaderButton!= null) {
			serviceHeaderClickButton = (ClickButton) serviceHeaderButton.getWidget();
			serviceHeaderClickButton.setVisible(false);
		}
		headerLabel = Label.findOptionComponentInParent("headerLabel", screenPanel);
		if (headerLabel!= null) headerLabel.setVisible(false);
		nextHeaderButton = Button.findOptionComponentInParent("nextHeaderButton", screenPanel);

		offerButton =  Button.findOptionComponentInParent("offerButton", screenPanel);
		if (offerButton !=null ) offerButton.addActionListener(offerButtonListener);
		searchButton =  Button.findOptionComponentInParent("searchButton", screenPanel);
		if (searchButton !=null ) searchButton.addActionListener(new SearchClickListener());
		statusButton =  Button.findOptionComponentInParent("statusButton", screenPanel);
		if (statusButton !=null ) statusButton.addActionListener(new PaymentStatusClickListener());
		checkButton =  Button.findOptionComponentInParent("checkButton", screenPanel);
		if (checkButton !=null ) checkButton.addActionListener(new ChCopyClickListener());

		this.panel = (JPanel)screenPanel.getWidget();
		
		languageButtonsPanel = Panel.findOptionWidgetInParent("languageButtonsPanel", screenPanel);
	}

	/**
	 * Passes the language count to the panel's updateLayout, then puts into a new languageButtons
	 * list every child Button whose name is a cell-template key. Each collected button gets its
	 * wrapper stored as "widget", selection tracking on mouse events, a fallback icon from
	 * buttons/langs/<lang>.png when it has none, and languageListener through
	 * SkinUiUtils.replaceActionListener. An exception goes to ProblemNotifier and can leave the
	 * list partly filled.
	 */
	private void buildLanguageButtons() {
		 try {
		if (languageButtonsPanel != null && langs != null && !langs.isEmpty()) {
			
				languageButtonsPanel.updateLayout(langs.size(),false);
				languageButtons = new ArrayList<ClickButton>();
				Widget item;
				Button langButton;
				ClickButton languageButton;

				for (int i=0; i< languageButtonsPanel.getChildCount() ; i++) {
					if( ( item =languageButtonsPanel.getChild(i)) instanceof Button ) {
					// 	если это настоящая кпопка - кнопки языка то:
						if (languageButtonsPanel.isCellTemplatesMapContainsKey(item.getName())) {
							langButton = (Button)item;
							languageButton = (ClickButton) langButton.getWidget();
							if (!languageButtons.contains(languageButton)){
								languageButton.putClientProperty("widget", langButton);
								langButton.setMouseEventCheckSelection(true);
								languageButtons.add(languageButton);
							}
		// 					default icon and language listener for the button
									languageButton = (ClickButton) langButton.getWidget();
									if (languageButton.getIcon()== null)
										languageButton.setIcon(XmlguiImageStore.getInstance().getIcon("buttons/langs/"+languageButton.getClientProperty("lang") +".png"));
									SkinUiUtils.replaceActionListener(languageButton, languageListener);
								}	
					}
				}
			}
		} catch (Exception e) {
			ProblemNotifier.notifyError(e);
		}
		
	}
	/**
	 * Set distinct "langs" to the language buttons in header
	 */
	public final void setLanguages(String[] langs) {
		// Example: {"ru","en","ru"} becomes [ru, en]; after the rebuild the first button gets lang
		// "ru" and icon property buttons/langs/ru.png, and the second gets "en". A null array
		// gives an empty list; buildLanguageButtons then changes nothing and the loop below stops
		// at once.
		try {
			//paste langs to inner ArrayList<String> langs and make it distinct

			ArrayList<String> langsExtra = new  ArrayList<String>();
			String langLocal="";

			if (langs != null) {
				for (String lang : langs) {
					langLocal = lang;
					// The contains check keeps the first occurrence of each code and its original
					// order.
					if (!langsExtra.contains(langLocal)) langsExtra.add(langLocal);
					}
				}
			this.langs  = langsExtra;

			this.log.info("langs = " + this.langs);

			buildLanguageButtons();
			
			Widget langButton;

			int i=0;
			// Pairs buttons and languages by index. It stops when either runs out, or at the first
			// button without a "widget" property; any buttons after that keep their previous text
			// and lang.
			for (ClickButton cb : languageButtons) {
				if (i< this.langs.size()) {
					langLocal = this.langs.get(i);
					if (cb.getClientProperty("widget")!=null ){ 
						
						langButton = (Button)cb.getClientProperty("widget");
						langButton.setProperty("icon", "buttons/langs/"+langLocal+".png");
						
						// Text is only a fallback: the upper-cased code, e.g. "EN", is set only on
						// a Swing button that has no icon.
						if (cb.getIcon() == null) {
							cb.setText(langLocal.toUpperCase());
						}
						cb.putClientProperty("lang", langLocal);
					} else {
						break;
					}
				} else {
					break;
				}
				i++;
			}
		} catch (Exception e) {
			ProblemNotifier.notifyError(e);
		}
	}
	public final ClickButton getNextHeaderButton() {
		return this.nextHeaderButton;
	}
	public final ClickButton getServiceHeaderButton() {
		return this.serviceHeaderClickButton;
	}

	/**
	 * Selects the first button whose language part matches loc's language. For a "lang" like
	 * "en_US" the part after the underscore becomes the country; a code without one takes the
	 * country of defaultBundleLocale. Buttons without a "lang" are skipped, and a null
	 * defaultBundleLocale skips every button, so nothing changes. Example: loc ru_RU matches a
	 * button whose lang is "ru".
	 */
	public final void selectLanguage(Locale loc,Locale defaultBundleLocale) {
		ClickButton cButton=null;
		for (ClickButton button : languageButtons) {
			//build the button locale, taking the country from the default locale when the button has none
			if (button.getClientProperty("lang")==null) continue;
			if (defaultBundleLocale == null) continue;
			String[]localeString = ((String)button.getClientProperty("lang")).split("_");
			String localeCountry;
			if (localeString.length>1) {
				localeCountry = localeString[1];
			} else {
				localeCountry = defaultBundleLocale.getCountry();
			}

			Locale buttonLocal= new Locale(localeString[0],localeCountry);
			if (button.getClientProperty("lang").equals(loc) || loc.getLanguage().equals(buttonLocal.getLanguage())) {
				cButton = button;
				break;
			}
		}
		if (cButton != null) selectLanguageButton(cButton);
	}
	private void decorateLanguageButton(ClickButton button) {
		if(button.getIcon()==null) button.setIcon(XmlguiImageStore.getInstance().getIcon("buttons/langs/"+button.getClientProperty("lang")+".png"));
		SkinUiUtils.replaceActionListener(button, languageListener);
	}

	/**
	 * The title is looked up in the root's langs map, first by the full key such as "ru_RU" and
	 * then by the bare language "ru". After that it falls back to the root's own non-empty
	 * invitation. A matching entry whose invitation is null gives an empty title. With null data
	 * or a null root, the title is empty and the icon path is null, so setHeader hides the service
	 * button.
	 */
	public final void setHeaderData(LayerData data) {
				
		//заменим надпись в шапке страницы текщим наименованием раздела
		String textTitle = "" , iconStrPath = null;
		
		// Set Header button icon
		if (data != null  && data.getRoot() != null) {
			iconStrPath =  SmokeSkin.GROUP_ICON_PATH + data.getRoot().getImage();
			//set Header invitation text for current locale
			if (data.getRoot().getLangs() != null && data.getLocale() != null && data.getRoot().getLangs().get(data.getLocale().getLanguage()+"_" +data.getLocale().getCountry()) != null) {
				textTitle = data.getRoot().getLangs().get(data.getLocale().getLanguage()+"_" +data.getLocale().getCountry()).getInvitation();
				if (textTitle == null) textTitle = "";
			} else if (data.getRoot().getLangs() != null && data.getLocale() != null && data.getRoot().getLangs().get(data.getLocale().getLanguage()) != null) {
				textTitle = data.getRoot().getLangs().get(data.getLocale().getLanguage()).getInvitation();
				if (textTitle == null) textTitle = "";
			} else if (data.getRoot().getInvitation() != null && !data.getRoot().getInvitation().isEmpty()){
//				try to set title from root tree
				textTitle = data.getRoot().getInvitation();
			} 
		} 

		setHeader(textTitle,iconStrPath);
	}
	
	/**
	 * Shows the label with the given text. The service button is shown only when headerImgName
	 * resolves to an icon in XmlguiImageStore; a null name hides it. When the Button wrapper has a
	 * "size" property, the icon is resized to that Dimension. The root panel is revalidated last
	 * so that the changed visibility and sizes reach the layout.
	 */
	public final void setHeader(String headerName, String headerImgName){
		try {
			
			if (headerLabel != null) {
				headerLabel.setText(headerName);
				headerLabel.setVisible(true);
			}
			if (serviceHeaderClickButton != null) {
				if ( headerImgName != null) {
					Icon icon;

					boolean isVisible = (icon = XmlguiImageStore.getInstance().getIcon(headerImgName) ) !=null;
					
					if (serviceHeaderButton != null) {
						Dimension buttonSize = null;
						if (serviceHeaderButton.getProperty("size") != null) buttonSize = (Dimension) serviceHeaderButton.getProperty("size");
						serviceHeaderClickButton.setIcon(icon);
						if (buttonSize != null) Button.resizeImageButton(serviceHeaderClickButton, buttonSize);
					}
					serviceHeaderClickButton.setVisible(isVisible);
				} else {
					serviceHeaderClickButton.setVisible(false);
				}
			}
			rootPanel.getWidget().revalidate();
		} catch (Exception e) {
			ProblemNotifier.notifyError(e);
		}
	}

	@Override
	public final JPanel getPanel() {
		return panel;
	}
	
	/**
	 * Uses EventQueue.invokeLater to post the work as a later event, so the listener call and the
	 * selection change run after the current click event is handled. The event source is cast to
	 * ClickButton and its "lang" property is read as a String.
	 */
	final class LanguageClickListener implements ActionListener 
	{
		@Override
		public final void actionPerformed(ActionEvent e) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public final void run() {
					
					ClickButton cb = (ClickButton) e.getSource();
					String lang = (String ) cb.getClientProperty("lang");
					if (langListener != null) langListener.accept(lang);
					selectLanguageButton(cb);
				}
			});
		}
	}
	final class SearchClickListener implements ActionListener 
	{
		@SuppressWarnings("unused")
		private HeaderLanguageScreen screen;
		
		@Override
		public final void actionPerformed(ActionEvent e) {
			// Opens the search provider through the AppEnvironment singleton; the other two
			// shortcut listeners work the same way with their own provider types.
			AppEnvironment.getInstance().open(ProviderType.SearchService);
		}
	}
	final class PaymentStatusClickListener implements ActionListener 
	{
		@SuppressWarnings("unused")
		private HeaderLanguageScreen screen;
		
		@Override
		public final void actionPerformed(ActionEvent e) {
			AppEnvironment.getInstance().open(ProviderType.PaymentStatusProvider);
		}
	}
	final class ChCopyClickListener implements ActionListener 
	{
		@SuppressWarnings("unused")
		private HeaderLanguageScreen screen;
		
		@Override
		public final void actionPerformed(ActionEvent e) {
			AppEnvironment.getInstance().open(ProviderType.ChCopyProvider);
		}
	}
	
	/**
	 * Radio-style selection: it clears the selection on every language button and its wrapper,
	 * then selects cb and its wrapper. If cb has no "widget" property, the current selection stays
	 * as it is.
	 */
	private void selectLanguageButton(ClickButton cb) {
		if (cb.getClientProperty("widget")!=null) {
			for (ClickButton ocb: languageButtons) {
				if (ocb.getClientProperty("widget") !=null) {
					Button oLangButton;
					(oLangButton = (Button) ocb.getClientProperty("widget")).setSelected(false);
					ocb.setSelected(false);
				}
			}
			Button langButton;
			(langButton = (Button) cb.getClientProperty("widget")).setSelected(true);
			cb.setSelected(true);
		}
	}

}
