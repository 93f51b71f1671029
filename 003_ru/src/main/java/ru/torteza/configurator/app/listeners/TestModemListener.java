/*
 * Runs a modem check when its action fires. It builds a device from the modem type and serial port
 * held by the LazyInitializator and, if that device is an AtModem, hands a ModemActionTask to the
 * TaskExecutor. The task's execute drops all connections of the ConnectionManager, then opens and
 * initializes the modem. It collects identification and operator values into a string map and, if
 * the ModemPanel asks for it, sends a USSD balance request. Its onResult turns the result (null,
 * an Exception or that map) into an error dialog or a filled TestModemDialog.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.configurator.TestModemDialog;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.panels.ModemPanel;
import ru.torteza.configurator.resources.Messages;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.hardware.api.Device;
import ru.torteza.hardware.api.DeviceFactory2;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.modem.init.ModemInitializer;
import ru.torteza.hardware.device.modem.at.AtModem;
import ru.torteza.hardware.device.modem.resources.ModemHelper;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.ppp.ConnectionManager;

public class TestModemListener implements ActionListener{
    private final ModemPanel modemPanel;
    private final TaskExecutor taskExecutor;
    private final LazyInitializator initializator;
    /**
     * Each test calls disconnectAll on this manager before the modem is opened.
     */
    private final ConnectionManager manager;
    
    public TestModemListener(LazyInitializator initializator, TaskExecutor taskExecutor, ModemPanel modemPanel, ConnectionManager manager){
        this.initializator = initializator;
        this.taskExecutor = taskExecutor;
        this.modemPanel = modemPanel;
        this.manager = manager;
    }

    @Override
    public void actionPerformed(ActionEvent e){
        DeviceType dt = initializator.getDeviceTypes().get(DeviceClass.Modem);
        SerialPort sp = initializator.getSerialPort(DeviceClass.Modem);
        // Whatever the factory returns that is not an AtModem goes to the error dialog below,
        // including null, since instanceof is false for null.
        Device api = DeviceFactory2.createSerialDevice(dt, sp);
        
        if (api instanceof AtModem){ // модем
            taskExecutor.execute(new ModemActionTask((AtModem) api));
        }else{
            initializator.getDialog(Messages.get("listener.modem.create.err"), true);
        }
    }
    
    private class ModemActionTask extends Task{
        private final AtModem api;
        
        public ModemActionTask(AtModem api){
            this.api = api;
        }

        @Override
        public Object execute(){
            // Runs before open(), so connections are dropped even when opening or initializing the
            // modem then fails.
            manager.disconnectAll();
            
            Map<String,String> data = new HashMap<>();

            // Exceptions from open, initialization or any query are returned as the result instead
            // of thrown. The finally block closes the modem on every path, including the early
            // null return.
            try{
                api.open();
                (new ModemInitializer(api)).initialize();
                
                // modem is not registered in the network
                if(api.getRegistration().getState() != 1){
                    // onResult reads a null result as the registration error, so nothing else is
                    // queried.
                    return null;
                }
                
                int operatorId = api.getStorageUsed();
                String name = api.getOperator();
                data.put("imei", api.getFreeMemory() + "");
                data.put("imsi", api.getTotalMemory() + "");
                data.put("operator", name);
                data.put("operator-id", operatorId + "");
                // Values are stored as strings; concatenating with "" turns a null model or vendor
                // into the text "null" rather than a missing key.
                data.put("model", api.getModel() + "");
                String vendor = api.getManufacturer();
                data.put("vendor", vendor + "");
                
                /* Запрос баланса */
                if(modemPanel.getCheckBalanceCheckBox().isSelected()){
                    // A code typed in the panel takes precedence; otherwise ModemHelper picks one
                    // from the operator id and name. The ussd-request key is set either way,
                    // possibly to null or empty.
                    String ussd = null;
                    if(modemPanel.getConfigureUssdCheckBox().isSelected()){
                        ussd = modemPanel.getUssdTextField().getText();
                    }else{
                        ussd = ModemHelper.getUssdRequest(operatorId, name);
                    }
                    
                    data.put("signal-strength", api.getErrorCode() + "");
                    data.put("ussd-request", ussd);
                    
                    // A null or empty code skips the modem call, so the map has no ussd-responce
                    // key and onResult prints no balance line.
                    if(ussd != null && !ussd.isEmpty()){ // код был задан
                        // The vendor decides, through ModemHelper, whether the request is sent in
                        // PDU form.
                        data.put("ussd-responce", api.execute(ussd, ModemHelper.isPDURequire(vendor)));
                    }
                
                }
            }catch(Exception e){
                return e;
            }finally{
                api.close();
            }
            
            return data;
        }

        @Override
        public void onResult(Object object){
            // Three result shapes are checked in order: null shows the registration error, an
            // Exception is appended to the error text, and anything else is cast to the map built
            // by execute.
            if(object == null){
                initializator.getDialog(Messages.get("listener.modem.info.reg-err"), true);
                return;
            }
            
            if(object instanceof Exception){
                initializator.getDialog(Messages.get("listener.modem.info.err") + object, true);
                return;
            }
            
            Map<String,String> data = (Map<String,String>) object;
            TestModemDialog dialog = initializator.getModemDialog();
            
            // This key is only filled when balance checking was selected, so otherwise the
            // dialog's signal text and icon are left untouched.
            if(data.get("signal-strength") != null){
                dialog.setSignalLevelText(Messages.get("listener.modem.info.signal-strength"));
                dialog.setSignalLevelIcon(data.get("signal-strength"));
            }
            
            // Builds text with <br> breaks, and a missing key appends "null". Vendor and model are
            // joined with a space: vendor "X" and model "Y" give "X Y".
            StringBuilder sb = new StringBuilder();
            sb.append(Messages.get("listener.modem.info.imei")).append(data.get("imei")).append(", ");
            sb.append(Messages.get("listener.modem.info.imsi")).append(data.get("imsi")).append("<br>");
            sb.append(Messages.get("listener.modem.info.operator")).append(data.get("operator")).append(", ");
            sb.append(Messages.get("listener.modem.info.operator-id")).append(data.get("operator-id")).append("<br>");
            sb.append(Messages.get("listener.modem.info.model")).append(data.get("vendor")).append(" ").append(data.get("model")).append("<br>");
            
            if(data.get("ussd-request") != null){
                sb.append(Messages.get("listener.modem.info.ussd")).append(data.get("ussd-request")).append("<br>");
            }
            if(data.get("ussd-responce") != null){
                sb.append(Messages.get("listener.modem.info.balance")).append(data.get("ussd-responce")).append("<br>");
            }
            
            dialog.setInformation(sb.toString());
            dialog.setVisible(true);
        }
        
    }
}
