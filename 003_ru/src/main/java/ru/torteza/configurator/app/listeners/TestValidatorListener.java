/*
 * Tests the cash acceptor. actionPerformed builds a device from the CashAcceptor type and serial
 * port held by the LazyInitializator and, if it is a ValidatorDevice, passes a ValidatorActionTask
 * to the TaskExecutor. The task opens and resets the device, reads its firmware, and always closes
 * it. onResult either writes the firmware into the ValidatorPanel label and shows success, or
 * restores the label's default text and shows the failure message with the result appended.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.apache.log4j.Logger;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.panels.ValidatorPanel;
import ru.torteza.configurator.resources.Messages;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.hardware.api.Device;
import ru.torteza.hardware.api.DeviceFactory2;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.FirmwareInfo;
import ru.torteza.hardware.device.cashin.validator.ValidatorDevice;
import ru.torteza.io.serial.SerialPort;

public class TestValidatorListener implements ActionListener{
    private final LazyInitializator initializator;
    private final ValidatorPanel panel;
    private final TaskExecutor taskExecutor;
    private final Logger log;
    
    public TestValidatorListener(LazyInitializator initializator, ValidatorPanel panel, TaskExecutor taskExecutor){
        this.initializator = initializator;
        this.panel = panel;
        this.taskExecutor = taskExecutor;
        // Start and finish messages go to the logger named "scanner".
        this.log = Logger.getLogger("scanner");
    }

    @Override
    public void actionPerformed(ActionEvent e){
        DeviceType dt = initializator.getDeviceTypes().get(DeviceClass.CashAcceptor);
        SerialPort sp = initializator.getSerialPort(DeviceClass.CashAcceptor);
        Device api = DeviceFactory2.createSerialDevice(dt, sp);

        // A null device, or one of another type, shows the create error and starts no task.
        if (api == null || !(api instanceof ValidatorDevice)){
            initializator.getDialog(Messages.get("listener.cashacceptor.create.err"), true);
            return;
        }

        taskExecutor.execute(new ValidatorActionTask((ValidatorDevice) api));
    }
    
    private class ValidatorActionTask extends Task{
        private final ValidatorDevice api;
        
        public ValidatorActionTask(ValidatorDevice api){
            this.api = api;
        }

        @Override
        public Object execute(){
            try {
                log.info(Messages.get("listener.cashacceptor.start"));
                api.open();
                api.resetDevice();
                log.info(Messages.get("listener.cashacceptor.finish"));

                // The return inside try still runs finally, so close happens whether readFirmware
                // returns or throws.
                return api.readFirmware();
            } catch (Exception ex) {
                return ex;
            }finally{
                api.close();
            }
        }

        @Override
        public void onResult(Object object){
            // Any result that is not FirmwareInfo counts as failure, including a returned
            // exception or null. Concatenation appends the object's string form, for example an
            // exception's toString, or "null".
            if(object instanceof FirmwareInfo){
                FirmwareInfo info = (FirmwareInfo) object;
                panel.getFirmwareLabel().setText(info.getFirmware());
                initializator.getDialog(Messages.get("listener.cashacceptor.exec.succsess"), true);
            }else{
                panel.getFirmwareLabel().setText(Messages.get("ValidatorPanel.firmwareLabel.text"));
                initializator.getDialog(Messages.get("listener.cashacceptor.exec.fail") + object, true);
            }
        }
        
    }
}
