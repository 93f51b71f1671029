/*
 * Opens a directory-only chooser, modal to the owner frame. On approval it writes the chosen
 * folder's absolute path into the text field; cancelling or closing the chooser leaves the field
 * as it was.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;

public class FolderChooserListener implements ActionListener {

    private final JFrame owner;
    private final JTextField textField;

    public FolderChooserListener(JFrame owner, JTextField textField) {
        this.owner = owner;
        this.textField = textField;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A new chooser is created on every click, so it does not start from the folder already in
        // the text field.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int result = fileChooser.showOpenDialog(owner);
        if (JFileChooser.APPROVE_OPTION == result) {
            File file = fileChooser.getSelectedFile();
            textField.setText(file.getAbsolutePath());
        }
    }
}
