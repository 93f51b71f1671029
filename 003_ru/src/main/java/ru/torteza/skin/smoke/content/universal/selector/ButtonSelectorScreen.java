/*
 * Shows a selector question as a grid of buttons split into pages. init places one banner, turns
 * the first field of the screen description into ComboBoxItems and opens page 0. openScreen then
 * cuts the item list into pages sized by the button panel's cell grid and hands the current page
 * to a ServiceSelectorPanel, which reports choices through nextListener. init must run before
 * openScreen, because openScreen reads the description, init data and items that init stores.
 * setListener routes navigation, selection and notifier events to one ScreenListener.
 */
package ru.torteza.skin.smoke.content.universal.selector;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.SelectorNextListener;
import ru.torteza.gui2.screen.listener.SimpleActionListener;
import ru.torteza.gui2.screen.listener.ng.CommonActionNotifier;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.SkinUiUtils;

public final class ButtonSelectorScreen extends SelectorScreen {

    /**
     * All answers of the field in order, as ComboBoxItems; rebuilt by each init and sliced into
     * pages by openScreen.
     */
    private LinkedList<Object> items;
    private final SelectorController selectorView;
    private final Panel buttonPanel;
    private final Label helpLabel;
    /**
     * Kept from init so openScreen can re-read the selector field and the previously entered value
     * on every page change.
     */
    private ScreenDescription screenDescription;
    private ScreenInit screenInit6;

    /**
     * Handed to the selector panel in the constructor, but it is given its SelectorField only
     * later, in init.
     */
    private SelectorNextListener nextListener = new SelectorNextListener();

    private SimpleActionListener nextButtonListener = new SimpleActionListener("Next"),
            backListener = new SimpleActionListener("Prev"),
            exitListener = new SimpleActionListener("Exit");

    
    @Override
    public final void init(ScreenDescription sd, ScreenInit si) {
        try
        {   
            super.init( sd, si );

            this.screenDescription = sd;
            this.screenInit6 = si;
            
            //Проверка на баннеры
            List<Integer> bi = new LinkedList<Integer>();
            JPanel bannerPanelResult;
            //Баннеры имеют приоритет в порядке проверки
            if ((bannerPanelResult= BannerPlacer.showBanner( imagePanel, null, "BUTTONSELECTOR", imagePanel.getPreferredSize(), menuRedirectListener,bi,true)) == null) 
                bannerPanelResult = BannerPlacer.showBanner( imagePanel, null, "SELECTOR", imagePanel.getPreferredSize(), menuRedirectListener,bi, true);
            if (bannerPanelResult== null )
                BannerPlacer.showBanner( imagePanel, null, "TOP", imagePanel.getPreferredSize(), menuRedirectListener,bi, true);
            AppEnvironment.getInstance().addAdvEvent(bi, AdvStatisticType.BannerShow);
            
            //Определение модели текущего экрана
            SelectorField field = (SelectorField) sd.getSequence().getFields().get( 0 );
            // The field is initialised with the model built from the screen's input data before
            // its items are read.
            field.init(ScreenUtil.toModel(si.getData()));
            this.nextListener.setSelectorField( field );

            //Определение ответов для кнопок
            final ComboBoxItem[] comboItems = new ComboBoxItem[ field.getItems().size() ];
            for (int i = 0; i < comboItems.length; i++)
            {   
                final SelectorItem item = field.getItems().get( i );
                // Arguments are the value, the title twice, and the source SelectorItem kept as
                // the payload.
                final ComboBoxItem cbi = new ComboBoxItem(  item.getValue(),
                                                            item.getTitle(),
                                                            item.getTitle(),
                                                            item);

                //Кладем элемент в массив ответов
                comboItems[i] = cbi;
            }
            
            this.items= new LinkedList<Object>( Arrays.asList( comboItems ) );

            // With no answers init stops here, so no page is opened and the next, back and exit
            // buttons are not configured.
            if (items.isEmpty()) 
                return;

            openScreen( 0);
            navigation.setNextButtons( sd);

            navigation.setBackButtonType( sd, "Prev");
            navigation.setExitButtonType( sd, "Exit");
    
        }
        catch ( Exception ex )
        {
            // Any failure in init, including a first field that is not a SelectorField, is
            // reported here rather than thrown, so the screen can be left partly set up.
            ProblemNotifier.notifyError( ex );
        }

    }

    /**
     * Конструктор, инициализация компонентов дизайна экрана
     * @param decor декор экрана, с которым он рисуется
     */
    public ButtonSelectorScreen(final String decor) throws Exception 
    { 
        // The decor "bigbutton" selects the BigButtonSelectorScreen layout; any other value,
        // including null, uses ButtonSelectorScreen.
        super( "bigbutton".equals(decor)? "BigButtonSelectorScreen" : "ButtonSelectorScreen", false );

        this.buttonPanel = (Panel)Widget.findWidgetInParent( "ButtonSelectorPanel", rootPanel );   
        // helpLabel is looked up as optional and may be null, which openScreen checks before
        // writing help text.
        this.helpLabel = (Label)Widget.findOptionWidgetInParent( "helpLabel", rootPanel );

        // Item clicks on the button panel go to nextListener, which init later binds to the
        // selector field.
        this.selectorView = new ServiceSelectorPanel( nextListener, buttonPanel );

        navigation.addExitActionListener(exitListener);
        navigation.addNextActionListener(nextButtonListener);
        navigation.addBackActionListener(backListener);
    }
    
    /**
     * Отображение страницы с не более чем n ответами.
     * @param screenNo номер экрана
     */
    @Override
    protected final void openScreen(final int screenNo)
    {
        try 
        {
            
            int columnCount= buttonPanel.getCellColumnCount();
            int rowCount= buttonPanel.getCellRowCount();
            int serviceCellsCount= columnCount*rowCount; 
            // Pages are the ceiling of items over grid cells: 10 items on a 3 by 2 grid give 10/6
            // = 1, plus 1 for the remainder 4, so 2 pages.
            int screenCount= items.size()/serviceCellsCount;
            if (items.size()%serviceCellsCount>0) screenCount++;
            List<ComboBoxItem> pageList = new ArrayList<ComboBoxItem>();
            // Collects indices from screenNo*cells up to, but not including, the next page start
            // or the list end; page 1 of the example holds items 6 to 9.
            for (int i=serviceCellsCount*screenNo; i<items.size() && i < serviceCellsCount*(screenNo+1); i++) 
                pageList.add((ComboBoxItem) items.get( i ) );

            SelectorField field = (SelectorField) screenDescription.getSequence().getFields().get( 0 );
            if (helpLabel != null && (field.getHelp() != null)) 
            {
                //Если подсказка не в формате html, добавляем префикс <html>
                String HelpText= (field.getHelp().startsWith( "<html>" ) ) ?
                field.getHelp() :
                "<html>" + field.getHelp();
                ((JLabel)helpLabel.getWidget()).setText( HelpText );
            }
            // The value already stored for this field in the init data, if any, is passed on so
            // the panel can mark the previous choice; a value that is not an InputElement fails
            // the cast and is reported below.
            Object obj = screenInit6.getData().get( field.getId() );
            selectorView.setItems( pageList.toArray( new ComboBoxItem[0] ), 
                        obj != null ? (InputElement) obj : null );
            
            int pageCount= screenCount;
            
            // The input button is the navigation's spare button, which the navigation panel does
            // not hold, so this changes nothing.
            navigation.hideSpareButton(this.items.isEmpty() || screenCount <= 0);
            if (navigation.getPagesNavigationPanel() != null)
            {
                if (pageCount > 1)
                {
                    navigation.setPageCount( pageCount);
                    int i= 0;
                    // Every component of the page panel is cast to ClickButton and gets
                    // pageListener, its zero-based page index in the "screen" client property, and
                    // a one-based caption.
                    for(Component c: ((JPanel) navigation.getPagesNavigationPanel().getWidget()).getComponents())
                    {
                        SkinUiUtils.replaceActionListener( (ClickButton) c, pageListener);
                        ((ClickButton) c).putClientProperty( "screen", i);
                        ((ClickButton) c).setText( String.valueOf( i+ 1));
                        i++;
                    }
                    navigation.getPagesNavigationPanel().getWidget().setVisible( true );
                }
                else
                {
                    navigation.getPagesNavigationPanel().getWidget().setVisible( false );
                }
            }

            navigation.refreshLayout();
            // Marks screenNo as the current page once the layout has been refreshed.
            navigation.selectPage( screenNo);

        }
        catch ( Exception ex ) 
        {
            ProblemNotifier.notifyError( ex );
        }
        
    }

    /**
     * One ScreenListener receives the exit, next and back buttons, item selection through
     * nextListener, and the screen's action notifier, which must be a CommonActionNotifier or the
     * cast fails.
     */
    @Override
    public final void setListener( final ScreenListener listener )
    {
        nextButtonListener.setListener( listener );
        backListener.setListener( listener );
        exitListener.setListener( listener );
        nextListener.setListener( listener );
        ((CommonActionNotifier) actionNotifier).setListener( listener );
    }
    
}
