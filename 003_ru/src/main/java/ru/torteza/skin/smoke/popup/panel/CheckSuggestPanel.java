/*
 * Builds a popup panel from a widget layout and then fills it from init data: it localizes the
 * panel, places a top banner, shows weather for an optional point's city and shows an optional
 * check text as HTML. The constructor looks up the sub-widgets once and keeps them in fields, and
 * init fills them in later. The navigation's exit action is passed on to the listener stored by
 * setListener, so setListener has to be called before the user can press exit.
 */
package ru.torteza.skin.smoke.popup.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.syvovio.gui.Controller;
import org.syvovio.gui.Widget;
import org.syvovio.gui.WidgetFactory;
import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui.screen.popup.dialog.custom.PanelListener;
import ru.torteza.reference.point.Point;
import ru.torteza.skin.smoke.content.header.HeaderLanguageScreen;
import ru.torteza.skin.smoke.content.header.PaginatedNavigationScreen;
import ru.torteza.skin.smoke.content.sidebar.WeatherScreen;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.SkinUiUtils;
import ru.torteza.skin.smoke.utils.WidgetLocalizer;

public final class CheckSuggestPanel extends Controller implements CompletePanel {
	private final JPanel panel;
	private final Panel servicePanel;
	private final Label viewLabel;

	private PanelListener listener;
	private ImagePanel imagePanel = new ImagePanel();
	private WeatherScreen weatherContent;
	private HeaderLanguageScreen headerContent;
	private Panel contentPanel;

	private PaginatedNavigationScreen navigation;

	public CheckSuggestPanel() throws Exception {
		servicePanel = (Panel) WidgetFactory.getInstance().constructWidget("CheckSuggestServicePanel",
				"CheckSuggestServicePanel", new MapDataModel(), null);
		panel = (JPanel) servicePanel.getWidget();
		Panel topWidgetPanel = (Panel) Widget.findWidgetInParent("topPanel", servicePanel);
		// The weather screen is created only when the top panel has a weatherPanel child.
		// Otherwise weatherContent stays null and init skips the weather step.
		if (topWidgetPanel.getChildWidgetByName("weatherPanel") != null)
			weatherContent = new WeatherScreen(topWidgetPanel);

		contentPanel = Panel.findOptionWidgetInParent("contentPanel", this.servicePanel);
		imagePanel = SkinUiUtils.findBannerPanel(topWidgetPanel);

		navigation = (new PaginatedNavigationScreen((Panel) Widget.findWidgetInParent("Navigation", this.servicePanel)));
		navigation.addExitActionListener(new ButtonListener());

		if (servicePanel.getWidget("Header") != null)
			new HeaderLanguageScreen((Panel) servicePanel.getWidget("Header"), null, null);

		// This lookup is optional, so viewLabel may be null. In that case init never shows the
		// content panel.
		viewLabel = (Label) Widget.findOptionWidgetInParent("viewLabel", this.servicePanel);
	}

	@Override
	public final void init(CompleteInit init) {
		try {
			MessageBundles.setLocale(init.getLocale());
			WidgetLocalizer.localize(servicePanel);
			BannerPlacer.placeBanner(imagePanel, init.getService(), null, true, "TOP", "TOP");

			Point point = null;
			if (init.getData().containsKey("point"))
				point = (Point) init.getData().get("point");
			if ((weatherContent != null) && (point != null)) {
				weatherContent.getPanel().setVisible(false);
				weatherContent.setCity(point.getCity());
				weatherContent.refresh();
				weatherContent.getPanel().setVisible(true);
			}

			String text = null;
			if (init.getData().containsKey("check"))
				text = (String) init.getData().get("check");

			// The content is hidden first so that it stays hidden unless a non-empty text and the
			// label both exist. A later init without a "check" key hides content shown by an
			// earlier call.
			contentPanel.getWidget().setVisible(false);
			if ((text != null) && (!text.isEmpty()) && (viewLabel != null)) {
				// The prefix makes the JLabel render the text as HTML. For example, "Total:
				// <b>5</b>" becomes "<html>Total: <b>5</b>", while text that already starts with
				// "<html>" is used unchanged.
				if (text.startsWith("<html>"))
					((JLabel) viewLabel.getWidget()).setText(text);
				else
					((JLabel) viewLabel.getWidget()).setText("<html>" + text);
				contentPanel.getWidget().setVisible(true);
			}

			if (navigation != null)
				navigation.refreshLayout();
		} catch (Exception e) {
			ProblemNotifier.notifyError(e);
		}
	}

	@Override
	public final void setListener(PanelListener listener) {
		this.listener = listener;
	}

	@Override
	public final JPanel getPanel() {
		return panel;
	}

	final class ButtonListener implements ActionListener {
		@Override
		public final void actionPerformed(ActionEvent e) {
			// The exit is passed to the current listener with a null argument.
			listener.onUserAction(null);
		}
	}
}
