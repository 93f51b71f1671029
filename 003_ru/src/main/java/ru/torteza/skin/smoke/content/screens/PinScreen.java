/*
 * Prepares the PIN-entry card-reader screen. init stores the init data, sets the button types and
 * locale, and clears selection on the navigation and header widgets. It then fills the header,
 * weather and dealer details, places a top banner, and passes one message to accept. That message
 * is a locale-named HTML page, tried first as .html and then as .htm, or else the bundle text
 * Provider.card.pin.message. Any failure in init is reported through ProblemNotifier rather than
 * thrown, and updateData ignores its data.
 */
package ru.torteza.skin.smoke.content.screens;

import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.bundle.RefsHelper;
import ru.torteza.gui2.screen.CommonDynamicScreen;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.skin.smoke.SmokeSkin;
import ru.torteza.skin.smoke.content.universal.CardReaderInfoScreen;
import ru.torteza.skin.smoke.content.universal.binding.DealerInfo;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.SkinUiUtils;

public final class PinScreen extends CardReaderInfoScreen implements
		CommonDynamicScreen {

	public PinScreen() throws Exception {
		super("PinScreen");
	}

	@Override
	public void updateData(Map<String, Object> data) {
	}

	@Override
	public void init(ScreenDescription screenDescription, ScreenInit screenInit)
			throws InitException {
		try {
			// Must be stored first, because refreshLocale below reads the locale from screenInit.
			this.screenInit = screenInit;
			
			if(actionNotifier != null) actionNotifier.init();
			
            SkinUiUtils.updateNextButton(headerButton, screenDescription.getButtons());

			navigation.setBackButtonType(screenDescription,
					"Prev");
			navigation.setExitButtonType(screenDescription,
					"Exit");
			
			// MessageBundles gets its locale before getMessage and the page-name building below,
			// since both read it.
			refreshLocale();
			
			SkinUiUtils.deselectWidgets(navigation.getPanel()
					.getComponents());

			if (headerPanel != null) {
				SkinUiUtils.deselectWidgets(headerPanel.getPanel()
						.getComponents());
				headerPanel
						.selectLanguage(screenInit.getLocale(), screenInit.getLocale());
				
                // The service invitation is the title. When it is null or empty, the service name
                // from RefsHelper for the current locale is used instead.
                String title = screenInit.getService().getInvitation();
                if(title == null || title.isEmpty()) {
                    title = RefsHelper.get(screenInit.getService(), screenInit.getLocale()).getName();
                }				

				headerPanel.setHeader(title, SmokeSkin.SERVICE_ICON_PATH + screenInit.getService().getImage());
			}
			
			// The change screen is hidden and the weather screen refreshed and shown, each only
			// when present.
			if (changeScreen != null) {
				changeScreen.getPanel().setVisible(false);
			}

			if (weatherScreen != null) {
				weatherScreen.setCity(screenInit.getPoint().getCity());
				weatherScreen.refresh();
				weatherScreen.getPanel().setVisible(true);
			}
			
            if (navigation != null && navigation.getInfoLabel() != null) {
            	DealerInfo.setDealerInfo(navigation.getInfoLabel(), screenInit.getDealer());
            }
            DealerInfo.setDealerInfos(informationLabels, screenInit.getDealer());
            
			BannerPlacer.placeBanner(imagePanel, null, menuRedirectListener,
					true, "INFO", "TOP");
			
            String info = MessageBundles.getMessage("Provider.card.pin.message");
            
            // With locale language en, the first name tried is pincardreader_en.html, with
            // pincardreader.html as the second argument. When MessageBundles has no locale, both
            // names are pincardreader.html.
            String content = resolveHtml("pincardreader" + (MessageBundles.getLocale() != null ? "_" + MessageBundles.getLocale().getLanguage() : "") + ".html", "pincardreader.html");
            if(content == null || content.isEmpty()) {
	            content = resolveHtml("pincardreader" + (MessageBundles.getLocale() != null ? "_" + MessageBundles.getLocale().getLanguage() : "") + ".htm", "pincardreader.htm");
            }
            // Only non-empty content replaces the bundle
            // message.
            if(content != null && !content.isEmpty()) info = content;
			
            this.accept(info);
			
		} catch (Exception e) {
			ProblemNotifier.notifyError(e);
		}
	}
	
	/**
	 * Also refreshes the navigation layout, when navigation exists, so its labels follow the new
	 * locale.
	 */
	private void refreshLocale() {
		MessageBundles.setLocale(screenInit.getLocale());
		if (navigation != null)
			navigation.refreshLayout();
	}

}
