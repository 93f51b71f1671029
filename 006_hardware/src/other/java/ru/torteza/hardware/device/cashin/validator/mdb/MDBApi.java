/*
 * Wraps MDBConnection in validator-level operations. open and close track whether the link has
 * been initialised, and the accepting, polling and information calls build on that state. Serial
 * settings are kept per preference flag for look. poll turns the raw status byte into an
 * MDBStatus, and info parses the expansion reply into identity fields.
 */
package ru.torteza.hardware.device.cashin.validator.mdb;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.ValidatorApi;
import ru.torteza.hardware.device.cashin.validator.ValidatorInfo;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.system.util.ArrayUtils;

public class MDBApi implements ValidatorApi {

	/**
	 * Keyed by the preferred flag that look receives; both keys currently hold the same single
	 * 38400 8N1 set.
	 */
	private Map<Boolean, SerialParams[]> serialParams; // TODO сделать final
	private SerialPort serialPort;
	private MDBConnection mdbConnection;
	private boolean open;

	public MDBApi(SerialPort serialPort, Logger log) {

		if (serialPort == null) {
			throw new IllegalArgumentException("Needs SerialPort");
		}
		if (log == null) {
			throw new IllegalArgumentException("Needs Logger");
		}
		this.serialPort = serialPort;
		mdbConnection = new MDBConnection(serialPort, log);
		serialParams = new HashMap<>();
                                                   
		serialParams.put(true, new SerialParams[] { new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None) });

                serialParams.put(false, new SerialParams[] { new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None) });
	}

	public SerialPort getSerialPort() {
		return serialPort;
	}

	public void setSerialPort(SerialPort serialPort) {
		this.serialPort = serialPort;
	}

	@Override
	public void test() throws IOException {
		open();
		reset();
		close();
	}

	@Override
	public ValidatorInfo getValidatorInfo() throws IOException {
		// Opens the link for the query and closes it afterwards, even if it was open before the
		// call.
		open();
		MDBInfo inf = info();
		close();
		return new ValidatorInfo(inf.getCompany() + ' ' + inf.getModel());
	}

	@Override
	public SerialParams[] getAvailableParameters() {
		// Joins the preferred and fallback sets into one array.
		return (SerialParams[]) ArrayUtils.arrayMerge(new SerialParams[][] { (SerialParams[]) serialParams.get(true), (SerialParams[]) serialParams.get(false) });
	}

	@Override
	public DeviceType look(boolean preferred) throws NoSuchDeviceException {
		// Tries each set in order and returns the device type on the first one that both initialises and
		// resets. Otherwise it throws. The connection is closed on success as well.
		SerialParams[] paramss = (SerialParams[]) serialParams.get(Boolean.valueOf(preferred));
		for (SerialParams params : paramss) {
			try {
				serialPort.putParams(params);
				mdbConnection.open();
				if (!this.mdbConnection.init()) {
					throw new Exception();
				}
				reset();
				return getDeviceType();
			} catch (Exception localException) {
			} finally {
				mdbConnection.close();
			}
		}
		throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + getDeviceType());
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.Mdb;
	}

	@Override
	public void open() throws IOException {
		// Repeated calls do nothing once initialised. init is tried up to three times before
		// giving up.
		if (!this.open) {
			if (getAvailableParameters().length == 1) {
				serialPort.putParams(getAvailableParameters()[0]);
			}
			mdbConnection.open();
			for (int i = 0; i < 3; i++) {
				open = mdbConnection.init();
				if (open) break;
			}
			if (!open) {
				throw new IOException("Не удалось проинициализировать устройство");
			}
		}
	}

	@Override
	public void close() {
		// Clears the flag first so that the next open initialises again.
		if (open) {
			open = false;
			mdbConnection.close();
		}
	}

	public final void reset() throws IOException {
		mdbConnection.reset();
	}

	public final void enable() throws IOException {
		open();
		// Initialises again even when already open, then sends an all-ones mask that allows every
		// bill type.
		mdbConnection.init();
		int[] mask = { 0xFF, 0xFF, 0xFF, 0xFF };
		mdbConnection.billType(mask);
	}

	public final void disable() throws IOException {
		// Does not open the link; on a closed link the write is left to the connection.
		int[] mask = { 0, 0, 0, 0 };
		mdbConnection.billType(mask);
	}

	public final void stackCash() throws IOException {
		mdbConnection.escrow(true);
	}

	public final void returnCash() throws IOException {
		mdbConnection.escrow(false);
	}

	public final MDBStatus poll() throws IOException {
		open();
		final byte ret = mdbConnection.poll();
		// A set high bit marks bill activity. Byte 0x92 gives bill id 2 (low four bits) and
		// routing 1 (bits 4–6). Any other byte is taken whole as the status code.
		if ((ret & 0x80) > 0) {
			int idBill = (ret & 0xf);//0000 1111
			int billRouting = (ret & 0x70);//0111 0000
			billRouting >>= 4;
			return new MDBStatus(0x80, idBill, billRouting);
		}
		return new MDBStatus(ret);
	}

	public final void securety(boolean on) throws IOException {
		if (on){
			mdbConnection.security(0xFF, 0xFF);
		}else{
			mdbConnection.security(0x00, 0x00);
		}
	}

	public final void status() throws IOException {
		mdbConnection.status();
	}

	public final MDBInfo info() throws IOException {
		// Reads until the first byte equal to 1 and drops zero and space bytes. The last two bytes
		// kept are printed in hex as the software version. Of the remaining text, the first 3
		// characters are the company, the next 12 the serial number, and the rest the model. The
		// kept text needs at least 15 characters, or the substring calls throw.
		byte[] ret = mdbConnection.expansion();
		List<Byte> list = new LinkedList<Byte>();
		for (byte b : ret) {
			if (b == 1) break;
			if ((b != 0) && (b != 32)) {
				list.add(b);
			}
		}
		String version = ByteUtils.intToHexByte(list.get(list.size() - 2).byteValue()).replace("0x", "").replace(" ", "");
		version = version + ByteUtils.intToHexByte(list.get(list.size() - 1).byteValue()).replace("0x", "").replace(" ", "");
		list.remove(list.size() - 1);
		list.remove(list.size() - 1);
		String source = new String(ByteUtils.listToBytes(list));
		MDBInfo result = new MDBInfo();
		result.setSoftware(version);
		result.setCompany(source.substring(0, 3));
		result.setSerial(source.substring(3, 15));
		result.setModel(source.substring(15));
		return result;
	}
}
