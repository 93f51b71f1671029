/*
 * Sends a menu button press to every listener in the set, chosen by the button's "item" client
 * property. A ServiceType calls onGroup; a MenuItem calls onMenuItem with a SimpleCancelListener
 * for that button. The work is queued with invokeLater, so it runs on the event dispatch thread
 * after events already queued.
 */
package ru.torteza.gui.screen.menu.listeners;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JButton;

import ru.torteza.gui.screen.menu.MenuLayerListener;
import ru.torteza.gui2.screen.listener.SimpleCancelListener;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

public class CommonButtonListener implements ActionListener{

    /**
     * Held by reference, so listeners added to this set later are also notified.
     */
    private Set<MenuLayerListener> listeners;

    public CommonButtonListener(Set<MenuLayerListener> listeners){
        this.listeners = listeners;
    }

    @Override
	public void actionPerformed(final ActionEvent e){
        EventQueue.invokeLater(new Runnable() {

            @Override
			public void run(){
                // The event source must be a JButton or the cast fails.
                JButton b = (JButton)e.getSource();
                // Any other value, including null, notifies no one.
                Object obj = b.getClientProperty("item");
                if(obj instanceof ServiceType) {
                    ServiceType st = (ServiceType)obj;
                    for(MenuLayerListener mll : listeners){
                        mll.onGroup(st);
                    }
                } else if(obj instanceof MenuItem){
                    MenuItem mi = (MenuItem)obj;
                    for(MenuLayerListener mll : listeners){
                        mll.onMenuItem(mi, new SimpleCancelListener(b));
                    }
                }
            }
        });
    }
}
