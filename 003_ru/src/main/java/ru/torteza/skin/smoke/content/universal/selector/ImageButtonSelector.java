/*
 * Fills a grid of image buttons with one page of selector items. The constructor finds the
 * ImageSelector grid inside the content panel. setItems then walks the grid's ClickButton
 * components in order and gives button i the i-th item via setupButton. It hides the buttons
 * beyond the item count and sets the selected state of each button and its paired widget from
 * isSelected.
 */
package ru.torteza.skin.smoke.content.universal.selector;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;

import org.syvovio.gui.Widget;
import org.syvovio.gui.util.XmlguiImageStore;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.gui2.screen.listener.SelectorListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.skin.smoke.SmokeSkin;
import ru.torteza.skin.smoke.utils.SkinUiUtils;

public class ImageButtonSelector extends SelectorController
{

    public ImageButtonSelector(final SelectorListener listener, final Panel nContentPanel)
    {
        super( listener, nContentPanel );
        try 
        {   
            // If the grid is not found nothing is laid out, and setItems and setContentVisible
            // skip their grid work.
            gridPanel = (Panel) Widget.findWidgetInParent( "ImageSelector", contentPanel);
            if ( gridPanel != null )
                gridPanel.updateLayout();

        } catch ( Exception ex )
        {
            ProblemNotifier.notifyError( ex );
        }

    }

    @Override
    public final void setItems(final ComboBoxItem[] nItems, final InputElement nselectedIE)
    {
        super.setItems( nItems, nselectedIE );
        int i = 0;
        int selectedIndex = -1;
        if ( gridPanel != null && gridPanel.getWidget() != null )
        {
            for ( Component item : ((JPanel) gridPanel.getWidget()).getComponents())
            {
                // Only components whose class is exactly ClickButton count; subclasses and other
                // components are skipped and do not advance i.
                if ( ClickButton.class.equals( item.getClass() ) )
                {
                    // Button i is paired with the grid's child at position i+1, or with null when
                    // the grid has no such child.
                    Widget buttonWidget =  gridPanel.getChildCount() > i + 1 ? gridPanel.getChild( i + 1 ) : null;
                    final ClickButton button = (ClickButton) item;
                    button.setEnabled( true );
                    button.setVisible( true );
                    // Surplus buttons are disabled and hidden: with 4 buttons and 2 items, buttons
                    // 2 and 3 disappear. The enable and show just above undo this for buttons
                    // reused on a later, fuller page.
                    if ( items.length <= i )
                    {
                        button.setEnabled( false );
                        button.setVisible( false );
                        i++;
                        continue;
                    }
                    ComboBoxItem cbItem = items[i];
                    setupButton( button, cbItem );
                    // isSelected is given the index matched so far, and on a match that index
                    // becomes this button's position.
                    if ( isSelected( cbItem.getValue(), selectedIndex ) )
                    {
                        selectedIndex = i;
                        //настройка состояния переключателей
                        if ( buttonWidget instanceof Button )
                            ( (Button) buttonWidget ).setSelected( true );
                        button.setSelected( true );
                    }
                    else
                    {
                        if ( buttonWidget instanceof Button )
                            ( (Button) buttonWidget ).setSelected( false );
                        button.setSelected( false );
                    }
                    i++;
                }

            }
        }
    }

    protected void setupButton(final ClickButton b, final ComboBoxItem cbi)
    {
        b.setMultiClickThreshhold( 1000L );
        // An item that is not enabled still shows, but its button cannot be pressed.
        b.setEnabled( cbi.getItem().isEnable() );
        SkinUiUtils.replaceActionListener( b, itemListener );
        Icon icon = null;
        // A missing icon clears the icon, so a button reused for a new item does not keep the old
        // image.
        if ( ( icon = XmlguiImageStore.getInstance().getIcon( SmokeSkin.SERVICE_ICON_PATH + cbi.getItem().getImage() ) ) != null )
            b.setIcon( icon );
        else
            b.setIcon( null );
        // The ComboBoxItem is stored on the button under "item", next to the itemListener
        // installed above.
        b.putClientProperty( "item", cbi );
    }

    @Override
    public final Component getSelectedComponent()
    {
        return contentPanel.getWidget();
    }

     @Override
    public final void setContentVisible( boolean value)
    {
        super.setContentVisible( value );
        if (gridPanel != null) 
            gridPanel.getWidget().setVisible( value );
    }

}
