/*
 * Holds the settings of a barcode input field: a parser name that BaseBarcodeScreen passes to
 * BarcodeParserFactory, and the key code whose release ends a scan.
 */
package ru.torteza.gui.screen.content.barcode;

import java.awt.event.KeyEvent;

import ru.torteza.gui.screen.IdentityFormField;

public class BarcodeField extends IdentityFormField {
	private String parser;
	/**
	 * A KeyEvent key code, compared with getKeyCode() on key release; Enter unless changed.
	 */
	private int stopKey=KeyEvent.VK_ENTER;
	public BarcodeField(String id) {
		super(id);
	}
	public String getParser() {
		return parser;
	}
	public void setParser(String parser) {
		this.parser = parser;
	}

	public int getStopKey() {
		return stopKey;
	}
	public void setStopKey(int stopKey) {
		this.stopKey = stopKey;
	}
	@Override
	public String toString(){
		return new StringBuilder().append("BarcodeField[id=").append(id).
				append(",stop-key=").append(stopKey).append(",parser=").
				append(parser).append("]").toString();
	}
}
