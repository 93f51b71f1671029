/*
 * Handles the two choices offered by a key-store selection dialog: load a terminal key from a file
 * on disk, or open a dialog to generate and upload one. loadFromFile shows an open dialog, reads
 * the chosen file with KeyLoader and passes the key to the initializator. If reading or applying
 * the key fails, the exception's message is shown in an error box. generateAndUpload reuses the
 * load-key dialog that the initializator holds.
 */
package ru.torteza.configurator.app.listeners;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import ru.torteza.configurator.SelectKeyStoreDialogListener;
import ru.torteza.configurator.TerminalKey;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.resources.Messages;
import ru.torteza.configurator.utils.KeyLoader;

public class LocalStoreListener implements SelectKeyStoreDialogListener {
	private final JFrame owner;
	private final LazyInitializator initializator;

	public LocalStoreListener(JFrame owner, LazyInitializator initializator) {
		this.owner = owner;
		this.initializator = initializator;
	}

	@Override
	public void loadFromFile() {
		JFileChooser fc;
		fc = new JFileChooser();
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		// The filter accepts names ending in tkey or xml. It is added next to the chooser's
		// default filter rather than replacing it.
		FileNameExtensionFilter ff = new FileNameExtensionFilter(Messages.get("listener.loadkey.filter"), "tkey", "xml");
		fc.addChoosableFileFilter(ff);
		// Cancelling or closing the chooser does nothing.
		if (fc.showOpenDialog(this.owner) == JFileChooser.APPROVE_OPTION) {
			File f = (fc.getSelectedFile());
			try {
				TerminalKey key = KeyLoader.loadKey(f);
				initializator.loadTerminalKey(key);
			} catch (Exception ex) {
				// Any exception from loading or applying the key ends up here, so a bad file
				// reports its message instead of propagating out of the listener.
				JOptionPane.showMessageDialog(this.owner, ex.getMessage(),
						Messages.get("dialog.error"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	@Override
	public void generateAndUpload() {
		// init runs on every click, before the shared dialog is shown again.
		initializator.getLoadKeyDialog().init();
		initializator.getLoadKeyDialog().setVisible(true);
	}
}
