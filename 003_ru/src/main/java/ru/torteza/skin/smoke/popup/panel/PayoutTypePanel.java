/*
 * Builds a panel for choosing how change is paid out, from the "SelectChangeVariantPanel" XML
 * widget, and reports the chosen type to a PanelListener. The constructor finds the fixed child
 * widgets and wires the navigation buttons. init reads the "cm" bitmask from the init data, builds
 * one title/icon/type entry per set bit and binds those entries in order to the IconLabelButtons
 * of the generated type panel. TypeChoiceListener keeps at most one type button selected and moves
 * the shared info panel under the clicked button. NextListener reads the selected button's "type"
 * property and passes it on. init must run before the listeners see any type buttons, and
 * setListener must be called before Next is pressed with a type selected.
 */
package ru.torteza.skin.smoke.popup.panel;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.syvovio.gui.Controller;
import org.syvovio.gui.Widget;
import org.syvovio.gui.WidgetFactory;
import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.util.XmlguiImageStore;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.IconLabelButton;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui.screen.popup.dialog.custom.PanelListener;
import ru.torteza.gui2.screen.listener.SimpleActionListener;
import ru.torteza.skin.smoke.content.header.PaginatedNavigationScreen;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.SkinUiUtils;
import ru.torteza.skin.smoke.utils.TextFormatter;

/**
 * Панель выбора типа выдачи сдачи.<br>
 * 
 * Выбор идет следующим образом:<br>
 * 1) в XML панели <b>SelectChangeVariantPanel</b> описан набор возможных
 * типов выдачи: наличные, пин, мобильный телефон, сервисное поле;<br>
 * 2) при инициализации панели набор отображаемых способов выдачи
 * определяется битовой маской из параметра "cm" данных инициализации;<br>
 * 3) пользователь выбирает способ выдачи, и по нажатию кнопки Далее
 * выбранный тип передается обработчику событий панели.<br>
 */
public final class PayoutTypePanel extends Controller implements CompletePanel {

  private JPanel contentPanel;
  private Panel variantWidget;
	private Panel typePanel;
  private JLabel infoTitleLabel;
  private JPanel infoPanel;
  private Panel infoWidget;
  private PaginatedNavigationScreen navigation;
  private Button cashButton;
  private Button pinButton;
  private Button mobileButton;
  private Button serviceButton;

  /**
   * Both listeners are handed to the navigation in the constructor, and only when the XML defines
   * a "Navigation" child.
   */
  private SimpleActionListener nextListener  = new NextListener("Next");
  private SimpleActionListener exitListener  = new SimpleActionListener("Exit");

  
  /**
   * Cleared and refilled by each init call. Both listeners read it: TypeChoiceListener deselects
   * every entry, and NextListener looks for the selected one.
   */
  private ArrayList<IconLabelButton> typeButtons = new ArrayList<IconLabelButton>();
  private JLabel titleLabel;
  private ClickButton closeButton;
  
  /**
   * Stays null until setListener is called; NextListener uses it without a null check whenever a
   * type is selected.
   */
  private PanelListener panelListener;
  
	public PayoutTypePanel() throws Exception {
    super();

    // Создание основной панели
    variantWidget =
        (Panel) WidgetFactory.getInstance().constructWidget("SelectChangeVariantPanel",
                                                            "SelectChangeVariantPanel",
                                                            new MapDataModel(), 
                                                            null);

    // This is the panel getPanel returns, and the one TypeChoiceListener hides, re-lays out and
    // shows again.
    contentPanel = (JPanel) variantWidget.getWidget();
    typePanel  = Panel.findOptionWidgetInParent("TypeGeneratedPanel", variantWidget);
    titleLabel = Label.findOptionComponentInParent("ChangeTitleLabel", variantWidget);
    
    // The layout is read once so each fixed button can keep its own TableLayout constraints in the
    // "constraints" client property. TypeChoiceListener moves the info panel only for buttons that
    // carry that property and an "index".
    TableLayout tl = (TableLayout) contentPanel.getLayout();
    
    // Кнопка Наличные
    cashButton = Button.findOptionWidgetInParent("CashButton", variantWidget);
    // Each of the four fixed buttons is optional in the XML; a missing one is skipped instead of
    // failing construction.
    if (cashButton != null) {
      JButton button = (JButton) cashButton.getWidget();
      button.addActionListener(new TypeChoiceListener());
      if (tl != null) button.putClientProperty("constraints", tl.getConstraints(button));
    }
    
    // Кнопка Пин
    pinButton = Button.findOptionWidgetInParent("PinButton", variantWidget);
    if (pinButton != null) {
      JButton button = (JButton) pinButton.getWidget();
      button.addActionListener(new TypeChoiceListener());
      if (tl != null) button.putClientProperty("constraints", tl.getConstraints(button));
    }

    // Кнопка Мобильный телефон
    mobileButton = Button.findOptionWidgetInParent("MobileButton", variantWidget);
    if (mobileButton != null) {
      JButton button = (JButton) mobileButton.getWidget();
      button.addActionListener(new TypeChoiceListener());
      if (tl != null) button.putClientProperty("constraints", tl.getConstraints(button));
    }

    // Кнопка Сервисное поле
    serviceButton = Button.findOptionWidgetInParent("ServiceButton", variantWidget);
    if (serviceButton != null) {
      JButton button = (JButton) serviceButton.getWidget();
      button.addActionListener(new TypeChoiceListener());
      if (tl != null) button.putClientProperty("constraints", tl.getConstraints(button));
    }

    // Панель описания выбранного типа выдачи
    infoWidget =
        (Panel) Widget.findWidgetInParent("InfoPanel", variantWidget);
    
    // The info panel is required: without a Swing component for it, construction fails with an
    // exception.
    if (infoWidget.getWidget() == null)
      throw new Exception(
          "Компонент виджета ["+"InfoPanel"+"] в parent ["+variantWidget+"] равен null");
    
    infoPanel = (JPanel) infoWidget.getWidget();
    closeButton = (ClickButton) Widget.findComponentInParent("CloseButton", infoWidget);
    // This is the same listener the type buttons use; its ClickButton branch removes the info
    // panel, which closes the description.
    closeButton.addActionListener(new TypeChoiceListener());
    infoTitleLabel = (JLabel) Widget.findComponentInParent("infoTitleLabel", infoWidget);
    
    // Если есть навигация, установить ее
    if (variantWidget.getWidget("Navigation") != null) {
      navigation = new PaginatedNavigationScreen((Panel) variantWidget.getWidget("Navigation"));

      navigation.setExitActionListener(exitListener, false);
      navigation.setExitEnabled(true);

      navigation.setNextActionListener(nextListener, false);
      navigation.setNextEnabled(true);
    }

	}

  /**
   * Установка обработчика событий панели.<br>
   * 
   * @param listener обработчик событий.<br> 
   */
  @Override
  public final void setListener(PanelListener listener) {
    this.panelListener = listener;
  }

  /**
   * Слушатель события нажатия кнопки Продолжить (Далее).<br>
   */
  final class NextListener extends SimpleActionListener {

    private PayoutTypePanel owner = PayoutTypePanel.this;
    
    public NextListener(String type) {
      super(type);
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
    	Short selectedType = null;
    	// If no button is selected, selectedType stays null and nothing is reported. If several
    	// were selected, the last in list order would win, but TypeChoiceListener keeps at most
    	// one selected.
    	for(IconLabelButton button : owner.typeButtons) {
        if (button.isSelected())
          selectedType = (Short) button.getClientProperty("type");
    	}
    	if (selectedType != null) owner.panelListener.onUserAction(selectedType);
    }
  }

  /**
   * Слушатель выбора типа выдачи и закрытия панели описания.<br>
   */
  final class TypeChoiceListener implements ActionListener {

    private PayoutTypePanel owner = PayoutTypePanel.this;

    @Override
    public final void actionPerformed(ActionEvent e) {
      
      // The content panel stays hidden for the whole update and is shown again at the end,
      // whichever branch runs.
      owner.contentPanel.setVisible(false);
      
      // Clearing every selection first makes the choice exclusive: after a click only the clicked
      // button is selected, and the close button leaves none selected.
      for(IconLabelButton button : owner.typeButtons)
        button.setSelected(false);
      
      if (e.getSource() instanceof IconLabelButton) {
      
        IconLabelButton button = (IconLabelButton) e.getSource();
        // This is the layout of contentPanel, not typePanel: the index stored in init is used as a
        // column of this outer layout.
        TableLayout tl = (TableLayout) owner.contentPanel.getLayout();
        button.setSelected(true);
  
        if (button.getClientProperty("constraints") != null
            && button.getClientProperty("index") != null) {
          Integer index = (Integer) button.getClientProperty("index") ;
    
          // A button without a "type" property keeps 0, which matches no case below, so the info
          // title keeps its previous text.
          short type = 0;
          if (button.getClientProperty("type") != null)
            type = (Short)button.getClientProperty("type");
          
          // The panel is removed and then re-added, so the single info panel moves to the clicked
          // button instead of being added twice.
          owner.contentPanel.remove(owner.infoPanel);
          
          // The info panel spans three columns in row 3. It starts at the button's column when
          // that fits and otherwise ends at it. Example: index 1 with 7 columns gives
          // "1,3,3,3,f,f". Index 5 fails the test, since 7 < 7 is false, and gives "3,3,5,3,f,f".
          if (index+2 < tl.getNumColumn())
            owner.contentPanel.add(owner.infoPanel, index+",3,"+(index+2)+",3,f,f");
          else
            owner.contentPanel.add(owner.infoPanel, (index-2)+",3,"+index+",3,f,f");
    
          // The type codes are the same bit values init uses: 1 pin, 2 service, 4 cash, 8 mobile.
          switch (type) {
            case 1:
              owner.infoTitleLabel.setText(MessageBundles.getMessage("Screen.selectpayouttype.into.pin.title"));
              break;
            case 2:
              owner.infoTitleLabel.setText(MessageBundles.getMessage("Screen.selectpayouttype.into.service.title"));
              break;
            case 4:
              owner.infoTitleLabel.setText(MessageBundles.getMessage("Screen.selectpayouttype.into.cash.title"));
              break;
            case 8:
              owner.infoTitleLabel.setText(MessageBundles.getMessage("Screen.selectpayouttype.into.mobile.title"));
              break;
          }
  
            owner.contentPanel.repaint();
            owner.infoPanel.setVisible(true);
    
        }
      } else if (e.getSource() instanceof ClickButton) {
        // A ClickButton source, such as the close button, only takes the info panel out; the
        // selections were already cleared above.
        owner.contentPanel.remove(owner.infoPanel);
      }
      owner.contentPanel.setVisible(true);
    }
  }

  @Override
  public final void init(CompleteInit init) {
    try {
      // If the title template contains "{0}", the formatted change sum is put in its place;
      // otherwise the sum is appended to the existing text.
      if (titleLabel != null) {
        if (titleLabel.getText() != null && titleLabel.getText().contains("{0}"))
          titleLabel.setText(MessageFormat.format(titleLabel.getText(),
                                                  TextFormatter.formatSum(init.getSumResult()
                                                                              .getChange())));
        else
          titleLabel.setText(titleLabel.getText() +
                             TextFormatter.formatSum(init.getSumResult().getChange()));
      } 
  
      // Формирование списка типов выдачи по битовой маске допустимых
      // типов выдачи из параметра "cm".
      List<LinkedHashMap<String,Object>> titleIconsMapList = new LinkedList<LinkedHashMap<String,Object>>();
  
      LinkedHashMap<String, Object> map;  
      Integer payoutSettings = (Integer) init.getData().get("cm");
      
  		// Each set bit of "cm" adds one entry, in the fixed order pin (1), cash (4), mobile (8),
  		// service (2). That order is the order the buttons take. Example: cm = 6 gives cash, then
  		// service. A missing "cm" leaves the list empty.
  		if (payoutSettings != null) {
  		  if ((payoutSettings & 1) > 0) {
					map = new LinkedHashMap<String, Object>();
          map.put("title", MessageBundles.getMessage("Screen.selectpayouttype.type.pin.title"));
          map.put("icon", "icon/changetype/pin_type.png");
          map.put("iconpress", "icon/changetype/pin_type_press.png");
          map.put("type", (short) 1);
          titleIconsMapList.add(map);
  		  }
  		  
				map = new LinkedHashMap<String, Object>();
  		  if ((payoutSettings & 4) > 0) {
          map.put("title", MessageBundles.getMessage("Screen.selectpayouttype.type.cash.title"));
          map.put("icon", "icon/changetype/cash_type.png");
          map.put("iconpress", "icon/changetype/cash_type_press.png");
          map.put("type", (short) 4);
          titleIconsMapList.add(map);
  		  }

				map = new LinkedHashMap<String, Object>();
  		  if ((payoutSettings & 8) > 0) {
          map.put("title", MessageBundles.getMessage("Screen.selectpayouttype.type.mobile.title"));
          map.put("icon", "icon/changetype/mobile_type.png");
          map.put("iconpress", "icon/changetype/mobile_type_press.png");
          map.put("type", (short) 8);
          titleIconsMapList.add(map);
  		  }
  		  
				map = new LinkedHashMap<String, Object>();
  		  if ((payoutSettings & 2) > 0) {
          map.put("title", MessageBundles.getMessage("Screen.selectpayouttype.type.service.title"));
          map.put("icon", "icon/changetype/service_type.png");
          map.put("iconpress", "icon/changetype/service_type_press.png");
          map.put("type", (short) 2);
          titleIconsMapList.add(map);
  		  }
  		  
  		}
   
  
      if (typePanel != null) {
        int mapIndex = 0;
  
        // The generated panel is sized to one column per allowed type in a single row before its
        // layout is recomputed.
        typePanel.setProperty("cellColumnCount", titleIconsMapList.size());
        typePanel.setProperty("cellRowCount", 1);
  
        //  Пересчитать layout на основании установленных параметров.
        typePanel.updateLayout();
  
        // Cleared so that a repeated init does not keep buttons from an earlier layout.
        this.typeButtons.clear();
        // index starts at 1 and grows by 2 per button, giving 1, 3, 5, 7: the contentPanel columns
        // TypeChoiceListener uses to place the info panel. mapIndex walks titleIconsMapList in
        // step, so each IconLabelButton takes the next entry. Running past the end of the list
        // throws, and the catch below reports the error.
        for (int i = 0, index = 1; i < ((JPanel) typePanel.getWidget()).getComponents().length; i++) {
          if (((JPanel) typePanel.getWidget()).getComponents()[i] instanceof IconLabelButton) {
            IconLabelButton button =
              (IconLabelButton) ((JPanel) typePanel.getWidget()).getComponents()[i];
            LinkedHashMap<String,Object> titleIconsMap = titleIconsMapList.get(mapIndex);
            button.setText(TextFormatter.wrapHtml((String) titleIconsMap.get("title")));
            String icon = (String) titleIconsMap.get("icon");
    
            // A null icon path leaves the button without an icon instead of failing.
            ImageIcon img = null;
            if (icon != null)
              img = XmlguiImageStore.getInstance().getIcon(icon);
            button.setIcon(img);
    
            icon = (String) titleIconsMap.get("iconpress");
            img = null;
            if (icon != null)
              img = XmlguiImageStore.getInstance().getIcon(icon);
            // The pressed image becomes the selected-state icon, so a selected type looks
            // different from the others.
            button.setSelectedIcon(img);
              
            button.putClientProperty("constraints",
                                     ((TableLayout) ((JPanel) typePanel.getWidget()).getLayout()).getConstraints(button));
            button.putClientProperty("index", index);
            button.putClientProperty("infoText", index);
            // The Short bit code stored here is the value NextListener later passes to
            // onUserAction.
            button.putClientProperty("type", titleIconsMap.get("type"));
            SkinUiUtils.replaceActionListener(button, new TypeChoiceListener());
            button.setSelected(false);
            typeButtons.add(button);
            mapIndex++;
            index += 2;
          }
        }
  
        // The info panel starts hidden; only a click on a type button shows it.
        infoPanel.setVisible(false);
      }
    } catch(Exception e) {
      // Any failure in init, such as a non-Integer "cm" or too few list entries, goes to
      // ProblemNotifier and is not thrown to the caller.
      ProblemNotifier.notifyError(e);
    }
  }

  @Override
  public final JPanel getPanel() {
    // Returns the root Swing panel of the XML widget built in the constructor.
    return contentPanel;
  }
  
}
