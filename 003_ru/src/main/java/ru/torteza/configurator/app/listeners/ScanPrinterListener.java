/*
 * Narrows the shared hardware scan to the printer kind chosen in the printer panel, then starts
 * it.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.panels.print.PrinterPanel;
import ru.torteza.hardware.device.DeviceClass;

public class ScanPrinterListener implements ActionListener {
	private final PrinterPanel printerPanel;
	private final ScanAllHardwareListener listener;

	public ScanPrinterListener(PrinterPanel printerPanel,
			ScanAllHardwareListener listener) {
		this.printerPanel = printerPanel;
		this.listener = listener;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ComboBoxItem ci;
		DeviceClass dc;
		if ((ci = (ComboBoxItem) printerPanel.getTypeComboBox().getSelectedItem()) != null) {
			// Fiscal printer scans only fiscal printers and POS printer scans only POS printers.
			// Any other payload, including null, scans both kinds.
			if ((dc = (DeviceClass) ci.getObject()) == DeviceClass.FiscalPrinter) {
				listener.init(DeviceClass.FiscalPrinter);
			} else if (dc == DeviceClass.PosPrinter) {
				listener.init(DeviceClass.PosPrinter);
			} else {
				listener.init(DeviceClass.FiscalPrinter,
						DeviceClass.PosPrinter);
			}
			// The scan is started by forwarding the same event. Nothing happens when no type is
			// selected.
			listener.actionPerformed(e);
		}
	}
}
