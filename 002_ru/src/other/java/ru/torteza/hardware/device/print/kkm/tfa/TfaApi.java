/*
 * Drives a fiscal printing device over a serial port by sending numbered commands through one
 * TfaConnection and turning each TfaAnswer into either a bare error code or a TfaResult. The port
 * and the connection built on it are the only shared state: open and close act on the port, while
 * every command goes through conn. Query methods read the answer data at fixed byte offsets.
 * Check-building methods encode fields as TLV records via TfaU and go out as separate commands:
 * open a check, add operations, agent and payment data, then close it. Fields are parsed only when
 * the answer's error code equals OK; any other code is passed back unparsed.
 */
package ru.torteza.hardware.device.print.kkm.tfa;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.kkm.tfa.answer.CheckResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.FDResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.FSState;
import ru.torteza.hardware.device.print.kkm.tfa.answer.FSValidity;
import ru.torteza.hardware.device.print.kkm.tfa.answer.OFDConfirmResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.PrintParams;
import ru.torteza.hardware.device.print.kkm.tfa.answer.RegistrationParams;
import ru.torteza.hardware.device.print.kkm.tfa.answer.SessionParams;
import ru.torteza.hardware.device.print.kkm.tfa.answer.SessionResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.TfaAnswer;
import ru.torteza.hardware.device.print.kkm.tfa.answer.TfaReportResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.TfaResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.TfaState;
import ru.torteza.hardware.device.print.kkm.tfa.answer.TlvReqAnswer;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.system.util.ArrayUtils;

public class TfaApi implements SerialDeviceApi {
	/**
	 * Every text field sent or read goes through this code page, except printBarcode, which uses
	 * UTF-8. Using the charset name rather than a Charset object is why getBytes and new String
	 * can throw UnsupportedEncodingException, an IOException, and so the methods declare
	 * IOException.
	 */
	public static final String CHARSET = "CP866";

	/**
	 * Each answer's error code is compared with this value, and parsing runs only when they are
	 * equal.
	 */
	public static final int OK = 0;

	public static final int VAT_20 = 1;
	public static final int VAT_10 = 2;
	public static final int VAT_20_120 = 3;
	public static final int VAT_10_110 = 4;
	public static final int VAT_0 = 5;
	public static final int VAT_NONE = 6;

	/**
	 * The values 1, 2, 4, 8, 0x10 and 0x20 are distinct bits, so several can be ORed into one
	 * value, and all of them fit in the single byte that ByteUtils.toByte produces.
	 */
	public static final int TM_COMMON = 1;
	public static final int TM_SIMPLIFIED_INCOME = 2;
	public static final int TM_SIMPLIFIED_INCOME_FLOW = 4;
	public static final int TM_SINGLE_IMPUTED_INCOME = 8;
	public static final int TM_SINGLE_AGRICULTURAL = 0x10;
	public static final int TM_PATENT_SYSTEM = 0x20;

	public static final int CM_COMING = 1;
	public static final int CM_RETURN_COMING = 2;
	public static final int CM_CONSUMPTION = 3;
	public static final int CM_RETURN_CONSUMPTION = 4;

	public static final int T_CM_FULL_PREPAYMENT = 1;
	public static final int T_CM_FULL_PAYMENT = 4;

	/**
	 * Keyed by the preferred flag of look: true holds only 115200 baud, false holds 57600 down to
	 * 9600, all 8N1.
	 */
	private Map<Boolean, SerialParams[]> serialParams;
	private SerialPort serialPort;
	/**
	 * Wraps the same serialPort, so commands only work between open() and close().
	 */
	private TfaConnection conn;

	public TfaApi(SerialPort port) {
		// A null port is rejected here, so serialPort and conn are never null afterwards.
		if (port == null)
			throw new IllegalArgumentException("Нуждаюсь в SerialPort");
		serialPort = port;
		conn = new TfaConnection(port);
		this.serialParams = new HashMap<>();
		serialParams.put(true, new SerialParams[] { new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None) });
		serialParams.put(false, new SerialParams[] {new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
				new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
				new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
				new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)});
	}

	@Override
	public SerialParams[] getAvailableParameters() {
		// Preferred settings come first, giving 115200, 57600, 38400, 19200, 9600. The result of
		// arrayMerge is cast back to SerialParams[].
		return (SerialParams[]) ArrayUtils.arrayMerge(serialParams.get(true), serialParams.get(false));
	}


	@Override
	public DeviceType look(boolean preferred) throws NoSuchDeviceException {
		// Cuts the connection to one attempt so that an unanswered baud rate fails fast. Nothing
		// here resets the counts, so they stay at 1 afterwards.
		conn.setAttempts(1);
		conn.setReadAttempts(1);
		// Each setting is applied, the port opened and a model query sent. Any answer counts as a
		// match whatever its error code, because only an IOException moves on to the next setting.
		for (SerialParams p : serialParams.get(preferred)) {
			try {
				serialPort.putParams(p);
				open();
				getModel();
				return getDeviceType();
			} catch (IOException e) {
				// no answer with these parameters, try the next ones
			} finally {
				// Runs even on a successful return, so the port is closed when look finishes and
				// the caller must call open() again before sending commands.
				close();
			}
		}
		// Reached only when every parameter set in the chosen group threw IOException.
		throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + getDeviceType());
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.TfaKkm;
	}

	@Override
	public void open() throws IOException {
		serialPort.open();
		// Flow control is switched off on every open, after the port is opened.
		serialPort.setFlow(Flow.None);
	}

	@Override
	public void close() {
		serialPort.close();
	}

	public TfaResult<TfaState> getStatus() throws IOException {
		// Passing null data means the command carries no payload, as in the other query commands.
		TfaAnswer result = conn.sendCommand(0x01, null);

		if (result.getErrorCode() == OK) {
			TfaState state = new TfaState();

			// The answer layout is bytes 0–11 for the factory number, 12–16 for a date, 17 for the
			// critical-error flag (exactly 1 means true) and 18 for the printer status. An answer
			// shorter than 19 bytes throws ArrayIndexOutOfBoundsException at index 18.
			state.setFactoryNamber(new String(Arrays.copyOf(result.getData(), 12), CHARSET));
			state.setDate(TfaU.getDate(Arrays.copyOfRange(result.getData(), 12, 17)));
			state.setCriticalError(ByteUtils.toByte(result.getData()[17]) == 1);
			state.setPrinterStatus(ByteUtils.toByte(result.getData()[18]));

			return new TfaResult<>(state);
		}
		return new TfaResult<>(result.getErrorCode());
	}

	public TfaResult<String> getFactoryNamber() throws IOException {
		return getStringAnswer(0x02);
	}

	public TfaResult<String> getSoftwareVersion() throws IOException {
		return getStringAnswer(0x03);
	}

	public TfaResult<String> getModel() throws IOException {
		return getStringAnswer(0x04);
	}

	public TfaResult<String> getFSFactoryNamber() throws IOException {
		return getStringAnswer(0x05);
	}

	public TfaResult<String> getFSSoftwareVersion() throws IOException {
		return getStringAnswer(0x06);
	}

	public TfaResult<FSValidity> getFSValidity() throws IOException {
		TfaAnswer result = conn.sendCommand(0x07, null);
		if (result.getErrorCode() == OK) {
			FSValidity fsv = new FSValidity();
			// The validity date here is a 3-byte slice, while getStatus passes 5 bytes, so
			// TfaU.getDate receives both lengths. Bytes 3 and 4 hold the two re-registration
			// counters.
			fsv.setValidity(TfaU.getDate(Arrays.copyOf(result.getData(), 3)));
			fsv.setAvaliableReregistration(ByteUtils.toByte(result.getData()[3]));
			fsv.setCarriedOutReregistration(ByteUtils.toByte(result.getData()[4]));
			return new TfaResult<>(fsv);
		}
		return new TfaResult<>(result.getErrorCode());
	}

	public TfaResult<FSState> getFSState() throws IOException {
		TfaAnswer result = conn.sendCommand(0x08, null);
		if (result.getErrorCode() == OK) {
			FSState fss = new FSState();
			// The layout is bytes 0–4 for single-byte fields, 5–9 for a date, 10–25 for the
			// 16-character FS number, and the last FD number read by TfaU.cuile from offset 26.
			fss.setState(result.getData()[0]);
			fss.setCurrentDoc(result.getData()[1]);
			fss.setSendDocData(ByteUtils.toByte(result.getData()[2]) == 1);
			fss.setOpenSession(ByteUtils.toByte(result.getData()[3]) == 1);
			fss.setFlags(result.getData()[4]);
			fss.setLastDocDate(TfaU.getDate(Arrays.copyOfRange(result.getData(), 5, 10)));
			fss.setFsNumber(new String(Arrays.copyOfRange(result.getData(), 10, 26), CHARSET));
			fss.setLastFDNumber(TfaU.cuile(result.getData(), 26));
			return new TfaResult<>(fss);
		}
		return new TfaResult<>(result.getErrorCode());
	}

	public TfaResult<byte[ ]> getLastErrors() throws IOException {
		TfaAnswer result = conn.sendCommand(0x09, null);
		if (result.getErrorCode() == OK) {
			return new TfaResult<>(result.getData());
		}
		return new TfaResult<>(result.getErrorCode());
	}

	public TfaResult<RegistrationParams> getRegistrationParams() throws IOException {
		TfaAnswer result = conn.sendCommand(0x0A, null);
		if (result.getErrorCode() == OK) {
			RegistrationParams rp = new RegistrationParams();
			// Two 16-byte text fields occupy offsets 0–31, followed by three raw mode bytes at 32,
			// 33 and 34.
			rp.setRnKkt(new String(Arrays.copyOf(result.getData(), 16), CHARSET));
			rp.setInn(new String(Arrays.copyOfRange(result.getData(), 16, 32), CHARSET));
			rp.setKktMode(result.getData()[32]);
			rp.setTaxMode(result.getData()[33]);
			rp.setPaymentAgentMode(result.getData()[34]);

			return new TfaResult<>(rp);
		}
		return new TfaResult<>(result.getErrorCode());
	}

	/**
	 * Shared by the five string queries. The whole answer data is decoded as CP866 with no
	 * trimming, so any padding the device sends stays in the string.
	 */
	private TfaResult<String> getStringAnswer(int cmd) throws IOException {
		TfaAnswer result = conn.sendCommand(cmd, null);
		if (result.getErrorCode() == OK) {
			return new TfaResult<>(new String(result.getData(), CHARSET));
		}
		return new TfaResult<>(result.getErrorCode());
	}

	public TfaResult<SessionParams> getSessionParams() throws IOException {
		TfaAnswer result = conn.sendCommand(0x20, null);
		if (result.getErrorCode() == OK) {
			SessionParams sp = new SessionParams();
			sp.setOpen(ByteUtils.toByte(result.getData()[0]) == 1);
			// The offsets 1 and 3 leave two bytes for the session number, after the open flag at
			// byte 0.
			sp.setNumber(TfaU.cusle(result.getData(), 1));
			sp.setCheckNumber(TfaU.cusle(result.getData(), 3));
			return new TfaResult<>(sp);
		}
		return new TfaResult<>(result.getErrorCode());
	}

	public int startOpenSession() throws IOException {
		return conn.sendCommand(0x21, null).getErrorCode();
	}

	public int startOpenSession(boolean printReport) throws IOException {
		// The flag byte is inverted: printReport true sends 0 and false sends 1. The no-argument
		// overload sends no byte at all.
		return conn.sendCommand(0x21, new byte[] { ByteUtils.toByte(printReport ? 0 : 1) }).getErrorCode();
	}

	public TfaResult<SessionResult> openSession() throws IOException {
		return ocSession(0x22);
	}

	public int startCloseSession() throws IOException {
		return conn.sendCommand(0x29, null).getErrorCode();
	}

	public int startCloseSession(boolean printReport) throws IOException {
		return conn.sendCommand(0x29, new byte[] { ByteUtils.toByte(printReport ? 0 : 1) }).getErrorCode();
	}

	public TfaResult<SessionResult> closeSession() throws IOException {
		return ocSession(0x2a);
	}

	/**
	 * Shared by openSession (0x22) and closeSession (0x2a). The answer holds a number read by
	 * cusle at 0 and two cuile values at 2 and 6, the same layout closeCheck and
	 * closeCorrectionCheck parse.
	 */
	private TfaResult<SessionResult> ocSession(int cmd) throws IOException {
		TfaAnswer result = conn.sendCommand(cmd, null);
		if (result.getErrorCode() == OK) {
			SessionResult sr = new SessionResult();
			sr.setNumber(TfaU.cusle(result.getData(), 0));
			sr.setNumberFD(TfaU.cuile(result.getData(), 2));
			sr.setFiscalFlag(TfaU.cuile(result.getData(), 6));
			return new TfaResult<>(sr);
		}
		return new TfaResult<>(result.getErrorCode());
	}

	public int cancelCurrentFD() throws IOException {
		return conn.sendCommand(0x10, null).getErrorCode();
	}

	public int openCheck() throws IOException {
		return conn.sendCommand(0x23, null).getErrorCode();
	}

	public int addOperation(String name, int price, int count, int vatRate, int calcMethodFlag) throws IOException {
		List<byte[ ]> data = new ArrayList<>();
		// The five records are built in this order and wrapped together in one STLV under tag
		// 1059. A null name throws NullPointerException before anything is sent.
		data.add(TfaU.generateTLV(1030, name.getBytes(CHARSET)));
		data.add(TfaU.generateTLV(1079, TfaU.generateVLNle(price)));
		data.add(TfaU.generateTLV(1023, TfaU.generateFVLNle(count)));
		data.add(TfaU.generateTLV(1199, new byte[] { ByteUtils.toByte(vatRate) }));
		data.add(TfaU.generateTLV(1214, new byte[] { ByteUtils.toByte(calcMethodFlag) }));

		return conn.sendCommand(0x2b, TfaU.generateSTLV(1059, data)).getErrorCode();
	}

	public int addAgentInfo(int pAgent, String aPhone, String agentOpName, String providerPhone, String providerName, String providerInn,
							String providerAddress, String sPhone) throws IOException {
		List<byte[ ]> data = new ArrayList<>();
		data.add(TfaU.generateTLV(1057, new byte[] { ByteUtils.toByte(pAgent) }));
		// The agent phone is cut at its first comma, then every non-digit is removed: "+7 (900)
		// 123-45-67, ext 2" becomes "79001234567". The other phones are only stripped of
		// non-digits.
		data.add(TfaU.generateTLV(1073, aPhone.replaceAll(",.*", "").replaceAll("\\D", "").getBytes(CHARSET)));
		data.add(TfaU.generateTLV(1044, agentOpName.getBytes(CHARSET)));
		data.add(TfaU.generateTLV(1074, providerPhone.replaceAll("\\D", "").getBytes(CHARSET)));
		data.add(TfaU.generateTLV(1026, providerName.getBytes(CHARSET)));
		// The INN keeps only digits and is left-justified to 12 characters with trailing spaces:
		// "7707-083893" becomes "7707083893" followed by two spaces. Longer input is not
		// truncated.
		providerInn = String.format("%-12s", providerInn.replaceAll("\\D", ""));
		data.add(TfaU.generateTLV(1016, providerInn.getBytes(CHARSET)));
		data.add(TfaU.generateTLV(1005, providerAddress.getBytes(CHARSET)));
		data.add(TfaU.generateTLV(1075, providerPhone.replaceAll("\\D", "").getBytes(CHARSET)));
		data.add(TfaU.generateTLV(1171, sPhone.replaceAll("\\D", "").getBytes(CHARSET)));

		// Unlike addOperation, the records are concatenated flat by TfaU.merge with no enclosing
		// STLV.
		return conn.sendCommand(0x2c, TfaU.merge(data)).getErrorCode();
	}

	public int addPaymentData(int taxMode, int cash, int cashless, String mail) throws IOException {
		// The short form sends zero for prepay, postpay and counter provision.
		return addPaymentData(ByteUtils.toByte(taxMode), cash, cashless, 0, 0, 0, mail);
	}

	public int addPaymentData(int taxMode, int cash, int cashless, int prepay, int postpay, int counterProvision,
							  String mail) throws IOException {
		// A null or blank mail becomes null data for tag 1008; how that is encoded is left to
		// TfaU.generateTLV.
		byte[ ] m = (mail == null || mail.trim().isEmpty()) ? null : mail.getBytes(CHARSET);
		List<byte[ ]> data = new ArrayList<>();

		data.add(TfaU.generateTLV(1055, new byte[] { ByteUtils.toByte(taxMode) }));
		data.add(TfaU.generateTLV(1031, TfaU.generateVLNle(cash)));
		data.add(TfaU.generateTLV(1081, TfaU.generateVLNle(cashless)));
		data.add(TfaU.generateTLV(1215, TfaU.generateVLNle(prepay)));
		data.add(TfaU.generateTLV(1216, TfaU.generateVLNle(postpay)));
		data.add(TfaU.generateTLV(1217, TfaU.generateVLNle(counterProvision)));
		data.add(TfaU.generateTLV(1008, m));

		return conn.sendCommand(0x2d, TfaU.merge(data)).getErrorCode();
	}

	public TfaResult<CheckResult> closeCheck(int calcMethodFlag, long checkTotal, String additionalInfo) throws IOException {
		byte[ ] m = (additionalInfo == null || additionalInfo.trim().isEmpty()) ? null : additionalInfo.getBytes(CHARSET);
		List<byte[ ]> data = new ArrayList<>();
		// The close payload is raw, not TLV: one flag byte, checkTotal written by TfaU.clle with
		// width 5, then the additional text bytes only when the text is non-blank.
		data.add(new byte[] { ByteUtils.toByte(calcMethodFlag) });
		data.add(TfaU.clle(checkTotal, 5));
		if (m != null)
			data.add(m);

		// This is the only command here that passes a third argument (20000) to sendCommand.
		TfaAnswer result = conn.sendCommand(0x24, TfaU.merge(data), 20000);
		if (result.getErrorCode() == OK) {
			CheckResult cr = new CheckResult();
			cr.setNumber(TfaU.cusle(result.getData(), 0));
			cr.setNumberFD(TfaU.cuile(result.getData(), 2));
			cr.setFiscalFlag(TfaU.cuile(result.getData(), 6));
			return new TfaResult<>(cr);
		}
		return new TfaResult<>(result.getErrorCode());
	}

	public int openCorrectionCheck() throws IOException {
		return conn.sendCommand(0x25, null).getErrorCode();
	}

	public int addCorrectionOperation(String fio, byte correctionType, byte vatRate, int cash, int cashless, int prepay,
									  int postpay, int counterProvision, String docName, Date docDate, String docNumber) throws IOException {
		// data2 collects the three document fields, which are nested as one STLV under tag 1174
		// between the correction type and the VAT byte. The list order is the payload order.
		List<byte[ ]> data = new ArrayList<>(), data2 = new ArrayList<>();
		data.add(TfaU.generateTLV(1021, fio.getBytes(CHARSET)));
		data.add(TfaU.generateTLV(1173, new byte[] { correctionType }));

		data2.add(TfaU.generateTLV(1177, docName.getBytes(CHARSET)));
		data2.add(TfaU.generateTLV(1178, TfaU.generateUT(docDate)));
		data2.add(TfaU.generateTLV(1179, docNumber.getBytes(CHARSET)));
		data.add(TfaU.generateSTLV(1174, data2));

		data.add(TfaU.generateTLV(1055, new byte[] { vatRate }));
		data.add(TfaU.generateTLV(1031, TfaU.generateVLNle(cash)));
		data.add(TfaU.generateTLV(1081, TfaU.generateVLNle(cashless)));
		data.add(TfaU.generateTLV(1215, TfaU.generateVLNle(prepay)));
		data.add(TfaU.generateTLV(1216, TfaU.generateVLNle(postpay)));
		data.add(TfaU.generateTLV(1217, TfaU.generateVLNle(counterProvision)));

		return conn.sendCommand(0x2e, TfaU.merge(data)).getErrorCode();
	}

	public TfaResult<CheckResult> closeCorrectionCheck(byte calcMethodFlag, byte vatRate, int price) throws IOException {
		List<byte[ ]> data = new ArrayList<>();

		// Like closeCheck, the payload is three raw fields (flag byte, VAT byte, price via
		// generateVLNle), but with no extra sendCommand argument.
		data.add(new byte[] { calcMethodFlag });
		data.add(new byte[] { vatRate });
		data.add(TfaU.generateVLNle(price));

		TfaAnswer result = conn.sendCommand(0x26, TfaU.merge(data));
		if (result.getErrorCode() == OK) {
			CheckResult cr = new CheckResult();
			cr.setNumber(TfaU.cusle(result.getData(), 0));
			cr.setNumberFD(TfaU.cuile(result.getData(), 2));
			cr.setFiscalFlag(TfaU.cuile(result.getData(), 6));
			return new TfaResult<>(cr);
		}
		return new TfaResult<>(result.getErrorCode());
	}

	public int startSettlementStatusReport() throws IOException {
		return conn.sendCommand(0x27, null).getErrorCode();
	}

	public TfaResult<TfaReportResult> generateSettlementStatusReport() throws IOException {
		TfaAnswer result = conn.sendCommand(0x28, null);
		if (result.getErrorCode() == OK) {
			TfaReportResult rr = new TfaReportResult();
			rr.setNumberFD(TfaU.cuile(result.getData(), 0));
			rr.setFiscalFlag(TfaU.cuile(result.getData(), 4));
			rr.setUnconfirmedDocCount(TfaU.cuile(result.getData(), 8));
			// Three cuile values sit at offsets 0, 4 and 8, then a 3-byte date at 12–14.
			rr.setFirstUnconfirmedDocDate(TfaU.getDate(Arrays.copyOfRange(result.getData(), 12, 15)));
			return new TfaResult<>(rr);
		}
		return new TfaResult<>(result.getErrorCode());
	}

	public TfaResult<FDResult> getFD(long numberFD) throws IOException {
		TfaAnswer result = conn.sendCommand(0x30, TfaU.clle(numberFD, 4));
		if (result.getErrorCode() == OK) {
			FDResult fdr = new FDResult();
			fdr.setType(result.getData()[0]);
			// Only an exact 0x01 in byte 1 sets checkOFD. Everything from byte 2 to the end is
			// kept raw as fdData, so an answer shorter than two bytes throws.
			fdr.setCheckOFD(result.getData()[1] == 0x01);
			fdr.setFdData(Arrays.copyOfRange(result.getData(), 2, result.getData().length));
			return new TfaResult<>(fdr);
		}
		return new TfaResult<>(result.getErrorCode());
	}

	public int printFD(long numberFD) throws IOException {
		return conn.sendCommand(0x39, TfaU.clle(numberFD, 4)).getErrorCode();
	}

	public TfaResult<OFDConfirmResult> printConfirmOFD(long numberFD) throws IOException {
		TfaAnswer result = conn.sendCommand(0x31, TfaU.clle(numberFD, 4));
		if (result.getErrorCode() == OK) {
			OFDConfirmResult ofdcr = new OFDConfirmResult();
			// The layout is a 5-byte date at 0–4, an 18-byte fiscal flag kept as raw bytes at
			// 5–22, and the FD number read by cuile at 23.
			ofdcr.setConfirmDate(TfaU.getDate(Arrays.copyOfRange(result.getData(), 0, 5)));
			ofdcr.setFiscalFlagOFD(Arrays.copyOfRange(result.getData(), 5, 23));
			ofdcr.setNumberFD(TfaU.cuile(result.getData(), 23));
			return new TfaResult<>(ofdcr);
		}
		return new TfaResult<>(result.getErrorCode());
	}

	public TfaResult<Integer> getUnconfirmFD() throws IOException {
		TfaAnswer result = conn.sendCommand(0x32, null);
		if (result.getErrorCode() == OK) {
			// Success is built with the two-argument constructor, giving error code 0 explicitly
			// alongside the count.
			return new TfaResult<>(0, TfaU.cusle(result.getData(), 0));
		}
		return new TfaResult<>(result.getErrorCode());
	}

	public TfaResult<TlvReqAnswer> requestFdTlv(long numberFd) throws IOException {
		TfaAnswer result = conn.sendCommand(0x35, TfaU.clle(numberFd, 4));
		if (result.getErrorCode() == OK) {
			TlvReqAnswer ans = new TlvReqAnswer();
			// Only the first four bytes are read, as two little-endian 16-bit values for type and
			// length.
			ans.setTypeFd(ByteUtils.readUint16LE(result.getData(), 0));
			ans.setLengthFd(ByteUtils.readUint16LE(result.getData(), 2));
			return new TfaResult<>(ans);
		}
		return new TfaResult<>(result.getErrorCode());
	}

	public int printText(int fontParams, int alignment, String text) throws IOException {
		// Two header bytes carry font and alignment, then the text. Copying text.length() bytes
		// matches the encoded length because CP866 writes one byte per character: "Итого" gives 5
		// + 2 = 7 bytes.
		byte[ ] data = new byte[text.length() + 2];
		data[0] = ByteUtils.toByte(fontParams);
		data[1] = ByteUtils.toByte(alignment);

		System.arraycopy(text.getBytes(CHARSET), 0, data, 2, text.length());

		return conn.sendCommand(0x61, data).getErrorCode();
	}

	public int printBarcode(String data) throws IOException {
		if (data == null) {
			throw new IllegalArgumentException("Data is null");
		}
		// The payload is a 0x01 byte followed by the UTF-8 bytes of data, so "123" sends four
		// bytes.
		return conn.sendCommand(0x69, ByteUtil.union(new byte[] { 0x01 }, data.getBytes(StandardCharsets.UTF_8))).getErrorCode();
	}

	public int cut() throws IOException {
		return conn.sendCommand(0x62, null).getErrorCode();
	}

	public TfaResult<Date> getDate() throws IOException {
		TfaAnswer result = conn.sendCommand(0x73, null);
		if (result.getErrorCode() == OK) {
			// The date is read from bytes 4–8, skipping the first four bytes of the answer.
			return new TfaResult<>(TfaU.getDate(Arrays.copyOfRange(result.getData(), 4, 9)));
		}
		return new TfaResult<>(result.getErrorCode());
	}

	public int setDate(Date date) throws IOException {
		// Uses the TfaU.getDate overload that turns a Date into bytes, the reverse of the reads
		// above.
		return conn.sendCommand(0x72, TfaU.getDate(date)).getErrorCode();
	}

	public TfaResult<PrintParams> getPrintParams() throws IOException {
		TfaAnswer result = conn.sendCommand(0x79, null);
		if (result.getErrorCode() == OK) {
			PrintParams pp = new PrintParams();

			// The fields are read at offsets 4 and 9 (retract is true only for exactly 1), and the
			// text runs from byte 14 to the end.
			pp.setFontSize(result.getData()[4]);
			pp.setRetract(result.getData()[9] == 1);
			pp.setAdditionalText(new String(Arrays.copyOfRange(result.getData(), 14, result.getData().length), CHARSET));

			return new TfaResult<>(pp);
		}
		return new TfaResult<>(result.getErrorCode());
	}

	public int setPrintParams(int fontSize, boolean retract, String additionalText) throws IOException {
		byte[ ] at = (additionalText == null || additionalText.trim().isEmpty()) ? null : additionalText.getBytes(CHARSET);
		int r = retract ? 1 : 0;
		List<byte[ ]> data = new ArrayList<>();

		// The settings go as three flat TLV records. Blank additionalText becomes null data for
		// tag 0x7541.
		data.add(TfaU.generateTLV(0x753f, new byte[] { ByteUtils.toByte(fontSize) }));
		data.add(TfaU.generateTLV(0x7542, new byte[] { ByteUtils.toByte(r) }));
		data.add(TfaU.generateTLV(0x7541, at));

		return conn.sendCommand(0x78, TfaU.merge(data)).getErrorCode();
	}

	public SerialPort getPort() {
		return serialPort;
	}

	public int scroll(int cnt) throws IOException {
		int res = 0;

		// Each pass prints one space line and does not stop on a failing code. When cnt is zero or
		// negative nothing is sent and 0 is returned.
		for (int i = 0; i < cnt; i++) {
			res = printText(0,0," ");
		}
		// Only the error code of the last printText call is returned.
		return res;
	}
}
