/*
 * Runs a test print for the printer type chosen in the PrinterPanel. actionPerformed reads the
 * selected DeviceClass and builds one of three tasks. The IPP task uses a render printer set from
 * the IPP panel's printer, font, size and scroll fields. The POS task uses a printer on a serial,
 * parallel or USB port detected from its port name, and the fiscal task a KKM printer on a serial
 * port. Each task goes to the TaskExecutor: its execute does the device work, and its onResult
 * shows a success, failure or sent dialog through the LazyInitializator. The fiscal and IPP tasks
 * first fill an Operation with fixed sample values and localized texts.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Locale;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.application.kkm.NoOpKkmPrintPolicy;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.configurator.app.Helper;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.panels.print.IppPrinterPanel;
import ru.torteza.configurator.panels.print.PrinterPanel;
import ru.torteza.configurator.resources.Messages;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.hardware.api.DeviceFactory2;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.Printer2;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.ipp.IppPrinterOptions;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.connection.PrinterDevice;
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

public class TestPrinterListener implements ActionListener{
    private final PrinterPanel panel;
    private final TaskExecutor executor;
    private final LazyInitializator initializator;
    
    public TestPrinterListener(LazyInitializator initializator, TaskExecutor executor, PrinterPanel panel){
        this.initializator = initializator;
        this.executor = executor;
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e){
        // A null selected item would throw on getObject here. An item whose object is null means
        // no type, and the click does nothing.
        ComboBoxItem cbi = (ComboBoxItem) panel.getTypeComboBox().getSelectedItem();
        DeviceClass cl = (DeviceClass) cbi.getObject();
        
        if(cl == null) return;
        
        
        // The IPP path returns early. The printer name stays null when no printer item or value is
        // selected, and that null is passed on to IppTask.
        if (cl == DeviceClass.IppPrinter){
            IppPrinterPanel ipp = panel.getIppPrinterPanel();
            
            cbi = (ComboBoxItem) ipp.getPrintersComboBox().getSelectedItem();
            String name = null;
            if(cbi != null && cbi.getObject() != null) name = (String) cbi.getObject();
            // Options start from IppPrinterOptions defaults. The font family is set only when a
            // font item with a value is chosen. Size and scroll are set only when their text is
            // all digits (^\d+$), so "12" sets 12, while "", "-1" or "12pt" keep the default. A
            // digit string past int range still matches, and parseInt then throws.
            IppPrinterOptions opt = new IppPrinterOptions();
            
            // font
            cbi = (ComboBoxItem) ipp.getFontsComboBox().getSelectedItem();
            if(cbi != null && cbi.getObject() != null) opt.setFontFamily((String) cbi.getObject());
            
            // font size
            if(ipp.getFontSizeTextField().getText().matches("^\\d+$"))
                opt.setFontSize(Integer.parseInt(ipp.getFontSizeTextField().getText()));
            
            // scroll
            if(ipp.getScrollTextField().getText().matches("^\\d+$"))
                opt.setScroll(Integer.parseInt(ipp.getScrollTextField().getText()));
            
            // IppTask builds its printer in its constructor, so PrinterFactory is called here
            // during the click, not inside execute.
            executor.execute(new IppTask(name, opt));
            
            return;
        }
        
        // Only POS and fiscal classes are handled below. Any other class that is not IPP matches
        // neither branch, and the click has no effect.
        if (cl == DeviceClass.PosPrinter){ // принтер (pos)
            
            DeviceType dt = initializator.getDeviceTypes().get(DeviceClass.PosPrinter);
            String portName = initializator.getDevicePorts().get(DeviceClass.PosPrinter);
            PrinterDevice api = null;

            // The port type is detected from the name for each check. A serial port comes from the
            // initializator, while parallel and USB ports are created from the name. An
            // unrecognized type leaves api null and leads to the POS error dialog.
            if(PortScanner.detectPortType(portName) == PortType.SerialPort)
                api = (PrinterDevice) DeviceFactory2.createSerialDevice(dt, initializator.getSerialPort(cl));
            else if(PortScanner.detectPortType(portName) == PortType.ParallelPort)
                api = (PrinterDevice) DeviceFactory2.createParallelDevice(dt, new ParallelPort(portName));
            else if(PortScanner.detectPortType(portName) == PortType.UsbPort)
                api = (PrinterDevice) DeviceFactory2.createUsbDevice(dt, new UsbPort(portName));
            
            if(api != null){
                // Options are read from the POS panel when the button is pressed and passed into
                // the task.
                executor.execute(new PosPrinterTask(api, Helper.extractPosPrinterOptions(panel.getPosPrinterPanel())));
            }else{
                initializator.getDialog(Messages.get("listener.printer.pos.error"), true);
            }
            
            
        }else if(cl == DeviceClass.FiscalPrinter){ // фискальник

            DeviceType dt = initializator.getDeviceTypes().get(DeviceClass.FiscalPrinter);
            SerialPort sp = initializator.getSerialPort(DeviceClass.FiscalPrinter);
            KkmOptions options = Helper.extractOption(panel.getFiscalPrinterPanel());
            
            Printer2 prn;
            // The mode checkbox state and the panel options go to the factory with a
            // NoOpKkmPrintPolicy. A null printer starts no task and shows the KKM error.
            if ((prn = PrinterFactory.createKkmPrinter(dt, sp, 
                    panel.getFiscalPrinterPanel().getPrinterModeCheckBox().isSelected(),
                    options, new NoOpKkmPrintPolicy())) != null){
                
                executor.execute(new FiscalPrinterTask(prn));
            }else{
                initializator.getDialog(Messages.get("listener.printer.kkm.error"), true);
            }
        }
    }
    
    /**
     * Prints a sample operation on the fiscal printer. execute returns null on success or the
     * caught exception, and onResult reduces that to a success or failure dialog without the
     * exception text.
     */
    private class FiscalPrinterTask extends Task{
        private final Printer2 printer;

        public FiscalPrinterTask(Printer2 printer){
            this.printer = printer;
        }
        
        @Override
        public Object execute(){
            // Fixed sample values let a full receipt be produced with no real payment: check
            // number 9999, operation id 123456 and a commission labelled "5%".
            Operation operation = new Operation();
            operation.setCheckNumber(9999);
            operation.setCommission(new Commission(0, "5%", CommissionType.Direct, 5d, new Sum(0)));
            operation.setIdOperation(123456);
            
            // создание купюр
            Keeper keeper = new Keeper();
            keeper.addCash(new CashUnit(0, new Sum(0.01d), 3));
            operation.setKeeper(keeper);
            
            Service service = new Service();
            service.setId(0);
            service.setName(Messages.get("listener.printer.doc.service"));
            service.setPrintName(Messages.get("listener.printer.doc.service"));
            service.setPrintText(Messages.get("listener.printer.doc.text"));

            // One Dealer instance is used as provider, as operator and as the operation's dealer,
            // all filled with localized sample texts.
            Dealer dealer = new Dealer(Messages.get("listener.printer.doc.agent"), Messages.get("listener.printer.doc.agent.inn"),
                    Messages.get("listener.printer.doc.agent.address"), Messages.get("listener.printer.doc.agent.support"),
                    Messages.get("listener.printer.doc.agent.support-work-time"));
            service.setProvider(dealer);
            service.setOperator(dealer);
            
            operation.setService(service);
            // Fixed sums built around 0.01; IppTask builds the same structure with 100, 90 and 10.
            operation.setSumResult(new SumResult(new Sum(0.01d), new Sum(0.0d), new Sum(0.01d), new Sum(0.0d), new Sum(0.0d), new Sum(0),null,null));
            
            // The shared key id1 links the form value, title, view and input element of the one
            // sample field.
            operation.getForm().put("id1", Messages.get("listener.printer.doc.number"));
            operation.getTitles().put("id1", Messages.get("listener.printer.doc.number.title"));
            operation.getViews().put("id1", Messages.get("listener.printer.doc.number.view"));
            operation.getInputElements().put("id1", new InputElement("id1", 
                    Messages.get("listener.printer.doc.number.title"), Messages.get("listener.printer.doc.number"),
                    Messages.get("listener.printer.doc.number.view"), 0));
            
            operation.setDealer(dealer);
            operation.setPoint(new Point(1, Messages.get("listener.printer.doc.point"), Messages.get("listener.printer.doc.point.address")));
            
            RenderData data = new RenderData();
            data.setAdvertisement(Messages.get("listener.printer.doc.adv"));
            data.setDeviceType(DeviceType.IppPrinter);
            data.setDeviceClass(DeviceClass.IppPrinter);
            
            // connect, disconnect and printOperation run in that order. Any exception is returned,
            // and finally calls cancel whether printing succeeded or not.
            try {
                printer.connect();
                printer.disconnect();
                printer.printOperation(operation, data);
            } catch (Exception ex) {
                return ex;
            }finally{
                printer.cancel();
            }
            
            return null;
        }

        @Override
        public void onResult(Object object){
            if(object == null){
                initializator.getDialog(Messages.get("listener.printer.exec.succsess"), true);
            }else{
                initializator.getDialog(Messages.get("listener.printer.exec.fail"), true);
            }
        }
    }
    
    /**
     * Configures the POS printer from the panel options and sends it a template loaded from the
     * jar. execute returns null on success or the caught exception, shown by onResult as success
     * or failure.
     */
    private class PosPrinterTask extends Task{
        private final PrinterDevice api;
        private final PrintOptions options;
        
        public PosPrinterTask(PrinterDevice api, PrintOptions options){
            this.api = api;
            this.options = options;
        }

        @Override
        public Object execute(){
            try {
                // The printer is reset first, then given the options, the template, a mode taken
                // from the scroll option, and a cut.
                api.open();
                api.getApi().reset();
                api.getApi().setConfig(options);

                // The template is chosen by this path and the JVM default locale.
                String config = RenderHelper.getTemplateFromJar("/i18n/docs/pos/custom", java.util.Locale.getDefault());
                api.getApi().setModel(config);
                api.getApi().setMode(options.getScroll());
                api.getApi().cut();
                // Density is only set when the dispense option is non-null.
                if(options.getDispense() != null) api.getApi().setDensity(options.getDispense());
                
                // Waits one second before finally closes the port. Because the sleep is inside
                // try, an earlier exception skips it.
                ThreadUtil.sleep(1000);
                
            } catch (Exception ex) {
                return ex;
            }finally{
                api.close();
            }
            
            return null;
        }

        @Override
        public void onResult(Object object){
            if(object == null){
                initializator.getDialog(Messages.get("listener.printer.exec.succsess"), true);
            }else{
               initializator.getDialog(Messages.get("listener.printer.exec.fail"), true); 
            }
        }
    }
    
    /**
     * Builds the render printer in its constructor and queues the print on the AWT event queue.
     * execute therefore returns null at once, and onResult shows the sent message whatever later
     * happens to the print.
     */
    private class IppTask extends Task{
        private final Printer2 printer;
        private final RenderData data;
        private final Operation operation;
        
        public IppTask(String name, IppPrinterOptions options){
            // The renderer comes from the printer.ipp.render property in AppDefaults, and the name
            // may be null when no printer was chosen.
            printer = PrinterFactory.createRenderPrinter(name, false, options, 
                    AppDefaults.getInstance().getProperty("printer.ipp.render"));
            data = new RenderData();
            operation = new Operation();
        }

        @Override
        public Object execute(){
            // Same sample structure as the fiscal task, but with a cash unit of 100 and sums of
            // 100, 90 and 10. Provider and dealer are separate Dealer instances, and no service
            // operator is set.
            operation.setCheckNumber(9999);
            operation.setCommission(new Commission(0, "5%", CommissionType.Direct, 5d, new Sum(0)));
            operation.setIdOperation(123456);
            
            // создание купюр
            Keeper keeper = new Keeper();
            keeper.addCash(new CashUnit(0, new Sum(100d), 3));
            operation.setKeeper(keeper);
            
            Service service = new Service();
            service.setId(0);
            service.setName(Messages.get("listener.printer.doc.service"));
            service.setPrintName(Messages.get("listener.printer.doc.service"));
            service.setPrintText(Messages.get("listener.printer.doc.text"));
            service.setProvider(new Dealer(Messages.get("listener.printer.doc.agent"), Messages.get("listener.printer.doc.agent.inn"),
                    Messages.get("listener.printer.doc.agent.address"), Messages.get("listener.printer.doc.agent.support"),
                    Messages.get("listener.printer.doc.agent.support-work-time")));
            
            operation.setService(service);
            operation.setSumResult(new SumResult(new Sum(100d), new Sum(0.0d), new Sum(90d), new Sum(0.0d), new Sum(10d), new Sum(0),null,null));
            
            operation.getForm().put("id1", Messages.get("listener.printer.doc.number") );
            operation.getTitles().put("id1", Messages.get("listener.printer.doc.number.title") );
            operation.getViews().put("id1", Messages.get("listener.printer.doc.number.view") );
            operation.getInputElements().put("id1", new InputElement("id1", 
                    Messages.get("listener.printer.doc.number.title"), Messages.get("listener.printer.doc.number"),
                    Messages.get("listener.printer.doc.number.view"), 0));
            
            operation.setDealer(new Dealer(Messages.get("listener.printer.doc.agent"), Messages.get("listener.printer.doc.agent.inn"),
                    Messages.get("listener.printer.doc.agent.address"), Messages.get("listener.printer.doc.agent.support"),
                    Messages.get("listener.printer.doc.agent.support-work-time")));
            operation.setPoint(new Point(1, Messages.get("listener.printer.doc.point"), Messages.get("listener.printer.doc.point.address")));
            
            
            data.setAdvertisement(Messages.get("listener.printer.doc.adv"));
            data.setDeviceType(DeviceType.IppPrinter);
            data.setDeviceClass(DeviceClass.IppPrinter);
            
            // printOperation runs later on the event dispatch thread. IOExceptions are swallowed
            // there, so a failed print still leaves only the sent dialog.
            EventQueue.invokeLater(new Runnable(){
                @Override
                public void run(){
                    try {
                        printer.printOperation(operation, data);
                    } catch (IOException ex) {
                        // print errors are ignored
                    }
                }
            });
            
            return null;
        }

        @Override
        public void onResult(Object object){
            // The argument is ignored, since execute always returns null.
            initializator.getDialog(Messages.get("listener.printer.ipp.send"), true);
        }
        
    }
}
