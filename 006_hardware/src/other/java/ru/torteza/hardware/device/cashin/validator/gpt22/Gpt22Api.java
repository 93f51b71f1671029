/*
 * Maps validator operations onto Connector commands. Most methods send one command byte, with at
 * most two payload bytes, and convert the returned payload into a status, a string or a date.
 * Reject and error codes are translated through a messages resource bundle in this package, keyed
 * by a two-digit uppercase hex code. look probes the port with each supported parameter set by
 * opening it and sending a reset, and closes the port after every probe.
 */
package ru.torteza.hardware.device.cashin.validator.gpt22;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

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

public class Gpt22Api implements ValidatorApi {
	private final Connector conn;
	private final Logger log;
	/**
	 * The Connector keeps the port passed to the constructor; this field is used only by look for
	 * putParams and for the port name in its error message.
	 */
	private SerialPort serialPort;

	/**
	 * Loaded once when the class initializes; if the bundle is missing, loading the class fails.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(Gpt22Api.class.getPackage().getName()
			+ ".messages");
	public static final int MODE_POLLED = 1;
	public static final int MODE_ESCROW = 2;

	public Gpt22Api(SerialPort port, Logger log) {
		this.conn = new Connector(port, log);
		this.log = log;
        this.serialPort = port;
	}

    public SerialPort getSerialPort() {
        return serialPort;
    }

    public void setSerialPort(SerialPort serialPort) {
        this.serialPort = serialPort;
    }

    @Override
    public void open() throws IOException {
		conn.open();
	}

	@Override
	public void close() {
		conn.close();
	}

	public Connector getConnector() {
		return conn;
	}

	public void reset() throws IOException {
		conn.sendMessage(0x36);
	}

	public void resetUnitSetup() throws IOException {
		conn.sendMessage(0x35);
	}

	public void resetStatistics() throws IOException {
		conn.sendMessage(0x32);
	}

	public void resetBillCounter() throws IOException {
		conn.sendMessage(0x34);
	}

	public void setInhibit(boolean inhibit) throws IOException {
		conn.sendMessage(inhibit ? 0xF0 : 0xF1);
	}

	public void setMode(int mode) throws IOException {
		conn.sendMessage(0x40, new byte[] { ByteUtils.toByte(mode) });
	}

	public void requestMode() throws IOException {
		conn.sendMessage(0xC0);
	}

	/**
	 * A 3-byte payload is the whole status. A longer one is split, so 5 bytes give 3 status bytes
	 * and 2 extra bytes. Any failure while parsing, including a payload shorter than 3 bytes, is
	 * logged with the raw bytes and rethrown as IOException, so the driver's reconnect path
	 * handles it.
	 */
	public GptStatus requestStatus() throws IOException {
        byte[] res = conn.sendMessage(0xcc);
		try	{
        if (res.length == 3)
            return new GptStatus(res, null);
        byte[] st = new byte[3];
        System.arraycopy(res, 0, st, 0, 3);
        byte[] bar = new byte[res.length - 3];
        System.arraycopy(res, 3, bar, 0, bar.length);
        return new GptStatus(st, bar);
		}catch (Throwable ex)
		{
			log.error("dd="+ByteUtils.bytesToHexSpaced(res));
			throw new IOException(ex);
		}
    }

	public void setStackerRequire(boolean require) throws IOException {
        conn.sendMessage(require ? 0x46 : 0x45);
    }

	public void setBillEnables(int mask) throws IOException {
        // The mask goes low byte first, so 0x0102 is sent as 02 01.
        conn.sendMessage(0x41, new byte[] { ByteUtils.toByte(mask), ByteUtils.toByte(mask >> 8) });
    }

    public void requestBillEnables() throws IOException {
        conn.sendMessage(0xc1);
    }

    public void setSecurityLevel(int mask) throws IOException {
        // Uses the same low-byte-first layout as setBillEnables.
        conn.sendMessage(0x42, new byte[] { ByteUtils.toByte(mask), ByteUtils.toByte(mask >> 8) });
    }

    public void acceptBill() throws IOException {
        conn.sendMessage(0x80);
    }

    public void returnBill() throws IOException {
        conn.sendMessage(0x81);
    }

    public String requestSerial() throws IOException {
        // Each byte is printed as two hex digits, so the bytes 12 34 56 give "123456".
        return bcdToString(conn.sendMessage(0xd2));
    }

    public String requestAssetNumber() throws IOException {
        return bcdToString(conn.sendMessage(0xd3));
    }

    public String requestFactoryNumber() throws IOException {
        return bcdToString(conn.sendMessage(0xd4));
    }

    public String requestProgramRevision() throws IOException {
        return ByteUtils.toPrintableString(conn.sendMessage(0xd8)).trim();
    }

    /**
     * The year is 2000 plus the first byte and the week is the second byte, both read as two
     * decimal digits. Fields that are not set, such as day of week, keep the values of the current
     * time, and the time of day is zeroed.
     */
    public Date requestProductionDate() throws IOException {
        byte[] res = conn.sendMessage(0xd5);
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.YEAR, 2000+bcdToInt(res[0]));
        cal.set(Calendar.WEEK_OF_YEAR, bcdToInt(res[1]));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Writes one log line with a fixed-width column for each flag: a starred label when set,
     * blanks of the same width when not, so successive lines align. Suffixes marked with + are
     * added only when set, and bill type and reject code are appended only when present.
     */
    public void debugData(GptStatus status) {
        log.info(
                (status.isBillStacked() ? "*stcd" : "     ")
                        + " "
                        +(status.isEscrow() ? "*escd" : "     ")
                        +(status.isInvalidEscrow() ? "+inld" : "")
                        + " "
                        +(status.isBillReturned() ? "*retd" : "     ")
                        + " "
                        +(status.isIdle() ? "*idl" : "    ")
                        + " "
                        +(status.isAccepting() ? "*accg" : "     ")
                        + " "
                        +(status.isStacking() ? "*stcg" : "     ")
                        + " "
                        +(status.isCheat() ? "*che" : "    ")
                        + " "
                        +(status.isReturning() ? "*retg" : "     ")
                        + " "
                        +(status.isRejecting() ? "*rejg" : "     ")
                        + " "
                        +(status.isPowerOn() ? "*pon" : "    ")
                        +(status.isUpWithBill() ? "+wbil" : "")
                        + " "
                        +(status.isInhibit() ? "*ihb" : "    ")
                        + " "
                        +(status.isDisabled() ? "*dis" : "    ")
                        + " "
                        +(status.isTimeOut() ? "*to" : "   ")
                        + " "
                        +(status.isStackerFull() ? "*sful" : "     ")
                        + " "
                        +(status.isStackerOff() ? "*soff" : "     ")
                        + " "
                        +(status.isStackerJamm() ? "*sjam" : "     ")
                        + " "
                        +(status.isBillJam() ? "*bjam" : "     ")
                        +(status.getBillType() != null ? "|Bill type: "+status.getBillType() : "")
                        +(status.getRejectingCode() != null ? "|Reject code: "+ ByteUtils.intToHexByte(status.getRejectingCode().intValue())+","
                			+getRejectMessage(status.getRejectingCode().intValue()) : "")
        );
    }


	/**
	 * Code 0x1C looks up key "reject.1C"; a missing key returns "Unknown state 28" in decimal.
	 */
	public String getRejectMessage(int code) {

		try {
			return bundle.getString("reject." + String.format("%02X", code));
		} catch (Throwable throwable) {
			return "Unknown state "+code;
		}
	}

	/**
	 * Same lookup and fallback as getRejectMessage, under the "error." prefix.
	 */
	public String getErrorMessage(int error) {

		try {
			return bundle.getString("error." + String.format("%02X", error));
		} catch (Throwable throwable) {
			return "Unknown state "+error;
		}
	}
	/**
	 * Prints the byte as two hex digits and parses them as decimal, so 0x25 gives 25; a nibble
	 * above 9 throws NumberFormatException.
	 */
	private int bcdToInt(byte value){
        return Integer.parseInt(String.format("%02x", value));
    }
    private String bcdToString(byte[] bytes){
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes){
            sb.append( String.format("%02x", b));
        }
        return sb.toString();
    }

	@Override
	public void test() throws IOException {
		reset();
	}

	@Override
	public ValidatorInfo getValidatorInfo() throws IOException {
		// The reported text carries the program revision, not the result of requestSerial.
		String serialNumber = requestProgramRevision();
		return new ValidatorInfo("GPT Protocol v2.2. SN: " + serialNumber);
	}

    @Override
    public SerialParams[] getAvailableParameters() {
        // One parameter set only: 9600 baud, 8 data bits, 1 stop bit and even parity.
        return new SerialParams[] { new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even) };
    }

    /**
     * For each parameter set, the port is opened and the device reset. An answered reset counts as
     * found and returns the device type. The port is closed in every case, any failure moves on to
     * the next set, and when none answer NoSuchDeviceException is thrown.
     */
    @Override
	public DeviceType look(boolean preferred) throws NoSuchDeviceException {
		for (SerialParams params : getAvailableParameters()) {
			try {
				serialPort.putParams(params);
				open();
				reset();
				return getDeviceType();
			} catch (Exception e) {
				// try the next parameter set
			} finally {
				close();
			}
		}
        // The message names the port and the device type that did not answer.
        throw new NoSuchDeviceException("Устройство на порте " + getSerialPort().getName()
				+ " не является " + getDeviceType());
    }

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.GPT22;
	}
}
