/*
 * Controls a navigation bar with exit, next, back, search and cbc buttons, an info label and an
 * optional row of page buttons. The constructor picks up the direct children of the given panel by
 * name, and each visibility, enable and listener helper does nothing when its button is absent.
 * setPageCount must come before selectPage. It stores the count and rebuilds the page row from the
 * row panel's cell template. selectPage then uses that count to show back and next, puts the
 * neighbouring page index in their "screen" client property, and selects the current page button.
 */
package ru.torteza.skin.smoke.content.header;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.syvovio.gui.Controller;
import org.syvovio.gui.GUIException;
import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.Screen;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.skin.smoke.utils.SkinUiUtils;
import ru.torteza.skin.smoke.utils.WidgetLocalizer;

public final class PaginatedNavigationScreen extends Controller implements Screen{
	private JPanel panel;
	private Panel parentPanel;
	private ClickButton exitButton;
	private ClickButton nextButton;
	private ClickButton backButton;
	private ClickButton spareButton;//запасная
	private ClickButton cbcButton;
	private ClickButton searchButton;
	private Panel pagesNavigationPanel;
	private JLabel infoLabel;
	/**
	 * Page count last given to setPageCount. It stays 0 until a positive count arrives, and
	 * selectPage treats 0 or 1 as a single page.
	 */
	private Integer pageCount = 0;

	
	/**
	 * Only direct children of parentPanelIn are matched, by exact name. The casts expect
	 * ClickButton for the buttons and JLabel for infoLabel. A failed cast is reported to
	 * ProblemNotifier and leaves the fields not yet reached unset, including pagesNavigationPanel.
	 */
	public PaginatedNavigationScreen(Panel parentPanelIn) {
		try {
			parentPanel = parentPanelIn;
			
			panel = (JPanel) parentPanel.getWidget();
				if (panel!=null && panel.getComponents() != null){
					Component item;
					String itemName;
					for (int i = 0; i<parentPanelIn.getChildCount() ; i++ ){
						item = parentPanelIn.getChild(i).getWidget();
						itemName= parentPanelIn.getChild(i).getName();
						if ("exitButton".equals(itemName)) {
							exitButton = (ClickButton) item;
						} else if ("nextButton".equals(itemName)) {
							nextButton = (ClickButton) item;
						} else if ("searchButton".equals(itemName)) {
							searchButton = (ClickButton) item;
						} else if ("infoLabel".equals(itemName)) {
							infoLabel = (JLabel) item;
						} else if ("backButton".equals(itemName)) {
							backButton = (ClickButton) item;						
						} else if ("cbcButton".equals(itemName)) {
							cbcButton = (ClickButton) item;
						}	
				}
						
			}
				pagesNavigationPanel = Panel.findOptionWidgetInParent("PagesNavigationPanel", parentPanel);
				
		} catch (Exception e) {
			ProblemNotifier.notifyError(e);
		}
	}
	
	public final Panel getPagesNavigationPanel() {
		return pagesNavigationPanel;
	}
	/**
	 * With no info label found, it returns a new empty JLabel that is not in any panel, so callers
	 * can set text without a null check; the change is simply not shown.
	 */
	public final JLabel getInfoLabel() {
		if (infoLabel != null) return infoLabel;
		else return new JLabel();
	}

	public final ClickButton getNextButton() {
		return nextButton;
	}
	public final ClickButton getExitButton() {
		return exitButton;
	}
	
	private ClickButton getBackButton() {
		return backButton;
	}

	private ClickButton getSpareButton() {
		return null;
	}

	private ClickButton getCbcButton() {
		return cbcButton;
	}
	
	
	
	@Override
	public final JPanel getPanel() {
		return panel;
	}
	
	private void setInfoText(String infoTitle) {
		if (infoLabel != null) infoLabel.setText(infoTitle);
	}

	private void setBackText(String backTitle) {
		if (backButton != null) backButton.setText(backTitle);
	}
	
	/**
	 * Null-safe visibility helper shared by the setters below; a null button is ignored.
	 */
	public static void setButtonVisible(ClickButton button , boolean visible) {
		if (button != null) button.setVisible(visible); 
	}

	public final void setNextVisible(boolean visible) {
		setButtonVisible(nextButton, visible);
	}
	public final void setBackVisible(boolean visible) {
		setButtonVisible(backButton, visible);
	}
	/**
	 * The argument is not read: when both buttons exist it hides back and shows exit, and
	 * otherwise it does nothing.
	 */
	public final void swapBackForExit(boolean visible) { // swap back button for exit
		if (backButton != null && exitButton != null) {
			backButton.setVisible(false);
			exitButton.setVisible(true);
		}
	}
	public final void setExitVisible(boolean visible) {
		setButtonVisible(exitButton, visible);
	}
	public final void hideSpareButton(boolean visible) {
		setButtonVisible(null, false);
	}
	public final void setCbcVisible(boolean visible) {
		setButtonVisible(cbcButton, visible);
	}
	public final void setInfoLabelVisible(boolean visible) {
		if (infoLabel != null) infoLabel.setVisible(visible);
	}

	/**
	 * Null-safe enable helper; the parameter named visible is the enabled state.
	 */
	private static void setButtonEnabled(ClickButton button , boolean visible) {
		if (button != null) button.setEnabled(visible); 
	}

	public final void setNextEnabled(boolean visible) {
		setButtonEnabled(nextButton,visible);
	}
	public final void setBackEnabled(boolean visible) {
		setButtonEnabled(backButton,visible);
	}
	public final void setExitEnabled(boolean visible) {
		setButtonEnabled(exitButton,visible);
	}
	private void setSpareEnabled(boolean visible) {
		setButtonEnabled(null,visible);
	}
	private void setSearchEnabled(boolean visible) {
		setButtonEnabled(searchButton,visible);
	}
	public final void setCbcEnabled(boolean visible) {
		setButtonEnabled(cbcButton,visible);
	}

	/**
	 * With clean true, the listener goes in through SkinUiUtils.replaceActionListener. With false
	 * it is added next to any existing listeners, so the same listener added twice fires twice per
	 * click.
	 */
	private static void bindActionListener(ClickButton button, ActionListener listener, boolean clean) {
		if (button != null) {
			if (clean) SkinUiUtils.replaceActionListener(button, listener);
			else button.addActionListener(listener);
		}
	}
	
	public final void setNextActionListener(ActionListener listener , boolean clean) {
		bindActionListener(nextButton, listener, clean);
	}
	public final void setBackActionListener(ActionListener listener , boolean clean) {
		bindActionListener(backButton, listener, clean);
	}
	public final void setExitActionListener(ActionListener listener , boolean clean) {
		bindActionListener(exitButton, listener, clean);

	}
	private void setSpareActionListener(ActionListener listener , boolean clean) {
		bindActionListener(null, listener, clean);
	}
	private void setSearchActionListener(ActionListener listener , boolean clean) {
		bindActionListener(searchButton, listener, clean);
	}
	private void setCbcActionListener(ActionListener listener , boolean clean) {
		bindActionListener(cbcButton, listener, clean);
	}
	

	public final void addNextActionListener(ActionListener listener) {
		bindActionListener( nextButton, listener,false);
	}
	public final void addBackActionListener(ActionListener listener) {
		bindActionListener( backButton, listener,false);
	}
	public final void addExitActionListener(ActionListener listener) {
		bindActionListener( exitButton, listener,false);
	}
	public final void addSpareActionListener(ActionListener listener) {
		bindActionListener(null, listener,false);
	}
	public final void addSearchActionListener(ActionListener listener) {
		bindActionListener(searchButton, listener,false);
	}
	public final void addCbcActionListener(ActionListener listener) {
		bindActionListener(cbcButton, listener,false);
	}
	
	/**
	 * Lets SkinUiUtils set the next button's state from the screen description and type string;
	 * the back and exit variants do the same for their buttons.
	 */
	public final void setNextButtonType(ScreenDescription sd, String type){
		SkinUiUtils.updateButtonState(nextButton, sd, type);	
	}
	/**
	 * sd must be non-null, because its button list is read here.
	 */
	public final void setNextButtons(ScreenDescription sd){
		SkinUiUtils.updateNextButton(nextButton, sd.getButtons());	
	}
	public final void setBackButtonType(ScreenDescription sd, String type){
		SkinUiUtils.updateButtonState(backButton, sd, type);	
	}
	public final void setExitButtonType(ScreenDescription sd, String type){
		SkinUiUtils.updateButtonState(exitButton, sd, type);	
	}
	private void setSearchButtonType(ScreenDescription sd, String type){
		SkinUiUtils.updateButtonState(searchButton, sd, type);	
	}
	private void setSpareButtonType(ScreenDescription sd, String type){
		SkinUiUtils.updateButtonState(null, sd, type);	
	}
	
	/**
	 * Sets an arbitrary client property on the next button; selectPage uses the key "screen" on
	 * the same button.
	 */
	public final void setNextProperty(Object prm1, Object prm2){
		if (nextButton != null) nextButton.putClientProperty(prm1, prm2);
	}
	public final void setBackProperty(Object prm1, Object prm2){
		if (backButton != null) backButton.putClientProperty(prm1, prm2);
	}
	/**
	 * Hides the panel while WidgetLocalizer relocalizes parentPanel's widgets, then shows it
	 * again. If localize throws, the panel stays hidden and the error goes to ProblemNotifier.
	 */
	public final void refreshLayout() {
		try {
		
			panel.setVisible(false);
			WidgetLocalizer.localize(parentPanel);
			panel.setVisible(true);
		} catch (Exception e) {
			ProblemNotifier.notifyError(e);
		}
	}
	/**
	 * Removes the back button from the Swing panel, then asks parentPanel to rebase its components
	 * so the layout matches.
	 */
	private void removeBackButton() {
		panel.remove(backButton);
		parentPanel.rebaseComponents();
	}
	public final void relayout() {
		parentPanel.rebaseComponents();
	}

	
	/**
	 * The parameter is the zero-based index of the page to show, not the count field. Example with
	 * this.pageCount 3: index 0 shows only next (screen 1), index 1 shows both (back screen 0,
	 * next screen 2), and index 2 shows only back (screen 1). With one page or none, no arrow is
	 * shown here and the info label appears instead.
	 */
	public final void selectPage(int pageCount) {
		int indexVisibleItem = 0;
		// Both arrows are hidden first only when both exist; a lone arrow keeps its previous
		// visibility unless the code below shows it.
		if(nextButton != null && backButton != null) {
			backButton.setVisible(false); 
			nextButton.setVisible(false);
		}
		if (this.pageCount>1) {
			if (pageCount != (this.pageCount-1) && nextButton != null) {
				nextButton.putClientProperty("screen", pageCount+1);
				nextButton.setVisible(true);
			}
			if (pageCount != 0 && backButton != null){	
				backButton.putClientProperty("screen", pageCount-1);
				backButton.setVisible(true);
			}
		} else {
			setInfoLabelVisible(true);
		}
		//select the button of the current page on pagesNavigationPanel
		if (pagesNavigationPanel != null && pagesNavigationPanel.getChildCount() > 0) {
			if (this.pageCount>1) {
				Button pageButton;
				for(int i =0 ; i< pagesNavigationPanel.getChildCount(); i++) {
					// Counts only Button children that are not cell templates, so the template
					// itself is skipped and the n-th copy is selected for index n. The info label
					// is then hidden, because the page row replaces it.
					if (pagesNavigationPanel.getChild(i) instanceof Button && (pageButton = (Button) pagesNavigationPanel.getChild(i)) != null && !(pagesNavigationPanel.getCellTemplatesMap().keySet().contains(pageButton.getName()))) {
						pageButton.setSelected(indexVisibleItem == pageCount);
						indexVisibleItem++;
					}
				}
				setInfoLabelVisible(false);
			}
		}
	}
	
	/**
	 * A count of zero or less is ignored, and the previous count and row stay. With a
	 * cell-template map present, surplus children are dropped. The row then gets a TableLayout of
	 * 2*count-1 columns: even columns take preferred width for page cells and odd columns take the
	 * panel's HGap as spacing. Example for count 3: widths [PREFERRED, HGap, PREFERRED, HGap,
	 * PREFERRED], and page i goes to column 2*i.
	 */
	public final void setPageCount(int count) throws GUIException {
		if (count > 0) {
			this.pageCount  = count;
		}else return;
		if (pagesNavigationPanel != null && pagesNavigationPanel.getCellTemplatesMap()!= null && !pagesNavigationPanel.getCellTemplatesMap().isEmpty()) {
			
			try {
				//remove items over count
				for(int i = pagesNavigationPanel.getRealChildWidgets().size() - 1; i >= count ; i--) {
					pagesNavigationPanel.removeChildWidget(pagesNavigationPanel.getRealChildWidgets().get(i));
				}
				// Only the first key of the template map is used as the template, in that map's
				// iteration order.
				String cellTemplate = pagesNavigationPanel.getCellTemplatesMap().keySet().iterator().next();
				Widget templateWidget = pagesNavigationPanel.getChildWidgetByName(cellTemplate);
				Widget nCopyItem = null;
				
				double[] widths = new double[(pageCount << 1) - 1];
				 for (int i=0; i < (widths.length) ; i++ ) {
					 widths[i] 	= i%2 == 1
									? pagesNavigationPanel.HGap
									: TableLayout.PREFERRED;
				}
				 ((JPanel) pagesNavigationPanel.getWidget()).setLayout(new TableLayout(widths, new double[]{TableLayout.FILL}));
				
				// Each page gets a new Panel named after the template plus its index. The new
				// panel takes the template's layout manager, every property and each child with
				// its recorded constraint.
				if (templateWidget instanceof Panel) {
					Panel panelTemplateWidget = (Panel) templateWidget;
				 for(int i=0; i< pageCount; i++) {
					 nCopyItem = new Panel(pagesNavigationPanel, cellTemplate + i);
					 
					((JPanel) nCopyItem.getWidget()).setLayout(((JPanel)panelTemplateWidget.getWidget()).getLayout());
					 
					 for (String key : panelTemplateWidget.getProperties().keySet()) {
						 nCopyItem.setProperty(key, panelTemplateWidget.getProperties().get(key));
					}
					 for (Object key : panelTemplateWidget.getAddedConstrainsts().keySet()) {
							Widget wkey = (Widget)key;

							nCopyItem.addChild(wkey, panelTemplateWidget.getAddedConstrainsts().get(key));
					}

					 pagesNavigationPanel.addChild(nCopyItem,(i<<1) + ",0");
				 }
				}else if (templateWidget instanceof Button) {
					Button buttonTemplateWidget = (Button) templateWidget;
					 for(int i=0; i<pageCount; i++) {
						 if (pagesNavigationPanel.getChildWidgetByName(cellTemplate + i)==null) {
							 nCopyItem = new Button(pagesNavigationPanel, cellTemplate + i,"" ,buttonTemplateWidget.getClassName());
							 ((Button)nCopyItem).setMouseEventCheckSelection(true);
								 for (String key : buttonTemplateWidget.getProperties().keySet()) {
									 nCopyItem.setProperty(key, buttonTemplateWidget.getProperties().get(key));
								}
								 if (((Button)nCopyItem).isTextEnable()) nCopyItem.setProperty("label", (i+1)+"");
						
								 pagesNavigationPanel.addChild(nCopyItem,(i<<1) + ",0");
						 } else {
							 Button item = (Button)pagesNavigationPanel.getChildWidgetByName(cellTemplate + i);
							 item.setMouseEventCheckSelection(true);
							 ((JPanel)pagesNavigationPanel.getWidget()).add(item.getWidget(),(i<<1) + ",0");
						 }
					 }
				 }

			} catch (Exception e) {
				// The row may be left partly rebuilt, while pageCount already holds the new count.
				ProblemNotifier.notifyError(e);
			}
		}
	}
}
