/*
 * Holds the visual shell: a root panel that stacks a top panel over a content area, swaps the
 * current content screen and passes popups on to the top panel. notifyServiceOpen stores the open
 * service id and, under a shared lock, calls notifyAll when that service's TOP advertisement has
 * an exclusive banner.
 */
package ru.torteza.skin.smoke.shell;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.OverlayLayout;

import org.apache.log4j.Logger;

import ru.torteza.gui.GuiContext;
import ru.torteza.gui.adv.AdvDescription;
import ru.torteza.gui.adv.AdvExtractor;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.gui.screen.shell.panel.BaseTopPanel;
import ru.torteza.gui.screen.shell.panel.TopPanel;
import ru.torteza.skin.smoke.SmokeSkin;

/**
 * Оболочка визуальных компонент.<br>
 */
public class DefaultShell implements Shell
{

	private JPanel rootPanel;
	private TopPanel topPanel;

	private JPanel contentHolder;
	private JPanel screenHolder;
	private ContentScreen currentScreen;
	private Logger logger;
  

	private AdvDescription topAdvert;
	
	// Блокировка для синхронизации
	private Object lock = new Object();
	
  private Integer serviceId;

	public DefaultShell()
	{
		rootPanel = new JPanel()
		{
			// Returning false tells Swing that child components may overlap, so painting does not
			// treat any one child as covering its area alone.
			public boolean isOptimizedDrawingEnabled()
			{
				// дочерние компоненты оверлея могут перекрываться
				return false;
			}
		};
		// OverlayLayout stacks every child in the same area; the top panel is added first, so
		// Swing paints it above the content holder.
		rootPanel.setLayout(new OverlayLayout(rootPanel));
		
		// верхняя панель
		topPanel = new BaseTopPanel();
		rootPanel.add(topPanel.getPanel());
	  
		contentHolder = new JPanel();
		// One row and one column of size -1 (TableLayout fill) let the screen holder take the
		// whole area.
		contentHolder
				.setLayout(new TableLayout(new double[] { -1 }, new double[] { -1 }));
		rootPanel.add(contentHolder);

		screenHolder = new JPanel();
		screenHolder.setLayout(new BorderLayout());
		
		contentHolder.add(screenHolder, "0,0,f,f");
		
		logger = Logger.getLogger("adv");
	}

	public void showContent(final ContentScreen screen) {
		// The panel is swapped only when a different screen is passed; null clears it and leaves
		// the holder hidden. The top panel is repainted in every case.
		if (currentScreen != screen)
		{
			screenHolder.setVisible(false);
			screenHolder.removeAll();
			
			if (screen != null)
			{
				screenHolder.add(screen.getPanel());
				screenHolder.setVisible(true);
			}
			
			currentScreen = screen;
		}

		topPanel.repaint();
  }	

	public void showPopup(PopupScreen screen) {
		logger.info("Показываю popup: " + screen);
		topPanel.showPopup(screen);
  }

	public JPanel getPanel() {	return rootPanel; }

	public void setGuiContext(GuiContext guiContext) {}

	public void notifyServiceOpen(Integer serviceId) {
	  // The first clause can hold only when an id is already stored, so the block runs exactly
	  // when this.serviceId is non-null; with nothing stored, the new id is ignored.
	  if ((serviceId != null && serviceId.equals(this.serviceId)) 
	      || this.serviceId != null) {
	  
	  // notifyAll is legal only while the lock's monitor is held, so the update and the
	  // notification share this block.
	  synchronized (this.lock) {
      this.serviceId = serviceId;
      
      AdvDescription advDesc = AdvExtractor.getInstance().extract(SmokeSkin.getSkinCode(), 
                                                                  "TOP", 
                                                                  serviceId, false);
      
      // isExclusiveBanner(null) returns false, so only a non-null id whose TOP advertisement has
      // an exclusive banner leads to notifyAll.
      if (serviceId != null && isExclusiveBanner(advDesc))
				this.lock.notifyAll();
      else if (serviceId == null && isExclusiveBanner(null))
				this.lock.notifyAll();
    }
    }
  }
	
	private static boolean isExclusiveBanner(AdvDescription adv) {
	  if (adv != null 
	      && adv.getBanner() != null
	      && adv.getBanner().isExclusive())
	    return true;
	  return false;
  }
	
}
