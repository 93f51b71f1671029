/*
 * Builds a fixed-layout dialog and hands out its live components through getters, so the scan code
 * fills the labels, drives the bar and toggles the buttons directly.
 */
package ru.torteza.configurator;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.utils.DialogUtils;

/**
 * Progress of a hardware scan: the search mode, a per-port table (HTML in the info label), a
 * progress bar, and the cancel and close buttons that the scan listeners enable in turn. Close
 * hides the dialog.
 */
public class ScanHardwareDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    private final JLabel modeLabel = new JLabel();
    private final JLabel infoLabel = new JLabel();
    private final JProgressBar progressBar = new JProgressBar();
    private final JButton cancelButton = new JButton();
    private final JButton closeButton = new JButton();

    public ScanHardwareDialog(Frame parent, boolean modal) {
        super(parent, modal);
        // The title-bar close is ignored; the close button wired below is the way out offered to
        // the user.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        modeLabel.setName("modeLabel");
        infoLabel.setName("infoLabel");
        // Keeps the HTML table at the top when it is shorter than the scroll pane, instead of
        // centring it vertically.
        infoLabel.setVerticalAlignment(SwingConstants.TOP);
        cancelButton.setName("cancelButton");
        closeButton.setName("closeButton");
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(ScanHardwareDialog.class);
        closeButton.setText(resourceMap.getString("actions.closePortsButton.text"));
        resourceMap.injectComponents(getContentPane());

        // One row of two equal cells: cancel and close side by side, 10 pixels apart.
        JPanel buttons = new JPanel(new GridLayout(1, 2, 10, 0));
        buttons.add(cancelButton);
        buttons.add(closeButton);
        // Progress bar above the buttons, with 10 pixels between them.
        JPanel south = new JPanel(new BorderLayout(0, 10));
        south.add(progressBar, BorderLayout.NORTH);
        south.add(buttons, BorderLayout.SOUTH);
        getRootPane().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Mode label on top, the scrollable info in the centre taking the spare height, and the
        // bar and buttons at the bottom.
        getContentPane().setLayout(new BorderLayout(0, 10));
        getContentPane().add(modeLabel, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(infoLabel), BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        DialogUtils.addCloseAction(closeButton, this);
        // Fixed size rather than pack(), so a long per-port table scrolls inside the pane instead
        // of growing the dialog.
        setSize(600, 450);
    }

    public JLabel getModeLabel() {
        return modeLabel;
    }

    public JLabel getInfoLabel() {
        return infoLabel;
    }

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    public JButton getCloseButton() {
        return closeButton;
    }
}
