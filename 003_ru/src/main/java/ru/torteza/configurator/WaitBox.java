package ru.torteza.configurator;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * Undecorated box shown while a configurator task runs: the task's title over an indeterminate
 * progress bar. The user cannot close it; TaskExecutor disposes it when the task ends.
 */
public class WaitBox extends JDialog {
    private static final long serialVersionUID = 1L;

    private final JLabel textLabel = new JLabel();

    public WaitBox(Frame parent, boolean modal) {
        super(parent, modal);
        setUndecorated(true);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JProgressBar progress = new JProgressBar();
        progress.setIndeterminate(true);
        getRootPane().setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        getContentPane().add(textLabel, BorderLayout.CENTER);
        getContentPane().add(progress, BorderLayout.SOUTH);
        setSize(350, 80);
    }

    public void setText(String text) {
        textLabel.setText(text);
    }
}
