/*
 * Drives a fiscal cash register over a serial port with a request/response protocol. Each method
 * sends one command code, with an optional byte payload, through the shared KkmFrameExchange
 * channel. On success it decodes the response data at fixed offsets, using TfaCodec helpers and
 * CP866 text, into a model object wrapped in OperationResult2; otherwise it returns the device
 * error code. Document operations build payloads from TLV records. The class keeps no state about
 * an open check, so callers must order startCheck, addPosition, sendAgentInfo and closeCheck
 * themselves. Detection opens and closes the port once for each candidate speed.
 */
package ru.torteza.hardware.device.print.kkm.tfa;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.kkm.tfa.model.CheckResult;
import ru.torteza.hardware.device.print.kkm.tfa.model.FDResult;
import ru.torteza.hardware.device.print.kkm.tfa.model.FSState;
import ru.torteza.hardware.device.print.kkm.tfa.model.FSValidity;
import ru.torteza.hardware.device.print.kkm.tfa.model.FdParams;
import ru.torteza.hardware.device.print.kkm.tfa.model.TfaState;
import ru.torteza.hardware.device.print.kkm.tfa.model.OFDConfirmResult;
import ru.torteza.hardware.device.print.kkm.tfa.model.OperationResult2;
import ru.torteza.hardware.device.print.kkm.tfa.model.PrintParams;
import ru.torteza.hardware.device.print.kkm.tfa.model.RawResponse;
import ru.torteza.hardware.device.print.kkm.tfa.model.RegistrationParams;
import ru.torteza.hardware.device.print.kkm.tfa.model.ReportResult;
import ru.torteza.hardware.device.print.kkm.tfa.model.SessionParams;
import ru.torteza.hardware.device.print.kkm.tfa.model.SessionResult;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.system.util.ArrayConcat;

public final class TfaKkmDevice implements SerialDevice {
    private static int MODE_OFF = 0x00;
    private static int MODE_ON = 0x01;
    private static int MODE_PAPER = 0x02;
    private static int MODE_LID = 0x03;
    private static int MODE_ERR = 0x04;
    private static int MODE_X = 0x05;
    private static int MODE_Z = 0x06;
    private static int FLAG_ONE = 0x01;
    private static int FLAG_TWO = 0x02;
    private static int FLAG_FOUR = 0x04;
    private static int FLAG_EIGHT = 0x08;
    private static int FLAG_16 = 0x10;
    private static int FLAG_32 = 0x20;
    private static int LEVEL_1 = 0x01;

    /**
     * Every string sent to or read from the device passes through this DOS Cyrillic code page,
     * which encodes each character as a single byte.
     */
    private static String CHARSET = "CP866";

    private static int LEVEL_2 = 0x02;
    private static int LEVEL_3 = 0x03;
    private static int LEVEL_4 = 0x04;

    /**
     * Candidate port settings keyed by the preferred flag of detectType: true maps to the single
     * 115200 setting, false to the fallback speeds from 57600 down to 9600. All of them use 8 data
     * bits, 1 stop bit and no parity.
     */
    private Map<Boolean, SerialParams[]> speedCandidates;

    private SerialPort port;
    /**
     * Wraps the same port object, so parameters put on the port by detectType are the ones the
     * channel talks over.
     */
    private KkmFrameExchange channel;
    private static int SPEED_STEP1 = 0x01;
    private static int SPEED_STEP4 = 0x04;


    /** Конструктор
     * @param port - последовательный порт
     */
    public TfaKkmDevice(SerialPort port) {
        // A null port is rejected at once, because the channel and every later command depend on
        // it.
        if (port == null)
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        this.port = port;
        channel = new KkmFrameExchange(port);
        speedCandidates = new HashMap<Boolean, SerialParams[]>();
        speedCandidates.put(true, new SerialParams[] {
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)});
        speedCandidates.put(false, new SerialParams[] {new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
        });
    }

    @Override
    public final SerialParams[] getSerialParams() {
        // Lists the preferred setting first and the fallbacks after it, giving five entries in
        // this order: 115200, 57600, 38400, 19200, 9600.
        return ArrayConcat.concatenate(new SerialParams[][] {speedCandidates.get(true), speedCandidates.get(false)});
    }

    @Override
    public final DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
        // A single exchange attempt and a single write retry make each wrong speed fail fast.
        // These settings stay on the shared channel after detection, and the class never resets
        // them.
        channel.setExchangeAttempts(1);
        channel.setWriteRetries(1);
        // Only the group chosen by the preferred flag is tried, so a full scan takes two calls,
        // one with true and one with false.
        for (SerialParams params : speedCandidates.get(preferred))
            try {
                port.putParams(params);
                open();
                // The model-name query is used as a probe. Any reply counts as detection, even one
                // carrying a device error code; only an IOException moves on to the next speed.
                readStringCommand(4);
                return DeviceType.TfaKkm;
            }
            catch(IOException e) {
                // пробуем следующие параметры порта
            }
            finally {
                // Runs on both success and failure, so the port is closed again even after a
                // successful return. The caller has to call open before sending commands.
                close();
            }
        // Reached only when every candidate in the chosen group threw an IOException.
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является "
                + DeviceType.TfaKkm);
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.TfaKkm;
    }

    @Override
    public final void open() throws IOException {
        port.open();
        // Flow control is switched off after every open, because the device talks without
        // handshake lines.
        port.setFlow(Flow.None);
    }

    @Override
    public final void close() {
        port.close();
    }

    public final OperationResult2<TfaState> readKkmState() throws IOException {
        // Response layout: bytes 0–11 hold the factory number, bytes 12–16 a 5-byte date, byte 17
        // a critical-error flag and byte 18 the printer status. At least 19 bytes are needed.
        RawResponse result = channel.exchange(0x01, null);
        if (result.getErrorCode() == 0) {
            TfaState state = new TfaState();
            // Arrays.copyOf pads with zero bytes if the data is shorter than 12, so the number
            // string may end in NUL characters rather than throw an exception.
            state.setFactoryNumber(new String(Arrays.copyOf(result.getData(), 12), CHARSET));
            state.setDate(TfaCodec.parseDate(Arrays.copyOfRange(result.getData(), 12, 17)));
            // Only the exact value 0x01 counts as a critical error; any other byte reads as false.
            state.setCriticalError((result.getData()[17] & 0xFF) == 0x01);
            state.setPrinterStatus(result.getData()[18] & 0xFF);
            return new OperationResult2<TfaState>(state);
        }
        else {
            return new OperationResult2<TfaState>(result.getErrorCode());
        }
    }

    /**
     * Sends command 0x02 and decodes its whole response as CP866 text.
     */
    private OperationResult2<String> readStringCommandTwo() throws IOException {
        return readStringCommand(0x02);
    }

    /**
     * Commands 0x03 to 0x06 share the readStringCommand path, so each one differs only in the code
     * sent.
     */
    public final OperationResult2<String> readFirmwareVersion() throws IOException {
        return readStringCommand(0x3);
    }

    public final OperationResult2<String> readModelName() throws IOException {
        return readStringCommand(0x4);
    }

    public final OperationResult2<String> readFnSerial() throws IOException {
        return readStringCommand(0x5);
    }

    public final OperationResult2<String> readOfdName() throws IOException {
        return readStringCommand(0x6);
    }

    public final OperationResult2<FSValidity> readFsVersion() throws IOException {
        // Layout: a 3-byte date, then two unsigned counters at bytes 3 and 4, masked with 0xFF so
        // that values above 127 stay positive.
        RawResponse result = channel.exchange(0x07, null);
        if (result.getErrorCode() == 0) {
            FSValidity fsv = new FSValidity();
            fsv.setValidity(TfaCodec.parseDate(Arrays.copyOf(result.getData(), 3)));
            fsv.setAvailableReregistration(result.getData()[3] & 0xFF);
            fsv.setCarriedOutReregistration(result.getData()[4] & 0xFF);
            return new OperationResult2<FSValidity>(fsv);
        }
        else {
            return new OperationResult2<FSValidity>(result.getErrorCode());
        }
    }

    public final OperationResult2<FSState> readFsState() throws IOException {
        // Layout: bytes 0–4 are status bytes, bytes 5–9 a date, bytes 10–25 a 16-character number,
        // and bytes 26–29 a uint32. At least 30 bytes are needed.
        RawResponse result = channel.exchange(0x08, null);
        if (result.getErrorCode() == 0) {
            FSState fss = new FSState();
            // State, current document and flags are passed as raw signed bytes without masking,
            // unlike the boolean fields, which compare against 0x01.
            fss.setState(result.getData()[0]);
            fss.setCurrentDoc(result.getData()[1]);
            fss.setSendDocData((result.getData()[2] & 0xFF) == 0x01);
            fss.setOpenSession((result.getData()[3] & 0xFF) == 0x01);
            fss.setFlags(result.getData()[4]);
            fss.setLastDocDate(TfaCodec.parseDate(Arrays.copyOfRange(result.getData(), 5, 10)));
            fss.setFsNumber(new String(Arrays.copyOfRange(result.getData(), 10, 26), CHARSET));
            fss.setLastFDNumber(TfaCodec.readUInt32(result.getData(), 26));
            return new OperationResult2<FSState>(fss);
        }
        else {
            return new OperationResult2<FSState>(result.getErrorCode());
        }
    }

    /**
     * Returns the response data as is, with no decoding, for callers that read the layout
     * themselves.
     */
    private OperationResult2<byte[]> readRawState() throws IOException {
        RawResponse result = channel.exchange(0x09, null);
        if (result.getErrorCode() == 0)
            return new OperationResult2<byte[]>(result.getData());
        else
            return new OperationResult2<byte[]>(result.getErrorCode());
    }

    public final OperationResult2<RegistrationParams> readRegistrationInfo() throws IOException {
        // Layout: two 16-byte CP866 strings at 0 and 16, then three single-byte modes at 32, 33
        // and 34. At least 35 bytes are needed.
        RawResponse result = channel.exchange(0x0A, null);
        if (result.getErrorCode() == 0) {
            RegistrationParams rp = new RegistrationParams();
            rp.setRnKkt(new String(Arrays.copyOf(result.getData(), 16), CHARSET));
            rp.setInn(new String(Arrays.copyOfRange(result.getData(), 16, 32), CHARSET));
            rp.setKktMode(result.getData()[32]);
            rp.setTaxationMode(result.getData()[33]);
            rp.setPaymentAgentMode(result.getData()[34]);
            return new OperationResult2<RegistrationParams>(rp);
        }
        else {
            return new OperationResult2<RegistrationParams>(result.getErrorCode());
        }
    }


    /**
     * Shared by every command whose whole response is one text value. The entire data array is
     * decoded, so any padding the device sends stays in the string.
     */
    private OperationResult2<String> readStringCommand(int cmd) throws IOException {

        RawResponse result = channel.exchange(cmd, null);
        if (result.getErrorCode() == 0) {


            return new OperationResult2<String>(new String(result.getData(), CHARSET));
        }
        else {
            return new OperationResult2<String>(result.getErrorCode());
        }
    }

    private OperationResult2<SessionParams> readShiftState() throws IOException {
        // Layout: an open flag at byte 0, then two uint16 values at offsets 1 and 3.
        RawResponse result = channel.exchange(0x20, null);
        if (result.getErrorCode() == 0) {
            SessionParams sp = new SessionParams();
            sp.setOpen((result.getData()[0] & 0xFF) == 0x01);
            sp.setNumber(TfaCodec.readUInt16(result.getData(), 1));
            sp.setCheckNumber(TfaCodec.readUInt16(result.getData(), 3));
            return new OperationResult2<SessionParams>(sp);
        }
        else {
            return new OperationResult2<SessionParams>(result.getErrorCode());
        }
    }


    /**
     * Command 0x21 without a payload; printShiftReport sends the same code with the payload 0x01.
     */
    private int getShiftStatus() throws IOException {
        RawResponse result = channel.exchange(0x21, null);
        return result.getErrorCode();
    }

    public final int printShiftReport(boolean printReport) throws IOException {
        // The payload is always the single byte 0x01, whatever argument is passed.
        return channel.exchange(0x21, new byte[]{0x01}).getErrorCode();
    }

    public final OperationResult2<SessionResult> readCounters() throws IOException {
        return readSerialRecord(0x22);
    }

    /**
     * Command 0x29 without a payload; only the error code comes back, and any response data is
     * dropped.
     */
    private int getShiftOpenFlag() throws IOException {
        return channel.exchange(0x29, null).getErrorCode();
    }

    public final int setPrintEnabled(boolean printReport) throws IOException {
        // The mapping is inverted: true sends 0x00 and false sends 0x01.
        return channel.exchange(0x29, new byte[]{(byte)(printReport ? 0x00 :0x01)}).getErrorCode();
    }

    public final OperationResult2<SessionResult> readOfdStatus() throws IOException {
        return readSerialRecord(0x2A);
    }

    /**
     * Shared decoder for commands 0x22 and 0x2A: a uint16 at offset 0, then uint32 values at 2 and
     * 6, 10 bytes in total. startCheck and addCorrectionItem decode the same layout inline.
     */
    private OperationResult2<SessionResult> readSerialRecord(int cmd) throws IOException {
        RawResponse result = channel.exchange(cmd, null);
        if (result.getErrorCode() == 0) {
            SessionResult sr = new SessionResult();
            sr.setNumber(TfaCodec.readUInt16(result.getData(), 0));
            sr.setNumberFD(TfaCodec.readUInt32(result.getData(), 2));
            sr.setFiscalFlag(TfaCodec.readUInt32(result.getData(), 6));
            return new OperationResult2<SessionResult>(sr);
        }
        else {
            return new OperationResult2<SessionResult>(result.getErrorCode());
        }
    }

    public final int getLastError() throws IOException {
        // Returns only the error code from command 0x10; any data in the reply is ignored.
        RawResponse result = channel.exchange(0x10, null);
        return result.getErrorCode();
    }


    public final int cancelCheck() throws IOException {
        return channel.exchange(0x23, null).getErrorCode();
    }


    // операции с документом
    public final int addPosition(
            String name, int price, int count, int vatRate, int calcMethodFlag) throws IOException {
        // The position is sent as one TLV container with tag 1059 that nests the name, price,
        // quantity, VAT and calculation-method records. This is unlike the flat concatenation used
        // for agent and payment data.
        List<byte[]> data = new ArrayList<byte[]>();
        data.add(TfaCodec.encodeTlv(1030, name.getBytes(CHARSET)));
        data.add(TfaCodec.encodeTlv(1079, TfaCodec.intToBytes(price)));
        // количество всегда передаётся как 1, параметр count не используется
        byte[] quantityBytes = TfaCodec.intToBytes(1);
        // The quantity value is prefixed with a single zero byte before the integer bytes.
        byte[] productQuantity = new byte[1 + quantityBytes.length];
        productQuantity[0] = 0;
        System.arraycopy(quantityBytes, 0, productQuantity, 1, quantityBytes.length);
        data.add(TfaCodec.encodeTlv(1023, productQuantity));
        // VAT rate and calculation method are cut to one byte each, so values outside 0–255 wrap
        // around.
        data.add(TfaCodec.encodeTlv(1199, new byte[]{(byte) vatRate}));
        data.add(TfaCodec.encodeTlv(1214, new byte[]{(byte) calcMethodFlag}));
        return channel.exchange(0x2B, TfaCodec.encodeTlvList(1059, data)).getErrorCode();
    }

    /**
     * Передача данных агента
     * @param pAgent основной признак агента
     * @param aPhone телефон оператора по приему платежа (в кодировке CP866)
     * @param agentOpName наименование оператора по приему платежа
     * @param providerPhone телефон оператора перевода
     * @param providerName	наименование оператора перевода
     * @param providerInn	ИНН оператора перевода
     * @param providerAddress	адрес оператора перевода
     * @param sPhone Телефон поставщика (уплаты) (в кодировке CP866)
     * @return Код ошибки
     * @throws IOException
     */
    public final int sendAgentInfo(int pAgent, String  aPhone, String agentOpName, String providerPhone,
                                   String providerName, String providerInn, String providerAddress, String sPhone) throws IOException {
        // Records are concatenated flat, with no enclosing container. A null string argument
        // throws NullPointerException before anything is sent.
        List<byte[]> data= new ArrayList<byte[]>();
        data.add(TfaCodec.encodeTlv(1057,new byte[]{(byte) pAgent}));
        // Everything from the first comma on is dropped, then every non-digit is removed. For
        // example "+7 (123) 45-67, ext" becomes "71234567".
        data.add(TfaCodec.encodeTlv(1073, aPhone.replaceAll(",.*","").replaceAll("\\D","").getBytes(CHARSET)));
        data.add(TfaCodec.encodeTlv(1044, agentOpName.getBytes(CHARSET)));
        data.add(TfaCodec.encodeTlv(1074, providerPhone.replaceAll("\\D", "").getBytes(CHARSET)));
        data.add(TfaCodec.encodeTlv(1026, providerName.getBytes(CHARSET)));
        // The digits are left-aligned and padded with spaces to 12 characters: "1234-5678-90"
        // becomes "1234567890" followed by two spaces. More than 12 digits are kept without
        // truncation.
        providerInn = String.format("%-12s",providerInn.replaceAll("\\D",""));
        data.add(TfaCodec.encodeTlv(1016,providerInn.getBytes(CHARSET)));
        data.add(TfaCodec.encodeTlv(1005, providerAddress.getBytes(CHARSET)));
        // Tag 1075 reuses the digits of providerPhone, so tags 1074 and 1075 carry the same value.
        data.add(TfaCodec.encodeTlv(1075, providerPhone.replaceAll("\\D", "").getBytes(CHARSET)));
        data.add(TfaCodec.encodeTlv(1171, sPhone.replaceAll("\\D", "").getBytes(CHARSET)));

        // The payload goes out with command 0x2C, and only the device error code is returned.
        return channel.exchange(0x2C, TfaCodec.concatBytes(data)).getErrorCode();
    }

    public final int closeCheck(int taxMode, int cash, int cashless, String mail) throws IOException {
        // The three extra payment kinds are fixed at zero, so only the cash and cashless amounts
        // reach the device.
        return closeCheckPayment(taxMode, cash, cashless, 0, 0, 0, mail);
    }

    /**
     * Передача данных оплаты чека
     * @param taxMode Налоговая система
     * @param cash сумма оплаты наличными
     * @param cashless сумма оплаты электронными средствами
     * @param prepay сумма оплаты в зачет предоплаты (не используется, передаётся 0)
     * @param postpay сумма оплаты в зачет постоплаты (не используется, передаётся 0)
     * @param counterProvision сумма оплаты встречным представлением (не используется, передаётся 0)
     * @param mail электронная почта
     *
     * @return Код ошибки
     * @throws IOException
     */
    private int closeCheckPayment(int taxMode, int cash, int cashless, int prepay,
                                  int postpay, int counterProvision, String mail) throws IOException {
        // A null, empty or whitespace-only address becomes null, so tag 1008 is encoded from null
        // instead of an empty byte array.
        byte[] emailBytes = (mail == null || mail.trim().isEmpty()) ? null :
                mail.getBytes(CHARSET);
        List<byte[]> data = new ArrayList<byte[]>();
        data.add(TfaCodec.encodeTlv(1055, new byte[]{(byte) taxMode}));
        data.add(TfaCodec.encodeTlv(1031, TfaCodec.intToBytes(cash)));
        data.add(TfaCodec.encodeTlv(1081, TfaCodec.intToBytes(cashless)));
        // Tags 1215–1217 are written as literal zeros, so the matching arguments have no effect on
        // the payload.
        data.add(TfaCodec.encodeTlv(1215, TfaCodec.intToBytes(0)));
        data.add(TfaCodec.encodeTlv(1216, TfaCodec.intToBytes(0)));
        data.add(TfaCodec.encodeTlv(1217, TfaCodec.intToBytes(0)));
        data.add(TfaCodec.encodeTlv(1008, emailBytes));
        return channel.exchange(0x2D, TfaCodec.concatBytes(data)).getErrorCode();
    }

    public final OperationResult2<CheckResult> startCheck(int calcMethodFlag, long checkTotal, String additionalInfo) throws IOException {
        List<byte[]> data = new ArrayList<byte[]>();
        // Payload: the byte 0x01, followed by checkTotal written as 5 bytes by longToBytes.
        data.add(new byte[]{0x01});
        data.add(TfaCodec.longToBytes(checkTotal, 5));
        // This is the only command that uses exchangeWithTimeout, with a 20000 limit instead of
        // the default exchange call.
        RawResponse result = channel.exchangeWithTimeout(0x24, TfaCodec.concatBytes(data), 20000);
        if (result.getErrorCode() == 0) {
            CheckResult cr = new CheckResult();
            // The success response uses the same 10-byte layout as readSerialRecord: a uint16 at
            // 0, then uint32 values at 2 and 6.
            cr.setNumber(TfaCodec.readUInt16(result.getData(), 0));
            cr.setNumberFD(TfaCodec.readUInt32(result.getData(), 2));
            cr.setFiscalFlag(TfaCodec.readUInt32(result.getData(), 6));
            return new OperationResult2<CheckResult>(cr);
        }
        else {
            return new OperationResult2<CheckResult>(result.getErrorCode());
        }
    }

    private int getCheckStatus() throws IOException {
        // Sends command 0x25 and returns only the error code.
        return channel.exchange(0x25, null).getErrorCode();
    }

    /**
     * Builds a flat list of correction records. The base-document tags 1177–1179 are nested in a
     * 1174 container, and the payment amounts follow as flat tags.
     */
    private int registerCorrection(String fio, byte correctionType, byte vatRate,
                                   int cash, int cashless, int prepay, int postpay, int counterProvision,
                                   String docName, Date docDate, String docNumber) throws IOException {
        List<byte[]> data = new ArrayList<byte[]>();
        List<byte[]> data2 = new ArrayList<byte[]>();
        data.add(TfaCodec.encodeTlv(1021, fio.getBytes(CHARSET)));
        data.add(TfaCodec.encodeTlv(1173, new byte[] {correctionType}));
        data2.add(TfaCodec.encodeTlv(1177, docName.getBytes(CHARSET)));
        // GregorianCalendar uses the default time zone. Only minutes and seconds are cleared, so
        // the hour is kept and leftover milliseconds are cut off by the division below.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(docDate);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Seconds since the Unix epoch, written below in little-endian order: an epoch of
        // 0x12345678 becomes the bytes 78 56 34 12. Bits above 32 are dropped.
        long epoch = calendar.getTimeInMillis() / 1000;
        byte[] epochBytes = new byte[4];
        epochBytes[0] = (byte) (epoch & 255);
        epochBytes[1] = (byte) ((epoch >> 8) & 255);
        epochBytes[2] = (byte) ((epoch >> 16) & 255);
        epochBytes[3] = (byte) ((epoch >> 24) & 255);
        data2.add(TfaCodec.encodeTlv(1178, epochBytes));
        data2.add(TfaCodec.encodeTlv(1179, docNumber.getBytes(CHARSET)));
        // The nested container is added after the correction type and before the tax and payment
        // records, which fixes the order of tags in the payload.
        data.add(TfaCodec.encodeTlvList(1174, data2));
        data.add(TfaCodec.encodeTlv(1055, new byte[] {vatRate}));
        data.add(TfaCodec.encodeTlv(1031, TfaCodec.intToBytes(cash)));
        data.add(TfaCodec.encodeTlv(1081, TfaCodec.intToBytes(cashless)));
        data.add(TfaCodec.encodeTlv(1215, TfaCodec.intToBytes(prepay)));
        data.add(TfaCodec.encodeTlv(1216, TfaCodec.intToBytes(postpay)));
        data.add(TfaCodec.encodeTlv(1217, TfaCodec.intToBytes(counterProvision)));
        return channel.exchange(0x2E, TfaCodec.concatBytes(data)).getErrorCode();
    }

    private OperationResult2<CheckResult> addCorrectionItem(byte calcMethodFlag, byte vatRate, int price) throws IOException {
        List<byte[]> data = new ArrayList<byte[]>();
        // Raw payload with no TLV wrapping: one method byte, one VAT byte, then the price bytes
        // from intToBytes.
        data.add(new byte[] {calcMethodFlag});
        data.add(new byte[] {vatRate});
        data.add(TfaCodec.intToBytes(price));
        RawResponse result = channel.exchange(0x26, TfaCodec.concatBytes(data));
        if (result.getErrorCode() == 0) {
            CheckResult cr = new CheckResult();
            cr.setNumber(TfaCodec.readUInt16(result.getData(), 0));
            cr.setNumberFD(TfaCodec.readUInt32(result.getData(), 2));
            cr.setFiscalFlag(TfaCodec.readUInt32(result.getData(), 6));
            return new OperationResult2<CheckResult>(cr);
        }
        else {
            return new OperationResult2<CheckResult>(result.getErrorCode());
        }
    }


    public final int readCheckCount() throws IOException {
        // Sends command 0x27 and returns only the error code; no count is decoded from the reply.
        return channel.exchange(0x27, null).getErrorCode();
    }

    public final OperationResult2<ReportResult> readCashierInfo() throws IOException {
        // Layout: three uint32 values at 0x00, 0x04 and 0x08, then a 3-byte date at 0x0C–0x0E. At
        // least 15 bytes are needed.
        RawResponse result = channel.exchange(0x28, null);
        if (result.getErrorCode() == 0) {
            ReportResult rr = new ReportResult();
            rr.setNumberFD(TfaCodec.readUInt32(result.getData(), 0));
            rr.setFiscalFlag(TfaCodec.readUInt32(result.getData(), 0x04));
            rr.setUnconfirmedDocCount(TfaCodec.readUInt32(result.getData(), 0x08));
            rr.setFirstUnconfirmedDocDate(TfaCodec.parseDate(Arrays.copyOfRange(result.getData(), 0x0C, 0x0F)));
            return new OperationResult2<ReportResult>(rr);
        }
        else {
            return new OperationResult2<ReportResult>(result.getErrorCode());
        }
    }



    private OperationResult2<FDResult> readFiscalDocument(long numberFD) throws IOException {
        // The document number is sent as 4 bytes made by longToBytes.
        RawResponse result = channel.exchange(0x30, TfaCodec.longToBytes(numberFD, 4));
        if (result.getErrorCode() == 0) {
            FDResult fdr = new FDResult();
            // Byte 0 is the type and byte 1 an OFD flag that is true only for 0x01. Everything
            // from byte 2 to the end is kept unparsed as the document data.
            fdr.setType(result.getData()[0]);
            fdr.setCheckOFD(result.getData()[1] == 0x01);
            fdr.setFdData(Arrays.copyOfRange(result.getData(),2, result.getData().length));
            return new OperationResult2<FDResult>(fdr);
        }
        else {
            return new OperationResult2<FDResult>(result.getErrorCode());
        }
    }

    public final int readOfdCheck(long numberFD) throws IOException {
        // Sends command 0x39 with the 4-byte document number and returns only the error code.
        return channel.exchange(0x39, TfaCodec.longToBytes(numberFD, 4)).getErrorCode();
    }

    private OperationResult2<OFDConfirmResult> readOfdRegistration(long numberFD) throws IOException {
        // Layout: a 5-byte date, an 18-byte raw block at bytes 5–22, then a uint32 at offset 23.
        // At least 27 bytes are needed.
        RawResponse result = channel.exchange(0x31, TfaCodec.longToBytes(numberFD, 4));
        if (result.getErrorCode() == 0) {
            OFDConfirmResult ofdcr = new OFDConfirmResult();
            ofdcr.setConfirmDate(TfaCodec.parseDate(Arrays.copyOfRange(result.getData(), 0, 5)));
            ofdcr.setFiscalFlagOFD(Arrays.copyOfRange(result.getData(), 5, 23));
            ofdcr.setNumberFD(TfaCodec.readUInt32(result.getData(), 23));
            return new OperationResult2<OFDConfirmResult>(ofdcr);
        }
        else {
            return new OperationResult2<OFDConfirmResult>(result.getErrorCode());
        }
    }


    private OperationResult2<Integer> readDeviceNumber() throws IOException {
        RawResponse result = channel.exchange(0x32, null);
        // On success the two-argument constructor receives error code 0 together with the uint16
        // decoded from offset 0.
        if (result.getErrorCode() == 0)
            return new OperationResult2<Integer>(0, TfaCodec.readUInt16(result.getData(), 0));
        else
            return new OperationResult2<Integer>(result.getErrorCode());
    }

    public final OperationResult2<FdParams> readShiftReport(long numberFd) throws IOException {
        // Decodes two little-endian uint16 values with ByteUtils, the type at offset 0 and the
        // length at offset 2, rather than with TfaCodec.
        RawResponse result = channel.exchange(0x35, TfaCodec.longToBytes(numberFd, 4));
        if (result.getErrorCode() == 0) {
            FdParams ans = new FdParams();
            ans.setTypeFd(ByteUtils.readUint16LE(result.getData(), 0));
            ans.setLengthFd(ByteUtils.readUint16LE(result.getData(), 2));
            return new OperationResult2<FdParams>(ans);
        } else {
            return new OperationResult2<FdParams>(result.getErrorCode());
        }
    }

    public final int printText(int fontParams, int alignment, String text) throws IOException {
        // The payload starts with two zero bytes followed by the CP866 text. Each character takes
        // one byte, so text.length() matches the encoded length.
        byte[] data = new byte[text.length() + 2];
        data[0] = 0;
        data[1] = 0;
        System.arraycopy(text.getBytes(CHARSET), 0, data, 2, text.length());
        return channel.exchange(0x61, data).getErrorCode();
    }

    public final int getStatusCode() throws IOException {
        return channel.exchange(0x62, null).getErrorCode();
    }



    public final OperationResult2<Date> readClock() throws IOException {
        RawResponse result = channel.exchange(0x73, null);
        if (result.getErrorCode() == 0)
            return new OperationResult2<Date>(TfaCodec.parseDate(Arrays.copyOfRange(result.getData(), 4, 9)));
        else
            return new OperationResult2<Date>(result.getErrorCode());
    }

    public final int setClock(Date date) throws IOException {
        byte[] data = new byte[5];
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Payload order: year as an offset from 2000, month, day, hour, minute. The month gets 1
        // added because Calendar numbers January as 0. Seconds are not sent.
        data[0] = (byte) (calendar.get(Calendar.YEAR) - 2000);
        data[1] = (byte) (calendar.get(Calendar.MONTH) + 1);
        data[2] = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
        data[3] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
        data[4] = (byte) (calendar.get(Calendar.MINUTE));

        return channel.exchange(0x72, data).getErrorCode();
    }

    private OperationResult2<PrintParams> readPrinterParams() throws IOException {
        RawResponse result = channel.exchange(0x79, null);
        if (result.getErrorCode() == 0) {
            PrintParams pp = new PrintParams();
            // Reads the font size from byte 4, a retract flag (true only for 0x01) from byte 9,
            // and text from byte 14 to the end.
            pp.setFontSize(result.getData()[4]);
            pp.setRetract(result.getData()[9] == 0x01);
            pp.setAdditionalText(new String(
                    Arrays.copyOfRange(result.getData(), 14, result.getData().length), CHARSET));
            return new OperationResult2<PrintParams>(pp);
        }
        else {
            return new OperationResult2<PrintParams>(result.getErrorCode());
        }
    }

    private int printLine(int fontSize, boolean retract, String additionalText) throws IOException {
        // Blank text becomes null before encoding, the same way closeCheckPayment handles an empty
        // e-mail.
        byte[] textBytes = (additionalText == null || additionalText.trim().isEmpty()) ? null :
                additionalText.getBytes(CHARSET);

        List<byte[]> data = new ArrayList<byte[]>();
        // Three records use tags 30015 (font size), 30018 (retract flag, as 1 or 0) and 30017
        // (text). They are concatenated and sent with command 0x78.
        data.add(TfaCodec.encodeTlv(30015, new byte[] {(byte) fontSize}));
        data.add(TfaCodec.encodeTlv(30018, new byte[] {(byte) (retract ? 1 : 0)}));
        data.add(TfaCodec.encodeTlv(30017, textBytes));
        return channel.exchange(0x78, TfaCodec.concatBytes(data)).getErrorCode();
    }

    public final SerialPort getPort() {
        // Returns the same port instance that the constructor received and that the channel
        // shares.
        return port;
    }

    /**
     * Печать пустых строк
     * @param cnt  - сколько
     * @return  результат
     * @throws IOException
     */
    public final int printLines(int cnt) throws IOException {
        // Sends one single-space line for each count and returns only the last error code, so
        // earlier failures are overwritten. With cnt of 0 or less nothing is sent and 0 is
        // returned.
        int res = 0;
        for(int i=0;i<cnt;i++) {
            res = printText(0,0," ");
        }
        return res;
    }


}
