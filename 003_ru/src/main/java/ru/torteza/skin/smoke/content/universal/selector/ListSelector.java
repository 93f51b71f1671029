/*
 * Shows selector items as one scrolling Swing list. setItems builds an Item for each ComboBoxItem,
 * finds which one matches the current answer and installs the list model. Then, on the event
 * thread, it selects that row or scrolls to the top. Selection changes go straight to the
 * ListSelectionListener given to the constructor. getSelectedItem maps the JList's selected row
 * back to its ComboBoxItem through items3. The column and row counts describe one column holding
 * every item, so a caller sizing pages from them gets a single page.
 */
package ru.torteza.skin.smoke.content.universal.selector;

import java.awt.Component;
import java.awt.Dimension;
import java.util.LinkedList;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

import org.syvovio.gui.Widget;
import org.syvovio.gui.model.ListDataModel;
import org.syvovio.gui.util.XmlguiImageStore;
import org.syvovio.gui.widgets.Item;
import org.syvovio.gui.widgets.KsScrollBarUI;
import org.syvovio.gui.widgets.List;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.input.model.InputElement;
import ru.torteza.skin.smoke.SmokeSkin;

public final class ListSelector extends SelectorController {

    List listWidget;
    /**
     * List rows in the same order as the JList model, each holding its ComboBoxItem as user
     * object; getSelectedItem indexes into it.
     */
    LinkedList<Item> items3;
    /**
     * Cleared by the first scrollToSelected call, which skips the scroll-bar button update.
     */
    private boolean firstLayout= true;

    public ListSelector(ListSelectionListener listListener, final Panel nContentPanel) throws Exception {
        // No SelectorListener is passed up; row selection is reported by the ListSelectionListener
        // attached to the JList instead.
        super(null, nContentPanel );
        
        listWidget= (List)Widget.findWidgetInParent( "ListSelector", contentPanel );
        if (listWidget != null) 
        {
            ((JList)listWidget.getRealWidget()).addListSelectionListener( listListener );
        }

    }

    /**
     * Row to select after the model is set, or -1 for none; reset at the start of each setItems
     * and read later by the Runnable in scrollToSelected.
     */
    int selectedIndex= -1; 
    
    @Override
    public final void setItems( final ComboBoxItem[] nItems, final InputElement nselectedIE)
    {
        super.setItems( nItems, nselectedIE );
        
          if (listWidget != null) 
          try
           {
                selectedIndex= -1;
                items3= new LinkedList<Item>();
                //для каждого элемента создаем строку списка,
                //по умолчанию подписанную порядковым номером
                ListDataModel ldm= new ListDataModel();
                int i= 0;

                for (ComboBoxItem item: items) 
                {
                    // Untitled rows are named by their zero-based position, so the third untitled
                    // item shows "2".
                    String name= i+"";

                    if (item.getTitle()!= null && !item.getTitle().isEmpty())
                    {   
                        name=item.getTitle();
                    }

                    Item it= new Item( listWidget, name);     

                    if (item.getItem().getImage() != null) {
                        it.setIcon( XmlguiImageStore.getInstance().getIcon( SmokeSkin.SERVICE_ICON_PATH + item.getItem().getImage()));
                    } else it.setIcon( null);

                    // isSelected is given the row matched so far, and on a match selectedIndex
                    // becomes this row.
                    if (item.getItem() != null && isSelected( item.getItem().getValue(), selectedIndex ) )
                    {
                        selectedIndex=i;
                    }
                    
                    it.setText(name);
                    it.setUserObject( item);
                    items3.add(it);
                    ldm.addValue( it);    
                    i++;
                }

                // The vertical scroll bar is widened to a scaled 30 while its preferred height is
                // kept.
                Dimension oldSize= ((JScrollPane)listWidget.getWidget()).getVerticalScrollBar().getPreferredSize();
                ((JScrollPane)listWidget.getWidget()).getVerticalScrollBar().setPreferredSize( new Dimension( Scaler.x(30), oldSize.height) );
                
                listWidget.setListDataModel( ldm);

                scrollToSelected();
           }
           catch ( Exception ex )
           {
                ProblemNotifier.notifyError( ex );
           }
      }
    

    @Override
    public final Component getSelectedComponent() {return contentPanel.getWidget();}
    
    @Override
    public final void setContentVisible( boolean value)
    {
        super.setContentVisible( value );
        listWidget.getWidget().setVisible(value );
    }
  
    public final ComboBoxItem getSelectedItem()
    {
       // Returns null when no row is selected (-1), when the index is beyond items3, or when the
       // row has no ComboBoxItem.
       int selectIndex= ((JList)listWidget.getRealWidget()).getSelectedIndex();
       if ((selectIndex>= 0) && (items3.size()>selectIndex))
       {
           Item value= items3.get(selectIndex);
           if (value!=null && value.getUserObject() !=null)
              return (ComboBoxItem) value.getUserObject();
       } 
       return null;
    }    

    private void scrollToSelected() {
        if (listWidget != null && (listWidget.getWidget()) != null)
        {
            // Selection and scrolling are queued on the Swing event thread, so they run after
            // setItems has installed the new model and returned.
            SwingUtilities.invokeLater(new Runnable() 
            {
                @Override
                public final void run()
                {   
                    // An index of -1, or one outside the list, scrolls to the top instead; this
                    // happens when no item matches the current answer.
                    if ((selectedIndex<items3.size()) && (selectedIndex >=0))
                    {
                        ((JList)listWidget.getRealWidget()).setSelectedIndex(selectedIndex);
                    } else
                    //прокручиваем список в начало
                    ((JScrollPane)listWidget.getWidget()).getVerticalScrollBar().setValue(0);
                    listWidget.layoutScrollBar();
                }
            });
            // The first call only clears firstLayout; later calls refresh the custom scroll bar's
            // buttons and repaint.
            if (!firstLayout)
            {
                KsScrollBarUI ui = (KsScrollBarUI)((JScrollPane)listWidget.getWidget()).getVerticalScrollBar().getUI();
                ui.updateButtons( 10, 10 );
                listWidget.getWidget().repaint();             
            } else firstLayout= false;
            
        }
    }
    
    @Override
    public final int getColumnCount()
    {
        return 1;
    }
    
    @Override
    public final int getRowCount()
    {
        // Every item counts as a row of the single column, so the whole list is one page; an empty
        // or unset list reports 0.
        if (items!= null && items.length>0)
            return items.length;
        else
            return 0;
    }
    
}
