/*
 * Shows a selector question as pages of image buttons drawn by an ImageButtonSelector. init checks
 * that the description has exactly one Selector field, places a banner, turns the field's items
 * into ComboBoxItems, sets the message locale and opens page 0. openScreen computes the page count
 * from the selector's grid size and passes the current page and any stored answer to the selector
 * view. It sets up paging either through next and back buttons or through a page-number panel. The
 * CommonScreen keyboard, notifier and event hooks are left empty.
 */
package ru.torteza.skin.smoke.content.universal.selector;

import java.awt.Component;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.SelectorNextListener;
import ru.torteza.gui2.screen.listener.SimpleActionListener;
import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.screen.Event;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.SkinUiUtils;

public class ImageSelectorScreen extends SelectorScreen implements CommonScreen
{

    /**
     * Built in the constructor as an ImageButtonSelector over the ImageSelectorPanel; openScreen
     * takes the page size from its column and row counts.
     */
    protected SelectorController selectorView;

    private LinkedList<Object> items;

    /**
     * Gets the selector field in init and receives the item clicks from selectorView.
     */
    protected final SelectorNextListener nextListener = new SelectorNextListener();

    private SimpleActionListener prevListener = new SimpleActionListener( "Prev"),
                                  exitListener = new SimpleActionListener( "Exit"),
                                  nextButtonListener= new SimpleActionListener("Next");

    public ImageSelectorScreen() throws Exception
    {
        this( "ImageSelectorScreen" );
    }

    public ImageSelectorScreen(final String nScreenKey) throws Exception
    {
        super(nScreenKey);
        // Exit and back actions reach the screen listener through exitListener and prevListener
        // once setListener has run.
        navigation.addExitActionListener(exitListener);
        navigation.addBackActionListener(prevListener);

        this.selectorView = new ImageButtonSelector( nextListener, (Panel) Widget.findWidgetInParent( "ImageSelectorPanel", contentPanel ) );
    }

    @Override
    public void init(final ScreenDescription sd, final ScreenInit si)
            throws InitException
    {
        super.init( sd, si );
        // These checks run outside the try below, so a bad description throws InitException to the
        // caller instead of being reported.
        validateDescription( sd );

        if ( sd.getSequence().getFields().size() != 1 )
            throw new InitException( "Screen must have one field" );

        // The fields are built from the input data before the type check, so the check sees the
        // initialised first field.
        IdentityField field = sd.getSequence().initFields( ScreenUtil.toModel( si.getData() ) ).get( 0 );

        if ( field.getType() != FieldType.Selector )
            throw new InitException( "Field has wrong type" );


        try
        {
            this.screenDescription = sd;
            this.screenInit2 = si;

            // A fresh list on each init, so answers from an earlier description do not carry over.
            items = new LinkedList<Object>();
            //Проверка на баннеры
            List<Integer> bi = new LinkedList<Integer>();
            JPanel bannerPanelResult;
            //Баннеры имеют приоритет в порядке проверки
            if ( ( bannerPanelResult = BannerPlacer.showBanner( imagePanel, null, "IMAGESELECTOR", imagePanel.getPreferredSize(), menuRedirectListener, bi, true ) ) == null )
                bannerPanelResult = BannerPlacer.showBanner( imagePanel, null, "SELECTOR", imagePanel.getPreferredSize(), menuRedirectListener, bi, true );
            if ( bannerPanelResult == null )
                BannerPlacer.showBanner( imagePanel, null, "TOP", imagePanel.getPreferredSize(), menuRedirectListener, bi, true );
            AppEnvironment.getInstance().addAdvEvent( bi, AdvStatisticType.BannerShow );
            SelectorField sf = (SelectorField) sd.getSequence().getFields().get( 0 );
            // The first field is also taken as a SelectorField and initialised; its items become
            // the answers and nextListener is bound to it.
            sf.init( ScreenUtil.toModel( si.getData() ) );
            this.nextListener.setSelectorField( sf );

            //Определение ответов для кнопок
            for (int i = 0; i < sf.getItems().size(); i++)
            {
                final SelectorItem item = sf.getItems().get( i );
                final ComboBoxItem cbi = new ComboBoxItem( item.getValue(),
                        item.getTitle(),
                        item.getTitle(),
                        item );

                items.add( cbi );      //Кладем элемент в список ответов
            }
            // The locale is set before openScreen so that page 0 is opened under the screen's
            // locale.
            MessageBundles.setLocale( si.getLocale() );
            openScreen( 0 );
        }
        catch ( Exception ex )
        {
            ProblemNotifier.notifyError( ex );
        }

    }

    /**
     * Stored by init and read by openScreen, which rebuilds the field and looks up the stored
     * answer on every page change.
     */
    private ScreenDescription screenDescription;
    private ScreenInit screenInit2;

    @Override
    protected final void openScreen(final int screenNo) 
    {
        try
        {
            int columnCount = selectorView.getColumnCount();
            int rowCount = selectorView.getRowCount();
            int serviceCellsCount = columnCount * rowCount;
            // Page count is the ceiling of items over cells: 7 items on a 2 by 2 grid give 7/4 =
            // 1, plus 1 for the remainder 3, so 2 pages.
            int screenCount = items.size() / serviceCellsCount;
            if ( items.size() % serviceCellsCount > 0 )
                screenCount++;

            List<ComboBoxItem> currentList = new LinkedList<ComboBoxItem>();
            // Collects every item from the page's first index to the end of the list; in the
            // example, page 1 starts at index 4 and holds items 4 to 6.
            for (int i = screenNo * serviceCellsCount; i < items.size(); i++)
                currentList.add((ComboBoxItem) items.get( i ));
            
            ComboBoxItem[] pageItems = currentList.toArray( new ComboBoxItem[0] ); 

            // The field is rebuilt from the init data on each call to get its id for the
            // stored-answer lookup.
            IdentityField field = screenDescription.getSequence().initFields( ScreenUtil.toModel( screenInit2.getData() ) ).get( 0 );           
            Object obj = screenInit2.getData().get( field.getId() );
            selectorView.setItems( pageItems,
                    obj != null ? (InputElement) obj : null );

            if ( navigation != null )
            {
                if ( screenCount > 1 )
                {
                    // Without a page-number panel, paging uses the next and back buttons, each
                    // carrying the target page in "screen" and wired to navListener. The last page
                    // gets no next setup and page 0 gets no back setup.
                    if ( navigation.getPagesNavigationPanel() == null )
                    {
                        if ( screenNo != screenCount - 1)
                        {
                            navigation.setNextProperty("screen", screenNo + 1 );
                            navigation.setNextVisible(true );
                            navigation.setNextActionListener(navListener, true );
                        }

                        if ( screenNo != 0 )
                        {
                            navigation.setBackProperty("screen", screenNo - 1 );
                            navigation.setBackVisible(true );
                            navigation.setBackActionListener(navListener, true );
                        }
                    }
                    else
                    {
                        // With a page-number panel, next and back take their button types from the
                        // description instead.
                        navigation.setNextButtonType( screenDescription, "Next" );
                        navigation.setBackButtonType( screenDescription, "Prev" );
                    }
                    if (screenNo != screenCount - 1) 
                        navigation.hideSpareButton(false ); // пока кнопку ввода скрываем
                }
                else
                {
                    // A single page without a page-number panel hides the exit button.
                    if ( navigation.getPagesNavigationPanel() == null ) {
                        navigation.setExitVisible(false );
                    }
                }


                if ( navigation.getPagesNavigationPanel() != null )
                {
                    if ( screenCount > 1 )
                    {
                        navigation.setPageCount( screenCount );
                        int i = 0;
                        // Each page button gets pageListener and its zero-based index in "screen";
                        // unlike the button selector, captions are not set here.
                        for ( Component c : ( (JPanel) navigation.getPagesNavigationPanel().getWidget() ).getComponents() )
                        {
                            SkinUiUtils.replaceActionListener( (ClickButton) c, pageListener );
                            ( (ClickButton) c ).putClientProperty( "screen", i );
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
                navigation.selectPage( screenNo );

            }
            

        }
        catch ( Exception ex )
        {
            ProblemNotifier.notifyError( ex );
        }

    }

    @Override
    public void setListener(final ScreenListener listener)
    {        
        nextButtonListener.setListener( listener );
        prevListener.setListener( listener );
        exitListener.setListener( listener );
        nextListener.setListener( listener );
    }

    @Override
    public KeyboardListener getKeyboardListener() {return null;}

    @Override
    public ActionNotifier getActionNotifier() {return null;}

    @Override
    public void onEvent(Event event) {}
}
