/*
 * Forwards a button click to a ScreenListener as an action of a fixed type with empty data. The
 * button is disabled first, and the SimpleCancelListener holds it.
 */
package ru.torteza.gui2.screen.listener;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;

import ru.torteza.gui2.screen.ScreenListener;

public class SimpleActionListener implements ActionListener
{

    private String type;
    private ScreenListener listener;

    public SimpleActionListener(String type)
    {
        this.type = type;
    }

    public void setListener(ScreenListener listener)
    {
        this.listener = listener;
    }

    public void actionPerformed(final ActionEvent e)
    {
        // The work is queued on the Swing event thread rather than run inside the click handler.
        EventQueue.invokeLater(new Runnable()
        {

            public void run()
            {
                // The event source is assumed to be a JButton. It is disabled before the action so
                // that repeated clicks do not send it again.
                JButton button;
                (button = (JButton)e.getSource()).setEnabled(false);
                listener.onAction(type, new HashMap<String, Object>(), new SimpleCancelListener(button));
            }

        });
    }
}
