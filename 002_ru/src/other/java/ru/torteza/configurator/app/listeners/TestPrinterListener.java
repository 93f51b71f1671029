/*
 * Runs a test print on the printer kind selected in the panel's type combo box. actionPerformed
 * reads the panel settings and builds one of three things: an IPP printer from the chosen name and
 * font options, a POS printer driver over a serial, parallel or USB port, or a fiscal printer. It
 * then passes the matching task to the executor. The IPP and fiscal tasks fill an Operation with
 * fixed sample values and localized strings from B and print it as a receipt, while the POS task
 * prints a template from the jar and cuts the paper. Each onResult only shows a dialog: success or
 * failure for POS and fiscal printing, and a sent message for IPP.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Locale;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.application.kkm.SimpleKkmControl;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.configurator.app.Helper;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.panels.print.IppPrinterPanel;
import ru.torteza.configurator.panels.print.PrinterPanel;
import ru.torteza.configurator.resources.B;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.hardware.api.ApiFactory;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.ipp.IppPrinterOptions;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.posprinter.api.PrinterDeviceApi;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderHelper;
import ru.torteza.input.model.InputElement;
import ru.torteza.io.PortScanner;
import ru.torteza.io.PortType;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;
import ru.torteza.operation.Operation;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.ThreadUtil;

public class TestPrinterListener implements ActionListener {
	private final LazyInitializator initializator;
	private final TaskExecutor executor; 
	private final PrinterPanel panel;

	
	public TestPrinterListener(LazyInitializator initializator, TaskExecutor executor, PrinterPanel panel) {
		this.initializator = initializator;
		this.executor = executor;
		this.panel = panel;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		ComboBoxItem cbi = (ComboBoxItem)panel.getTypeComboBox().getSelectedItem();
		DeviceClass cl = (DeviceClass)cbi.getObject();
		// A selected item without a device class ends the action. A class other than the three
		// handled below does nothing either.
		if(cl == null)
			return;
		
		if(cl == DeviceClass.IppPrinter) {
			IppPrinterPanel ipp = panel.getIppPrinterPanel();
			cbi = (ComboBoxItem)ipp.getPrintersComboBox().getSelectedItem();
			// name stays null when no printer is selected, and it is passed to createIppPrinter as
			// is.
			String name = null;
			if(cbi != null && cbi.getObject()!=null) {
				name = (String)cbi.getObject();
			}
			IppPrinterOptions opt = new IppPrinterOptions();
			cbi = (ComboBoxItem)ipp.getFontsComboBox().getSelectedItem();
			if(cbi != null && cbi.getObject()!=null) {
				opt.setFontFamily((String)cbi.getObject());
			}
			// The pattern accepts only a non-empty run of digits, so blank, signed or spaced input
			// leaves the option unset here. Digits beyond the int range would make parseInt throw.
			if(ipp.getFontSizeTextField().getText().matches("^\\d+$")) {
				opt.setFontSize(Integer.parseInt(ipp.getFontSizeTextField().getText()));
			}
			if(ipp.getScrollTextField().getText().matches("^\\d+$")) {
				opt.setScroll(Integer.parseInt(ipp.getScrollTextField().getText()));
			}
			
			executor.execute(new IppTask(name, opt));
			
		} else if(cl == DeviceClass.PosPrinter) {
			DeviceType dt = initializator.getDeviceTypes().get(DeviceClass.PosPrinter);
			String portName = initializator.getDevicePorts().get(DeviceClass.PosPrinter);
			PrinterDeviceApi api = null;
			// The port type is guessed from the port name. Serial ports come from the
			// initializator, while parallel and USB ports are built from the name. Any other type
			// leaves api null and leads to the POS error dialog.
			if(PortScanner.suggestType(portName) == PortType.SerialPort) {
				api = (PrinterDeviceApi)ApiFactory.createDeviceApi(dt, initializator.getSerialPort(cl));
			} else if (PortScanner.suggestType(portName) == PortType.ParallelPort){
				api = (PrinterDeviceApi)ApiFactory.createDeviceApi(dt, new ParallelPort(portName));
			} else if (PortScanner.suggestType(portName) == PortType.UsbPort) {
				api = (PrinterDeviceApi)ApiFactory.createDeviceApi(dt, new UsbPort(portName));
			}
			if(api != null) {
				executor.execute(new PosPrinterTask(api, Helper.extractPosPrinterOptions(panel.getPosPrinterPanel())));
			} else {
				initializator.getDialog(B.get("listener.printer.pos.error"), true);
			}
		} else if (cl == DeviceClass.FiscalPrinter) {
			DeviceType dt = initializator.getDeviceTypes().get(DeviceClass.FiscalPrinter);
			SerialPort sp = initializator.getSerialPort(DeviceClass.FiscalPrinter);
			KkmOptions options = Helper.extractOption(panel.getFiscalPrinterPanel());
			// The fiscal panel's printer mode check box and its extracted KkmOptions shape the
			// printer. A null result shows the fiscal error dialog.
			Printer prn = PrinterFactory.createFiscalPrinterInstance(dt, sp, panel.getFiscalPrinterPanel().getPrinterModeCheckBox().isSelected(), options, new SimpleKkmControl());
			if(prn != null) {
				executor.execute(new FiscalPrinterTask(prn));
			} else {
				initializator.getDialog(B.get("listener.printer.kkm.error"), true);
			}
		}
	}
	
	/**
	 * Prints a sample document on an IPP printer that is created when the task is constructed,
	 * using the printer.ipp.render setting from AppDefaults.
	 */
	private class IppTask extends Task {
		private final Printer printer;
		private final RenderData data;
		private final Operation operation;
		
		
		public IppTask(String name, IppPrinterOptions options) {
			this.printer = PrinterFactory.createIppPrinter(name, false, options, AppDefaults.getInstance().getProperty("printer.ipp.render"));
			this.data = new RenderData();
			this.operation = new Operation();
		}
		
		@Override
		public Object execute() {
			// The sample document has check number 9999, operation id 123456, a 5% direct
			// commission and one cash unit of 100.0 in the keeper.
			operation.setCheckNumber(9999);
			operation.setCommission(new Commission(0, "5%", CommissionType.Direct, 5.0, new Sum(0)));
			operation.setIdOperation(123456);
			Keeper keeper = new Keeper();
			keeper.addCash(new CashUnit(0, new Sum(100.0), 3));
			operation.setKeeper(keeper);
			Service service = new Service();
			service.setId(0);
			service.setName(B.get("listener.printer.doc.service"));
			service.setPrintName(B.get("listener.printer.doc.service"));
			service.setPrintText(B.get("listener.printer.doc.text"));
			service.setProvider(new Dealer(B.get("listener.printer.doc.agent"), B.get("listener.printer.doc.agent.inn"), B.get("listener.printer.doc.agent.address"), B.get("listener.printer.doc.agent.support"), B.get("listener.printer.doc.agent.support-work-time")));
			operation.setService(service);
			operation.setSumResult(new SumResult(new Sum(100.0), new Sum(0.0), new Sum(90.0), new Sum(0.0), new Sum(10.0), new Sum(0), null, null));
			// The form, title, view and input element all share the key id1, so the sample has one
			// input field with matching text in each map.
			operation.getForm().put("id1", B.get("listener.printer.doc.number"));
			operation.getTitles().put("id1", B.get("listener.printer.doc.number.title"));
			operation.getViews().put("id1", B.get("listener.printer.doc.number.view"));
			operation.getInputElements().put("id1", new InputElement("id1", B.get("listener.printer.doc.number.title"), B.get("listener.printer.doc.number"), B.get("listener.printer.doc.number.view"), 0));
			operation.setDealer(new Dealer(B.get("listener.printer.doc.agent"), B.get("listener.printer.doc.agent.inn"), B.get("listener.printer.doc.agent.address"), B.get("listener.printer.doc.agent.support"), B.get("listener.printer.doc.agent.support-work-time")));
			operation.setPoint(new Point(1, B.get("listener.printer.doc.point"), B.get("listener.printer.doc.point.address")));
			data.setAdvertisement(B.get("listener.printer.doc.adv"));
			data.setDeviceType(DeviceType.IppPrinter);
			data.setDeviceClass(DeviceClass.IppPrinter);
			
			// Printing is queued on the AWT event thread, so execute returns null before the print
			// runs, and an IOException there is dropped. onResult therefore shows the sent message
			// whatever the print outcome.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					try { printer.print(operation, data);} catch (IOException e) {}
				}
			});
			
			return null;
		}
		
		@Override
		public void onResult(Object object) {
			initializator.getDialog(B.get("listener.printer.ipp.send"), true);
		}
	}
	
	/**
	 * Prints a fixed template through a POS printer driver, using the options read from the panel
	 * when the button was pressed.
	 */
	private class PosPrinterTask extends Task {
		private final PrinterDeviceApi api;
		private final PosPrinterOptions options;

		
		public PosPrinterTask(PrinterDeviceApi api, PosPrinterOptions options) {
			this.api = api;
			this.options = options;
		}
		
		@Override
		public Object execute() {
			try {
				// The order matters: the port is opened, then the device is reset and initialized
				// with the options, all before anything is printed.
				api.open();
				api.getEquipmentApi().reset();
				api.getEquipmentApi().init(options);
				// The template is loaded from the jar under /i18n/docs/pos/custom for the default
				// locale.
				String data = RenderHelper.getTemplateFromJar("/i18n/docs/pos/custom", Locale.getDefault());
				api.getEquipmentApi().print(data);
				api.getEquipmentApi().scroll(options.getScroll());
				api.getEquipmentApi().fullCut();
				// Dispensing happens only when the options carry a dispense value.
				if(options.getDispense()!=null) {
					api.getEquipmentApi().dispense(options.getDispense());
				}
				// The thread waits one second before returning, and only after that does finally
				// close the port.
				ThreadUtil.sleep(1000);
				return null;
			} catch (Exception e) {
				return e;
			} finally {
				api.close();
			}
		}
		
		@Override
		public void onResult(Object object) {
			// Any non-null result, which can only be a caught exception, shows the failure dialog
			// without the exception text.
			if(object == null) {
				initializator.getDialog(B.get("listener.printer.exec.succsess"), true);
			} else {
				initializator.getDialog(B.get("listener.printer.exec.fail"), true);
			}
		}
	}
	
	/**
	 * Prints a sample receipt for 0.01 on the fiscal printer built in actionPerformed.
	 */
	private class FiscalPrinterTask extends Task {
		private final Printer printer;

		
		public FiscalPrinterTask(Printer printer) {
			this.printer = printer;
		}

		@Override
		public Object execute() {
			Operation operation = new Operation();
			operation.setCheckNumber(9999);
			operation.setCommission(new Commission(0, "5%", CommissionType.Direct, 5.0, new Sum(0)));
			operation.setIdOperation(123456);
			Keeper keeper = new Keeper();
			keeper.addCash(new CashUnit(0, new Sum(0.01), 3));
			operation.setKeeper(keeper);
			Service service = new Service();
			service.setId(0);
			service.setName(B.get("listener.printer.doc.service"));
			service.setPrintName(B.get("listener.printer.doc.service"));
			service.setPrintText(B.get("listener.printer.doc.text"));
			// One dealer object serves as the service's provider, as its operator and as the
			// operation's dealer.
			Dealer dealer = new Dealer(B.get("listener.printer.doc.agent"), B.get("listener.printer.doc.agent.inn"), B.get("listener.printer.doc.agent.address"), B.get("listener.printer.doc.agent.support"), B.get("listener.printer.doc.agent.support-work-time"));
			service.setProvider(dealer);
			service.setOperator(dealer);
			operation.setService(service);
			operation.setSumResult(new SumResult(new Sum(0.01), new Sum(0.0), new Sum(0.01), new Sum(0.0), new Sum(0.0), new Sum(0), null, null));
			operation.getForm().put("id1", B.get("listener.printer.doc.number"));
			operation.getTitles().put("id1", B.get("listener.printer.doc.number.title"));
			operation.getViews().put("id1", B.get("listener.printer.doc.number.view"));
			operation.getInputElements().put("id1", new InputElement("id1", B.get("listener.printer.doc.number.title"), B.get("listener.printer.doc.number"), B.get("listener.printer.doc.number.view"), 0));
			operation.setDealer(dealer);
			operation.setPoint(new Point(1, B.get("listener.printer.doc.point"), B.get("listener.printer.doc.point.address")));
			RenderData data = new RenderData();
			data.setAdvertisement(B.get("listener.printer.doc.adv"));
			data.setDeviceType(DeviceType.IppPrinter);
			data.setDeviceClass(DeviceClass.IppPrinter);
			
			// open, init and print run in that order. An exception at any step is returned, and
			// close runs in every case.
			try {
				printer.open();
				printer.init();
				printer.print(operation, data);
				return null;
			} catch (Exception e) {
				return e;
			} finally {
				printer.close();
			}
		}
		
		@Override
		public void onResult(Object object) {
			if(object == null) {
				initializator.getDialog(B.get("listener.printer.exec.succsess"), true);
			} else {
				initializator.getDialog(B.get("listener.printer.exec.fail"), true);
			}
		}
	}
}
