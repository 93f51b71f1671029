/*
 * Lays out three caption-and-value rows plus the help, total and close parts, then takes texts
 * from the resource map by component name. The getters hand out the live labels so the test code
 * can write each result.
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

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.utils.DialogUtils;

/**
 * Results of the connection test: one line each for the public internet check, the payment
 * server ping and the payment server request, then a help line and the total. Close hides it.
 */
public class TestConnectionDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    private final JLabel pingPublicLabel = new JLabel();
    private final JLabel pingPsLabel = new JLabel();
    private final JLabel requestPsLabel = new JLabel();
    private final JLabel helpLabel = new JLabel();
    private final JLabel totalLabel = new JLabel();
    private final JButton closeButton = new JButton();

    public TestConnectionDialog(Frame parent, boolean modal) {
        super(parent, modal);
        // The title-bar close is ignored; the close button is what dismisses the dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // Zero rows means as many rows as needed, each with two columns: caption on the left,
        // value on the right.
        JPanel results = new JPanel(new GridLayout(0, 2, 10, 5));
        // Parallel to values: entry i names label i, so both arrays need the same order and
        // length. For "pingPs" the loop names the caption pingPsCaptionLabel and the value
        // pingPsLabel.
        String[] names = {"pingPublic", "pingPs", "requestPs"};
        JLabel[] values = {pingPublicLabel, pingPsLabel, requestPsLabel};
        for (int i = 0; i < names.length; i++) {
            // Captions are not kept in fields; their text can come only from resource injection by
            // name.
            JLabel caption = new JLabel();
            caption.setName(names[i] + "CaptionLabel");
            values[i].setName(names[i] + "Label");
            results.add(caption);
            results.add(values[i]);
        }
        helpLabel.setName("helpLabel");
        totalLabel.setName("totalLabel");
        closeButton.setName("closeButton");
        JPanel south = new JPanel(new BorderLayout(0, 10));
        south.add(helpLabel, BorderLayout.NORTH);
        south.add(totalLabel, BorderLayout.CENTER);
        south.add(closeButton, BorderLayout.SOUTH);
        getRootPane().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        getContentPane().setLayout(new BorderLayout(0, 10));
        getContentPane().add(results, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        // Fetched after every component is added, since injectComponents walks the content pane's
        // current tree and would miss labels added later.
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(TestConnectionDialog.class);
        closeButton.setText(resourceMap.getString("actions.closePortsButton.text"));
        resourceMap.injectComponents(getContentPane());
        DialogUtils.addCloseAction(closeButton, this);
        // Fixed size, not pack(), so the dialog keeps its size whatever the result texts.
        setSize(500, 260);
    }

    public JLabel getPingPublicLabel() {
        return pingPublicLabel;
    }

    public JLabel getPingPsLabel() {
        return pingPsLabel;
    }

    public JLabel getRequestPsLabel() {
        return requestPsLabel;
    }

    public JLabel getHelpLabel() {
        return helpLabel;
    }

    public JLabel getTotalLabel() {
        return totalLabel;
    }

    public JButton getCloseButton() {
        return closeButton;
    }
}
