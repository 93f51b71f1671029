/*
 * Builds the skin's screens, dialogs, wait screens, menu, shell and dialog panels from type and
 * decor strings, and configures the shared GUI state they draw on: message and style bundles,
 * fonts, xmlgui source folders, image search paths and custom component classes. loadPreferences
 * sets that global state in MessageBundles, XMLGuiConfig, SkinFonts and ImageIconFactory, then
 * calls loadByFolder. loadByFolder reads params.properties and stores the addHotToMax and faceType
 * fields that createMenu later passes to MenuLayer2, so those settings apply only to menus built
 * after loadPreferences has run. Most factory methods report construction exceptions to
 * ProblemNotifier and return null, so callers must handle a null result.
 */
package ru.torteza.skin.smoke.factory;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.syvovio.gui.ImageIconFactory;
import org.syvovio.gui.XMLGuiConfig;
import org.syvovio.gui.util.CustomClassStorage;
import org.syvovio.gui.util.XmlguiImageStore;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.bundle.FileControl;
import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.factory.AbstractComponentFactory;
import ru.torteza.gui.factory.ContentScreenType;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.content.menu.MenuScreen;
import ru.torteza.gui.screen.popup.cbc.BasePinCodeScreen;
import ru.torteza.gui.screen.popup.dialog.BaseDialog;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.advanced.AdvancedBaseDialog;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.gui.utils.ImageStore;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.custom.ComplexLockScreen;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.service.Service;
import ru.torteza.skin.smoke.SmokeSkin;
import ru.torteza.skin.smoke.content.menu.ComplexLockPanel;
import ru.torteza.skin.smoke.content.menu.MenuLayer2;
import ru.torteza.skin.smoke.content.screens.CardTipsScreen;
import ru.torteza.skin.smoke.content.screens.PinScreen;
import ru.torteza.skin.smoke.content.universal.CalendarScreen;
import ru.torteza.skin.smoke.content.universal.CardConfirmSumScreen;
import ru.torteza.skin.smoke.content.universal.CardReaderInfoScreen;
import ru.torteza.skin.smoke.content.universal.CommunalScreen;
import ru.torteza.skin.smoke.content.universal.ConfirmScreen;
import ru.torteza.skin.smoke.content.universal.DistribSumScreen;
import ru.torteza.skin.smoke.content.universal.InfoScreen;
import ru.torteza.skin.smoke.content.universal.NumberInputScreen;
import ru.torteza.skin.smoke.content.universal.RotatingNumbersScreen;
import ru.torteza.skin.smoke.content.universal.SearchScreen;
import ru.torteza.skin.smoke.content.universal.SnackCountScreen;
import ru.torteza.skin.smoke.content.universal.SumCommissionScreen;
import ru.torteza.skin.smoke.content.universal.UniversalCheckBoxScreen;
import ru.torteza.skin.smoke.content.universal.UniversalScreen;
import ru.torteza.skin.smoke.content.universal.coffee.CoffeeSelectorScreen;
import ru.torteza.skin.smoke.content.universal.coffee.CoffeeToppingScreen;
import ru.torteza.skin.smoke.content.universal.selector.ButtonSelectorScreen;
import ru.torteza.skin.smoke.content.universal.selector.ImageSelectorScreen;
import ru.torteza.skin.smoke.content.universal.selector.ListSelectorScreen;
import ru.torteza.skin.smoke.content.universal.selector.TableSelectorScreen;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.locale.SkinFonts;
import ru.torteza.skin.smoke.popup.panel.CbcPinCodePanel;
import ru.torteza.skin.smoke.popup.panel.CheckSuggestPanel;
import ru.torteza.skin.smoke.popup.panel.MessageDialogPanel;
import ru.torteza.skin.smoke.popup.panel.PayoutTypePanel;
import ru.torteza.skin.smoke.popup.panel.PaymentVariantPanel;
import ru.torteza.skin.smoke.popup.panel.WaitScreenPanel;
import ru.torteza.skin.smoke.shell.DefaultShell;
import ru.torteza.system.util.FontLoader;
import ru.torteza.system.util.PathUtils;

public class SmokeComponentFactory implements AbstractComponentFactory {
	private static final Logger log = Logger.getLogger("gui");
	/**
	 * Defaults to true until loadByFolder reads "screen.menu.button.hot.fill";
	 * Boolean.parseBoolean turns any value other than a case-insensitive "true" into false.
	 */
	private boolean addHotToMax = true;
	/**
	 * Stays null until loadByFolder reads the "face" property, and stays null if that property is
	 * absent or the properties file cannot be read.
	 */
	private String faceType;
	
	/**
	 * Picks a content screen from type and decor; branches are tested top to bottom and the first
	 * match wins. Prefix tests lowercase with Locale.ENGLISH, so the result does not depend on the
	 * default locale.
	 */
	@Override
	public CommonScreen create(String type, String decor) {
		log.info("type = " + type);
		log.info("decor = " + decor);
		try {
			if(type != null){
				String temp = null;
				// A type such as "group/custom/abc" becomes type "group" with temp "abc". If
				// "custom" appears without the "/custom/" marker, or nothing follows it, split
				// yields one element, type is unchanged and temp stays null.
				if(type.contains("custom")) {
					String[] split = type.split("/custom/");
					if(split.length > 1) {
						type = split[0];
						temp = split[1];
					}
				}	
				if("digital".equalsIgnoreCase(type) || type.toLowerCase(Locale.ENGLISH).startsWith("numeric")){
					return new NumberInputScreen();
				} else if(type.toLowerCase(Locale.ENGLISH).startsWith("info")) {
					return new InfoScreen();
				} else if(type.toLowerCase(Locale.ENGLISH).startsWith("communal")) {
					return new CommunalScreen();
				} else if(type.toLowerCase(Locale.ENGLISH).startsWith("group")) { //TODO: что за type? где встречается
					if("numeric".equals(decor)) {
						return new RotatingNumbersScreen();
					} else if("checkbox".equals(decor)) {
						return new UniversalCheckBoxScreen(temp);
					} else { 
						return new UniversalScreen(temp);
					}
				} else if(type.toLowerCase(Locale.ENGLISH).startsWith("letter")) {
					if("checkbox".equals(decor)) {
						return new UniversalCheckBoxScreen(temp);
					} else { 
						return new UniversalScreen(temp);
					}	
				} else if("card/info".equals(type)){
					if("tips".equals(decor)){
						return new CardTipsScreen();
					}
					return new CardReaderInfoScreen();
				} else if("selector-coffee".equals(type)){
					return new CoffeeSelectorScreen();
				} else if("coffee-info".equals(type) || "coffee-info-topping".equals(type)){
					return new CoffeeToppingScreen();
				} else if(type.toLowerCase(Locale.ENGLISH).startsWith("selector")){
					if("image".equals(decor)){
						return new ImageSelectorScreen();
					}else if("button".equals(decor) ){
						// The decor string, "button" or "bigbutton", is passed through so one
						// screen class serves both variants.
						return new ButtonSelectorScreen(decor);
					}else if("bigbutton".equals(decor) ){
						return new ButtonSelectorScreen(decor);
					}else{
						return new ListSelectorScreen();
					}
				} else if(type.toLowerCase(Locale.ENGLISH).startsWith("confirm")){
					return new ConfirmScreen("ConfirmScreen");
				} else if(type.toLowerCase(Locale.ENGLISH).startsWith("table")){
					return new TableSelectorScreen();
				} else if("cards-sum-confirm".equalsIgnoreCase(type)){
					return new CardConfirmSumScreen();
				} else if("sum".equalsIgnoreCase(type)) {
					if("cashless".equals(decor)){
						return new SumCommissionScreen("CashlessSumScreen");	
					} else {
						return new SumCommissionScreen("InputSumScreen");
					}
				} else if(type.toLowerCase(Locale.ENGLISH).startsWith("date")) {
					return new CalendarScreen();
				}else if("search-provider".equalsIgnoreCase(type)){
					return new SearchScreen();
				} else if("card/pin".equals(type)){
					return new PinScreen();
				}else if("digital-diff".equals(type)) {
					return new DistribSumScreen();
				} else if("snack-count".equals(type)) {
					return new SnackCountScreen();
				}
			}
			// Reached when type is null or matches no branch, so any unknown type gets the
			// input-sum screen.
			return new SumCommissionScreen("InputSumScreen");
		}catch (Exception e) {
			ProblemNotifier.notifyError(e);
			return null;
		}
	}
	
	@Override
	public ComplexLockScreen createLockScreen() {		
		return new ComplexLockPanel();
	}

	/**
	 * The panel and dialog are built from type alone; createCompleteDialog and createPayoutDialog
	 * delegate here, so they produce the same dialog.
	 */
	@Override
	public DialogScreen createDialog(DialogType type, String text, int timer,
			DisplayedUserCase[] actions, UserCase defaultActionId) {
		try{
			MessageDialogPanel panel = new MessageDialogPanel(type);
			return new BaseDialog(panel, type);
		}catch (Exception e) {
			ProblemNotifier.notifyError(e);
		}
		return null;
	}

	@Override
	public WaitScreen createWaitScreen(String messageProperty) {
		return new WaitScreenPanel(messageProperty);
	}

	/**
	 * Both overloads build the same panel from messageProperty; type does not affect the result.
	 */
	@Override
	public WaitScreen createWaitScreen(String type, String messageProperty) {
		return new WaitScreenPanel(messageProperty);
	}

	@Override
	public MenuScreen createMenu() {
		try{
			// Uses the fields loaded by loadByFolder, or their defaults (null face type, hot
			// buttons filled) if preferences have not been loaded.
			return new MenuLayer2(faceType, addHotToMax);
		}catch (Exception e) {
			ProblemNotifier.notifyError(e);
			ProblemNotifier.notifyError(e);
		}
		return null;
	}

	@Override
	public Shell createShell() {
		return new DefaultShell();
	}

	@Override
	public Color getBackGroundColor() {
		// A fixed RGB colour, not read from the skin's properties.
		return new Color(109, 207, 246);
	}

	@Override
	public String getSkinCode() {
		return SmokeSkin.getSkinCode();
	}

	@Override
	public ImageStore getImageStore() {
		return XmlguiImageStore.getInstance();
	}

	@Override
	public ContentScreen createScreen(ContentScreenType type, String decor) {
		return null;
	}

	@Override
	public AdvancedBaseDialog createDialog(DialogAction action) {
		// Error maps to Error and any other type to Info.
		ru.torteza.gui.screen.popup.dialog.DialogType dType = DialogType.Info;
		// Compared by reference against the Error constant; Warning or any other type gets the
		// Info panel.
		if(action.getType() == DialogType.Error)
			dType = DialogType.Error;
		
		try{	
			return new AdvancedBaseDialog(new MessageDialogPanel(dType));
		}catch (Exception e) {
			ProblemNotifier.notifyError(e);
		}
		return null;
	}

	/**
	 * Configures the global GUI state in a fixed order: bundles, default fonts, image store,
	 * xmlgui folders, custom classes, icon paths, params.properties overrides, constants XML, then
	 * the default font. An exception outside the inner catches is logged and reported, and every
	 * step after it is skipped.
	 */
	@Override
	public void loadPreferences() {
		try{
			String fs = File.separator;
	
			try{
				String menuDesign = null;
				// A ReferenceException from the menu lookup is swallowed, so missing reference
				// data only leaves the style bundle without a menu-design control.
				Menu menu = ReferenceManager.getInstance().getMenu();
				if(menu != null){
					menuDesign = menu.getMenuDesign();
				}
				if(menuDesign != null && ! menuDesign.isEmpty()){
					// With menu design "dark" this resolves to <appHome>/img/smoke/dark; the
					// leading slash is resolved relative to the parent by java.io.File.
					MessageBundles.setStyleControl(new FileControl(new File(PathUtils.getAppHome(), "/img/smoke/" + menuDesign)));
				}
			} catch(ReferenceException e){
				
			}
			
			MessageBundles.setMessagesControl(new FileControl(new File(PathUtils.getAppHome(), "/img/smoke/messages")));
			// Controls and locale are set in MessageBundles first, then the locale and its bundles
			// are copied into XMLGuiConfig.
			MessageBundles.setLocale(Locale.getDefault());
			XMLGuiConfig.setLocale(MessageBundles.getLocale());
			XMLGuiConfig.setStyleBundle(MessageBundles.getStyleBundle());
			XMLGuiConfig.setBundle(MessageBundles.getMessagesBundle());
			XMLGuiConfig.setJarBundle(MessageBundles.getSkinBundle());
			
			
			// Defaults that loadByFolder may later replace; loadFont returns null after reporting
			// a failure, so a setter may receive null here.
			SkinFonts.getInstance().setTitleFont(loadFont("opensans-regular.ttf"));
			SkinFonts.getInstance().setTextFont(loadFont("opensans-bold.ttf"));
			SkinFonts.getInstance().setSmallFont(loadFont("opensans-semibold.ttf"));
			SkinFonts.getInstance().setLargeFont(loadFont("opensans-semiboldcap.ttf"));

			XMLGuiConfig.setBaseBoldFont(loadFont("opensans-bold.ttf"));
			XMLGuiConfig.setBaseRegularFont(loadFont("opensans-regular.ttf"));
			XMLGuiConfig.setSemiboldFont(loadFont("opensans-semibold.ttf"));
			XMLGuiConfig.setSemiboldCapFont(loadFont("opensans-semiboldcap.ttf"));

			
			String menuDesign = null;
			// The image store must exist before getMenuDesignPath is read below and before
			// getImageStore hands it out.
			XmlguiImageStore.createInstance("smoke");
			try{
				Menu menu = ReferenceManager.getInstance().getMenu();
				if(menu != null){
					menuDesign = menu.getMenuDesign();
				}
				if(menuDesign != null && ! menuDesign.isEmpty()){
					// With menu design "dark" this gives <appHome>/img/smoke/dark/xmlgui/, ending
					// in a separator like the default source folder below.
					XMLGuiConfig.setDevDesignSourceFolder(PathUtils.getAppHome() + fs + "img" + fs + "smoke" + fs + menuDesign + fs + "xmlgui" + fs);
				}
			} catch(ReferenceException e){
				
			}
			XMLGuiConfig.setDevSourceFolder(PathUtils.getAppHome() + fs + "img" + fs + "smoke" + fs + "xmlgui"  + fs);
			XMLGuiConfig.setJarSource("/ru/torteza/skin/smoke/resources/");
			
			// Registers these classes under plain names in CustomClassStorage, where xmlgui can
			// look them up by name.
			CustomClassStorage.getInstance().addClass("ClickButton",ClickButton.class);
			CustomClassStorage.getInstance().addClass("ImagePanel",ImagePanel.class);
			
			// Search paths are added from most specific (the icon folder) to the application home.
			ImageIconFactory.addSearchPath(PathUtils.getAppHome() + fs + "img" + fs + "smoke" + fs + "icon");
			ImageIconFactory.addSearchPath(PathUtils.getAppHome() + fs + "img" + fs + "smoke");
			ImageIconFactory.addSearchPath(PathUtils.getAppHome() + fs + "banners" + fs);
			ImageIconFactory.addSearchPath(PathUtils.getAppHome() + fs);
			ImageIconFactory.setMenuDesignPath(XmlguiImageStore.getInstance().getMenuDesignPath());

			// Runs after the default fonts so params.properties can override them, and before the
			// constants XML is loaded.
			loadByFolder("smoke");
			
			XMLGuiConfig.loadConstantsXML();

			// loadWeatherFont throws when the font is missing; the outer catch then logs and
			// reports it, and only the default font is left unset.
			SkinFonts.getInstance().setDefaultFont(loadWeatherFont());
		}catch(Exception e){
			log.error("Error on read skin options: ", e);
			ProblemNotifier.notifyError(e);
		}
	}
	
	/**
	 * Reads <appHome>/img/<folder>/params.properties as UTF-8 and applies its skin code, menu
	 * options and font overrides. If opening or loading the file fails, only the four SkinFonts
	 * defaults are reset, and XMLGuiConfig fonts and both fields keep their earlier values.
	 */
	protected void loadByFolder(String folder) {
		Properties props = new Properties();
		try {
			String fs = File.separator;
			try (InputStreamReader isr = new InputStreamReader(new FileInputStream(PathUtils.getAppHome() + fs + "img" + fs + folder + fs + "params.properties"), StandardCharsets.UTF_8)) {
				log.info("Пробую загрузить опции скина...");
				String menuDesign = null;
				try{
					Menu menu = ReferenceManager.getInstance().getMenu();
					if(menu != null){
						menuDesign = menu.getMenuDesign();
					}
					if(menuDesign != null && ! menuDesign.isEmpty()){
						// Repeats the menu-design style control from loadPreferences with this
						// folder, and sets the locale again so the new control is in effect.
						MessageBundles.setStyleControl(new FileControl(new File(PathUtils.getAppHome(), "/img/" +folder +"/"+ menuDesign+ "/")));
						MessageBundles.setLocale(Locale.getDefault());
					}
				} catch(ReferenceException e){
					
				}
				MessageBundles.setMessagesControl(new FileControl(new File(PathUtils.getAppHome(), "/img/" +folder + "/messages/")));
				MessageBundles.setLocale(Locale.getDefault());
				// Bundle controls are replaced before the properties are parsed, so a malformed
				// file still leaves the new message and style controls in place.
				props.load(isr);
				log.info("загружено");
				String code = null;
				// The skin code changes only for a non-empty "code" value; otherwise SmokeSkin
				// keeps its previous code.
				if((code = props.getProperty("code")) != null && ! code.isEmpty()){
					log.info("код скина: " + code);
					SmokeSkin.setSkinCode(code);
				}else{
					log.info("код скина не найден");
				}
				addHotToMax = Boolean.parseBoolean(props.getProperty("screen.menu.button.hot.fill", "true"));
				faceType = props.getProperty("face");
				log.info("Face screen type: " + faceType);
				String sumScreenType = props.getProperty("screen.sum.default");
				log.info("Sum screen type: " + sumScreenType);
				// For example, font.regular=roboto.ttf sets both the title font and XMLGuiConfig's
				// base regular font. Without the key only the SkinFonts title font is reset, and
				// XMLGuiConfig keeps the font set in loadPreferences.
				if(props.get("font.regular") != null){
					SkinFonts.getInstance().setTitleFont(loadFont((String) props.get("font.regular")));
					XMLGuiConfig.setBaseRegularFont(loadFont((String) props.get("font.regular")));
				}else{
					SkinFonts.getInstance().setTitleFont(loadFont("opensans-regular.ttf"));
				}
				if(props.get("font.bold") != null){
					SkinFonts.getInstance().setTextFont(loadFont((String) props.get("font.bold")));
					XMLGuiConfig.setBaseBoldFont(loadFont((String) props.get("font.bold")));
				}else{
					SkinFonts.getInstance().setTextFont(loadFont("opensans-bold.ttf"));
				}
				if(props.get("font.semi.bold") != null){
					SkinFonts.getInstance().setSmallFont(loadFont((String) props.get("font.semi.bold")));
					XMLGuiConfig.setSemiboldFont(loadFont((String) props.get("font.semi.bold")));
				}else{
					SkinFonts.getInstance().setSmallFont(loadFont("opensans-semibold.ttf"));
				}
				if(props.get("font.semi.bold.cap") != null){
					SkinFonts.getInstance().setLargeFont(loadFont((String) props.get("font.semi.bold.cap")));
					XMLGuiConfig.setSemiboldCapFont(loadFont((String) props.get("font.semi.bold.cap")));
				}else{
					SkinFonts.getInstance().setLargeFont(loadFont("opensans-semiboldcap.ttf"));
				}
			}			
		} catch (Exception e) {
			log.error("Ошибка при загрузке опций.", e);
			// Each fallback font is loaded separately; loadFont reports its own failures and
			// returns null, so only an exception thrown by a setter reaches the inner catch.
			try {
				SkinFonts.getInstance().setTitleFont(loadFont("opensans-regular.ttf"));
				SkinFonts.getInstance().setTextFont(loadFont("opensans-bold.ttf"));
				SkinFonts.getInstance().setSmallFont(loadFont("opensans-semibold.ttf"));
				SkinFonts.getInstance().setLargeFont(loadFont("opensans-semiboldcap.ttf"));
			} catch (Exception fontException) {
				log.error(fontException, fontException);
				ProblemNotifier.notifyError(e);
			}														
		}
	}

	@Override
	public DialogScreen createCompleteDialog(DialogType type, String text, int timer, DisplayedUserCase[] actions, UserCase defaultActionId) {
		return createDialog(type, text, timer, actions, defaultActionId);
	}

	/**
	 * Maps a panel type to a panel instance; a null or unrecognised type returns null, as does a
	 * failing constructor after it is reported.
	 */
	@Override
	public CustomPanel createDialogPanel(String type) {
		try {
			if ("complete-change".equals(type)) {
				return new PayoutTypePanel();
			} else if ("check-suggest-services".equals(type)) {
				return new CheckSuggestPanel();
			} else if ("cbc".equals(type)) {
				// "cbc" is the only type whose panel is wrapped, inside a pin-code screen.
				return new BasePinCodeScreen(new CbcPinCodePanel());
			} else if ("payment-variant".equals(type)) {
				return new PaymentVariantPanel();
			}
		} catch (Exception e) {
			ProblemNotifier.notifyError(e);
		}

		return null;
	}

	/**
	 * Загружает шрифт, в котором содержатся иконки погоды.
	 *
	 * @return заружженный шрифт
	 * @throws Exception если вознкли ошибки при загрузке шрифта.
	 */
	private Font loadWeatherFont() throws Exception {
		Font loadedFont = null;
		String fontName = "fontawesome-webfont.ttf";
		
		log.info("Try to load: " + fontName);
		if ((loadedFont = FontLoader.fromBasePath(fontName)) != null) {
			log.info("Font loaded");
			// Derived as a PLAIN 60-point font before registration, so the returned font already
			// has that style and size.
			loadedFont = loadedFont.deriveFont(Font.PLAIN,60f);
			// A false result is only logged; the font is still returned and used as the default
			// font.
			boolean isReg = GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(loadedFont);
			if(isReg) {
				log.info("Successfully registered");
			} else {
				log.info("Registration is not successful");
			}
			log.info("Font family: "+loadedFont.getFamily());
			log.info("Font name: "+loadedFont.getName());
		} else {
			// Unlike loadFont, this failure is thrown to the caller instead of being reported
			// here.
			throw new Exception("Can't load font " + fontName);
		}

		return loadedFont;
	}

	/**
	 * Загружает шрифт.
	 *
	 * @param fontName название шрифта
	 * @return заружженный шрифт
	 */
	private Font loadFont(String fontName) {
		// Returns null when FontLoader finds nothing; the exception thrown below is caught at once
		// and reported, so callers never see it and must accept a null font.
		Font loadedFont = null;
		try {
			log.info("Try to load font: "+fontName);
			if( (loadedFont = FontLoader.fromBasePath(fontName)) != null) {
				log.info("Font loaded");
				// Registration makes the font available through the local GraphicsEnvironment; a
				// false result only changes the log message.
				boolean isReg = GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(loadedFont);
				if(isReg) {
					log.info("Successfully registered");
				} else {
					log.info("Registration is not successful");
				}
				log.info("Font family: "+loadedFont.getFamily());
				log.info("Font name: "+loadedFont.getName());
			} else {
				throw new Exception("Can't load font");
			}
		} catch(Exception e) { 
			ProblemNotifier.notifyError(e);
		}
		return loadedFont;
	}

	/**
	 * The service argument plays no part; this gives the same dialog as createDialog with the
	 * other arguments.
	 */
	@Override
	public DialogScreen createPayoutDialog(DialogType type, String text, int timer, DisplayedUserCase[] actions, UserCase defaultActionId, Service service) {
		return createDialog(type, text, timer, actions, defaultActionId);
	}
}
