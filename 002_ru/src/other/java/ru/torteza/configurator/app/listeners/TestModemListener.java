/*
 * Tests the modem set up for the Modem device class when the action fires. actionPerformed builds
 * a driver for the chosen device type and serial port, and if that driver is a GenericModemApi it
 * hands a ModemActionTask to the task executor. The task drops the connection manager's
 * connections, opens and initializes the modem, and collects identity, operator and optional
 * balance data into a string map. Its onResult reads that map, or a null or Exception outcome, and
 * either fills the shared modem dialog or shows an error dialog. The modem panel's check boxes
 * decide whether a USSD balance query is sent and which request text it uses.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.configurator.TestModemDialog;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.panels.ModemPanel;
import ru.torteza.configurator.resources.B;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.hardware.api.ApiFactory;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.modem.batch.ModemIniter;
import ru.torteza.hardware.device.modem.drivers.GenericModemApi;
import ru.torteza.hardware.device.modem.resources.ModemHelper;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.ppp.ConnectionManager;

public class TestModemListener implements ActionListener {
	private final LazyInitializator initializator;
	private final TaskExecutor taskExecutor;
	private final ModemPanel modemPanel;
	private final ConnectionManager manager;
	
	public TestModemListener(LazyInitializator initializator, TaskExecutor taskExecutor, ModemPanel modemPanel, ConnectionManager manager) {
		this.initializator = initializator;
		this.taskExecutor = taskExecutor;
		this.modemPanel = modemPanel;
		this.manager = manager;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		DeviceType dt = initializator.getDeviceTypes().get(DeviceClass.Modem);
		SerialPort sp = initializator.getSerialPort(DeviceClass.Modem);
		SerialDeviceApi serialDeviceApi = ApiFactory.createDeviceApi(dt, sp);
		// instanceof is also false for null, so both a missing driver and a driver of another kind
		// end in the creation-error dialog.
		if(serialDeviceApi instanceof GenericModemApi) {
			taskExecutor.execute(new ModemActionTask((GenericModemApi)serialDeviceApi));
		} else {
			initializator.getDialog(B.get("listener.modem.create.err"), true);
		}
	}
	
	private class ModemActionTask extends Task {
		private final GenericModemApi api;
		
		
		public ModemActionTask(GenericModemApi api) {
			this.api = api;
		}

		@Override
		public Object execute() {
			// The connections held by the connection manager are dropped first, before the task
			// opens the modem itself.
			manager.disconnectAll();
			Map<String, String> data = new HashMap<String, String>();
			// Any exception is returned rather than thrown. The finally block closes the port on
			// every exit, including the early null return for an unregistered modem.
			try {
				api.open();
				new ModemIniter((GenericModemApi)api).process();	

				// если модем не зарегистрирован
				if(api.getRegistration().getState() != 1)
					return null;

				int operatorId = api.getOperatorId();
				String name = api.getOperatorName();
				// Concatenating with an empty string stores the text null when a getter returns
				// null.
				data.put("imei", api.getImei()+"");
				data.put("imsi", api.getImsi()+"");
				data.put("operator", name);

				data.put("operator-id", operatorId+"");
				data.put("model", api.getModel()+"");
				String vendor = api.getVendor();
				data.put("vendor", vendor+"");
				// Signal strength is collected only inside this branch, so onResult shows the
				// signal icon only when balance checking was selected.
				if(modemPanel.getCheckBalanceCheckBox().isSelected()) {
					String ussd;
					if(modemPanel.getConfigureUssdCheckBox().isSelected()) {
						ussd = modemPanel.getUssdTextField().getText();
					} else {
						ussd = ModemHelper.getUssdRequest(operatorId, name);
					}
					data.put("signal-strength", api.getSignalLevel()+"");
					data.put("ussd-request", ussd);
					// A null or empty request skips the USSD call. ussd-request is still stored,
					// and ussd-responce stays absent from the map.
					if(ussd!=null && !ussd.isEmpty()) {
						String ussdResponce = api.executeUssd(ussd, ModemHelper.isPDURequire(vendor));
						data.put("ussd-responce", ussdResponce);
					}
				}
			} catch (Exception e) {
				return e;
			} finally {
				api.close();
			}
			return data;
		}
		
		@Override
		public void onResult(Object object) {
			// null means the modem is not registered, an Exception carries the task's failure, and
			// anything else is the data map.
			if(object == null) {
				initializator.getDialog(B.get("listener.modem.info.reg-err"), true);
			} else if(object instanceof Exception) {
				initializator.getDialog(B.get("listener.modem.info.err")+object, true);
			} else {
				@SuppressWarnings("unchecked")
				Map<String, String> data = (Map<String, String>)object;
				TestModemDialog dialog = initializator.getModemDialog();
				if(data.get("signal-strength") != null) {
					dialog.setSignalLevelText(B.get("listener.modem.info.signal-strength"));
					dialog.setSignalLevelIcon(data.get("signal-strength"));
				}

				// The text uses <br> as line breaks and puts two values on each line. The model
				// line shows the vendor before the model.
				StringBuilder sb = new StringBuilder();
				sb.append(B.get("listener.modem.info.imei")).append(data.get("imei")).append(", ");
				sb.append(B.get("listener.modem.info.imsi")).append(data.get("imsi")).append("<br>");
				sb.append(B.get("listener.modem.info.operator")).append(data.get("operator")).append(", ");
				sb.append(B.get("listener.modem.info.operator-id")).append(data.get("operator-id")).append("<br>");
				sb.append(B.get("listener.modem.info.model")).append(data.get("vendor")).append(" ").append(data.get("model")).append("<br>");
				if(data.get("ussd-request") != null)
					sb.append(B.get("listener.modem.info.ussd")).append(data.get("ussd-request")).append("<br>");
				if(data.get("ussd-responce") != null)
					sb.append(B.get("listener.modem.info.balance")).append(data.get("ussd-responce")).append("<br>");
				dialog.setInformation(sb.toString());

				dialog.setVisible(true);
			}
		}
	}

}
