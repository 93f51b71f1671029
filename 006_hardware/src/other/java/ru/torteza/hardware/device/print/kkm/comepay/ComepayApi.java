/*
 * Drives a Comepay device over one serial port by building command frames and passing them to
 * ComepayConnection.sendCommand. Each reply starts with a status byte. Simple commands return it
 * through getError as 0..255, while getState, getDate and getType wrap it in Result and fill data
 * only when it is 0. The port must be opened with open before commands and released with close;
 * look does both itself when probing. readZReportInfo chains many queries, including the private
 * readers readSessionData and readEklzData, into one ZReportInfo.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.kkm.KKMUtil;
import ru.torteza.hardware.device.print.kkm.comepay.report.Session;
import ru.torteza.hardware.utils.BCDUtils;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.hardware.utils.StringUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.srv.connector.ZReportInfo;

/**
 * Класс работы с аппаратом Комепэй
 *
 */
public class ComepayApi implements SerialDeviceApi {

    /**
     * Both passwords are 0. getState and getType pass null here instead.
     */
    private static final int OPERATOR_PASSWORD = 0;
    private static final int ADMIN_PASSWORD = 0;
    private final SerialPort port;
    private final SerialParams[] params;
    private final ComepayConnection conn;
    private final Logger log;

    public ComepayApi(SerialPort port) {
        this.port = port;
        conn = new ComepayConnection(port);
        // Only one line setting is offered, so look tries 9600 baud, 8 data bits, 1 stop bit and
        // no parity once.
        params = new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
        log = Logger.getLogger("print");
    }

    public SerialPort getPort() {
        return port;
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return params;
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // Only a preferred probe talks to the device: each parameter set is applied, the port is
        // opened and the state is queried with three attempts. Any reply, whatever its status
        // byte, counts as found and returns null. An IOException moves on to the next set, and
        // finally always closes the port. Without preference, or when every set fails,
        // NoSuchDeviceException is thrown.
        if (preferred) {
            conn.setAttemptCount(3);
            for (SerialParams sp: params) {
                try {
                    port.putParams(sp);
                    open();
                    getState();
                    return null;
                }catch (IOException ex) {
                    ex.printStackTrace();
                }finally {
                    close();
                }
            }
        }
        throw new NoSuchDeviceException("Устройство на порте "+port.getName()+" не является " + getDeviceType());
    }

    public Result<ComepayState> getState()throws IOException {
        // Status is byte 0. On success, bytes 1..5 hold flags and bytes 6..9 hold two
        // little-endian 16-bit counters.
        byte[] res = conn.sendCommand(10, null, null, 5000);
        Result<ComepayState> state = new Result<ComepayState>(getError(res));
        if (res[0] != 0) return state;
        ComepayState cs = new ComepayState();
        cs.setLockFlags(res[1]);
        cs.setLockedByPassword(res[2] > 0);
        cs.setEklzNearEnd(res[3] > 0 );
        cs.setSessionTimedOut(res[4] > 0);
        cs.setMemoryOver(res[5] > 0);
        // Low byte comes first: bytes 0x2C and 0x01 give 0x012C = 300. Masking with 0xFF stops
        // sign extension of bytes above 127.
        cs.setUsedSession((res[6] & 0xFF) + ((res[7] & 0xFF) << 8));
        cs.setSessionDuration((res[8] & 0xFF) + ((res[9] & 0xFF) << 8));

        state.setData(cs);

        return state;
    }

    public int test()throws IOException {
        return getError(conn.sendCommand(25, OPERATOR_PASSWORD, null, null));
    }

    public int printString(String string) throws IOException {
        // Text is fitted to 40 characters by getStringByLen and sent in cp1251 after a one-byte
        // flag.
        byte[] txt = StringUtils.getStringByLen(string, 40).getBytes("cp1251");
        byte[] data = new byte[1 + txt.length];
        data[0] = 1; // печатать или нет на чековой ленте
        System.arraycopy(txt, 0, data, 1, txt.length);

        return getError(conn.sendCommand(23, OPERATOR_PASSWORD, data, null));
    }

    public int cut(int type) throws IOException {
        // type is meant to be ComepayConst.CUT_FULL or CUT_PARTIAL and is sent as a single byte
        // with no range check.
        return getError(conn.sendCommand(37, OPERATOR_PASSWORD, new byte[]{(byte) type}, null));
    }

    public Result<Date> getDate() throws IOException {
        byte[] responce = conn.sendCommand(32, OPERATOR_PASSWORD, null, null);

        Result<Date> result = new Result<Date>(getError(responce));
        // On a non-zero status only the code is returned and data stays unset.
        if (responce[0] != 0) return result;
        // Fields not set below, such as milliseconds, keep the current clock's values. Byte 4 of
        // the reply is not read.
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.SECOND, (responce[1] & 0xFF));
        cal.set(Calendar.MINUTE, (responce[2] & 0xFF));
        cal.set(Calendar.HOUR_OF_DAY, (responce[3] & 0xFF));
        cal.set(Calendar.DAY_OF_MONTH, (responce[5] & 0xFF));
        // Device months are 1-based and Calendar months 0-based, so byte 3 becomes Calendar index
        // 2.
        cal.set(Calendar.MONTH, (responce[6] & 0xFF) - 1);
        // аппарат хранит год двумя цифрами
        cal.set(Calendar.YEAR, 2000 + (responce[7] & 0xFF));

        result.setData(cal.getTime());
        return result;
    }

    public int reportX() throws IOException {
        return getError(conn.sendCommand(64, OPERATOR_PASSWORD, null,  7500));
    }

    public int reportZ() throws IOException {
        return getError(conn.sendCommand(65, ADMIN_PASSWORD, null, 7500));
    }

    public int putReportZToMem() throws IOException {
        // Same command as reportZ but with a fixed four-byte argument. printReportZFromMem sends
        // the same bytes under command 0xC2.
        return getError(conn.sendCommand(65, ADMIN_PASSWORD, new byte[] {(byte) 0xEF, (byte) 0xBE, (byte) 0xAD, (byte) 0xDE}, 7500));
    }

    public int printReportZFromMem() throws IOException {
        return getError(conn.sendCommand(0xC2, ADMIN_PASSWORD, new byte[] {(byte) 0xEF, (byte) 0xBE, (byte) 0xAD, (byte) 0xDE}, 7500));
    }

    public int seTime(Calendar calendar) throws IOException {
        if (calendar == null) throw new IllegalArgumentException("Дата указана неверно");
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // Hour, minute and second go out as raw bytes under the admin password, e.g. 14:05:09
        // becomes 14, 5, 9.
        return getError(conn.sendCommand(33, ADMIN_PASSWORD, new byte[]{(byte) hour, (byte) minute, (byte) second}, null));
    }

    public int setDate(Calendar calendar) throws IOException {
        if (calendar == null) throw new IllegalArgumentException("Дата указана неверно");
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        // Only the last two digits of the year are sent. Day 7 of Calendar month index 2 in a year
        // ending in 31 becomes bytes 7, 3, 31.
        int year = calendar.get(Calendar.YEAR) % 100;
        return getError(conn.sendCommand(34, ADMIN_PASSWORD, new byte[]{(byte) day, (byte) month, (byte) year}, null));
    }

    public int confirmDate(Calendar calendar) throws IOException {
        if (calendar == null) throw new IllegalArgumentException("Дата указана неверно");
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR) % 100;
        // Same three-byte layout as setDate, but sent as command 35.
        return getError(conn.sendCommand(35, ADMIN_PASSWORD, new byte[]{(byte) day, (byte) month, (byte) year}, null));
    }

    public int addOperation(int type, String name, int price, int count, int section) throws IOException {
        if (type < ComepayConst.OPERATION_SALE || type > ComepayConst.OPERATION_PURCHASE_RETURN ) 
            throw new IllegalArgumentException("Неверный тип операции");

        // Sections 0..16 are accepted and sent as one byte.
        if (section < 0 || section > 16) 
            throw new IllegalArgumentException("Неверный номер отдела");

        // A null or empty name becomes the placeholder "н/у" before being fitted to 40 characters.
        if (name == null || name.isEmpty()) name="н/у";
        name = StringUtils.getStringByLen(name, 40);
        byte[] bname = null;
        // If encoding fails, bname stays null and the frame carries only the 15 fixed bytes.
        try {
            bname = name.getBytes("cp1251");
        }catch (Exception ex) {}

        byte data[] = new byte[15 + (bname == null ? 0: bname.length)];

        // Quantity goes out as a 5-byte little-endian field whose fifth byte is always 0. For
        // example, count 1000 = 0x3E8 becomes E8 03 00 00 00.
        data[0] =  (byte) (count & 0xFF);
        data[1] =  (byte) ((count >> 8) & 0xFF);
        data[2] =  (byte) ((count >> 16) & 0xFF);
        data[3] =  (byte) ((count >> 24) & 0xFF);
        data[4] = 0;

        // Price uses the same 5-byte layout, so 12345 = 0x3039 becomes 39 30 00 00 00.
        data[5] = (byte) (price & 0xFF);
        data[6] = (byte) ((price >> 8) & 0xFF);
        data[7] = (byte) ((price >> 16) & 0xFF);
        data[8] = (byte) ((price >> 24) & 0xFF);
        data[9] = 0;

        data[10] = (byte) section;

        data[11] = 0; // игнорируем
        data[12] = 0;
        data[13] = 0;
        data[14] = 0;

        if (bname != null) {
            System.arraycopy(bname, 0, data, 15, bname.length);
        }
        return getError(conn.sendCommand(type, OPERATOR_PASSWORD, data, null));
    }

    public int closeCheck(int cash, int cashbackcard, int commission) throws IOException {
        // The 70-byte frame holds cash at 0..4, card at 5..9, zeros at 10..24, commission at
        // 26..29 and a 40-byte text field at 30..69. Byte 25 keeps its default 0.
        byte data[] = new byte[70];

        // Amounts use the same low-byte-first 5-byte layout as addOperation.
        data[0] =  (byte) (cash & 0xFF);
        data[1] =  (byte) ((cash >> 8) & 0xFF);
        data[2] =  (byte) ((cash >> 16) & 0xFF);
        data[3] =  (byte) ((cash >> 24) & 0xFF);
        data[4] = 0;

        data[5] = (byte) (cashbackcard & 0xFF);
        data[6] = (byte) ((cashbackcard >> 8) & 0xFF);
        data[7] = (byte) ((cashbackcard >> 16) & 0xFF);
        data[8] = (byte) ((cashbackcard >> 24) & 0xFF);
        data[9] = 0;

        // игнорируем
        data[10] = 0;
        data[11] = 0;
        data[12] = 0;
        data[13] = 0;
        data[14] = 0;

        data[15] = 0;
        data[16] = 0;
        data[17] = 0;
        data[18] = 0;
        data[19] = 0;

        data[20] = 0;
        data[21] = 0;
        data[22] = 0;
        data[23] = 0;
        data[24] = 0;

        data[26] = (byte) (commission & 0xFF);
        data[27] = (byte) ((commission >> 8) & 0xFF);
        data[28] = (byte) ((commission >> 16) & 0xFF);
        data[29] = (byte) ((commission >> 24) & 0xFF);

        // The text field is an empty string padded to 40. arraycopy throws
        // IndexOutOfBoundsException if the encoded result is shorter than 40 bytes.
        byte[] nameBytes = StringUtils.getStringByLen("", 40).getBytes("cp1251");

        System.arraycopy(nameBytes, 0, data, 30, 40);

        return getError(conn.sendCommand(133, OPERATOR_PASSWORD, data, 5000));
    }

    public int cancelCheck() throws IOException {
        return getError(conn.sendCommand(136, OPERATOR_PASSWORD, null, null));
    }

    public int openCheck(int type) throws IOException {
        // Valid types are ComepayConst.DOCUMENT_SALE through DOCUMENT_SALE_BY_VALIDATOR, that is
        // 0..4.
        if (type < 0 || type > 4) throw new IllegalArgumentException("Тип открываемого документа неверен");
        return getError(conn.sendCommand(141, OPERATOR_PASSWORD, new byte[]{(byte) type}, 2000));
    }

    public int printAttribute(int id, String string) throws IOException {
        // Any id from 1 to 255 passes and is sent as one byte before the 40-character cp1251 text.
        if (id < 1 || id > 255) throw new IllegalArgumentException("Номер атрибута неверен. Допустимый диапазон 1..20");
        byte[] txt = StringUtils.getStringByLen(string, 40).getBytes("cp1251");
        byte[] data = new byte[1 + txt.length];
        data[0] = (byte) id;
        System.arraycopy(txt, 0, data, 1, txt.length);
        log.debug("printAttribute data: "+ ByteUtils.toString(data));
        return getError(conn.sendCommand(193, OPERATOR_PASSWORD, data, null));

    }

    public Result<ComepayType> getType() throws IOException {
        // Sent with no password. The reply holds a 20-byte cp1251 name at 1..20 and version bytes
        // at 21..24.
        byte[] responce = conn.sendCommand(252, null, null, null);
        Result<ComepayType> result = new Result<ComepayType>(getError(responce));
        if (responce[0] != 0) return result;

        ComepayType ct = new ComepayType();
        // Version bytes print as signed decimals joined by a dot, so bytes 2 and 5 give "2.5".
        ct.setSoftwareVersion(""+responce[21]+"."+responce[22]);
        ct.setHardwareVersion(""+responce[23]+"."+responce[24]);
        try {
            ct.setDeviceName((new String(responce, 1, 20, "cp1251")).trim());
        }catch (UnsupportedEncodingException ex) {
            ct.setDeviceName("undefined");
        }

        result.setData(ct);
        return result;
    }

    public int reportByDateRange(Date start, Date end, int reportType)throws IOException {
        // Returns -1 without contacting the device when either bound is null. getError never
        // produces that value, since it yields 0..255.
        if (start == null  || end == null) return -1;
        Calendar c = new GregorianCalendar();
        c.setTime(start);
        int day1 = c.get(Calendar.DAY_OF_MONTH);
        int month1 = c.get(Calendar.MONTH)+1;
        int year1 = c.get(Calendar.YEAR) % 100;

        c.setTime(end);
        int day2 = c.get(Calendar.DAY_OF_MONTH);
        int month2 = c.get(Calendar.MONTH)+1;
        int year2 = c.get(Calendar.YEAR) % 100;

        // The frame is the report type, then start and end as day, month and two-digit year bytes
        // each.
        byte[] dt = new byte[]{(byte) reportType, (byte) day1, (byte) month1, (byte) year1, (byte) day2, (byte) month2, (byte) year2};
        return getError(conn.sendCommand(102, OPERATOR_PASSWORD, dt, null));
    }

    /**
     * Fetches session n as seven pages, 0..6, sending n low byte first followed by the page index.
     * Each page's status byte is dropped, and the last page also loses its trailing 18 bytes. A
     * non-zero status on any page aborts with IOException.
     */
    private byte[] readSessionData(int n) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for(int i=0;i<7;i++) {
            byte[] res = conn.sendCommand(200, OPERATOR_PASSWORD,
                    new byte[]{(byte) (n & 0xFF), (byte) ((n >> 8) & 0xFF), (byte) i}, null);
            log.info(ByteUtils.toString(res));

            if ( res[0] != 0) throw new IOException("Result not 0");

            if (i != 6)
                baos.write(res, 1, res.length - 1);
            else
                baos.write(res, 1, res.length - 19);
        }
        return baos.toByteArray();
    }

    /**
     * Starts with command 196, sub-code 0xA3 and n high byte first, the reverse of
     * readSessionData. It then fetches with 197 while the status is 0 and byte 2 is 0 or 0x80.
     * Each record drops its 3 header bytes and is decoded as cp866 text.
     */
    private List<String> readEklzData(int n) throws IOException {
        List<String> list = new LinkedList<String>();
        byte[] res = conn.sendCommand(196, OPERATOR_PASSWORD,
                new byte[]{ (byte) 0xA3, (byte) ((n>>8) & 0xFF), (byte) (n & 0xFF)}, null);

        log.info(ByteUtils.toString(res));
        while (res[0] == 0 && (res[2] == 0 || (res[2] & 0xFF) == 0x80)) {
            byte[] t = new byte[res.length - 3];
            System.arraycopy(res, 3, t, 0, res.length - 3);
            list.add(new String(t, "cp866").trim());
            res = conn.sendCommand(197, OPERATOR_PASSWORD, new byte[0], null);
            log.info(ByteUtils.toString(res));
        }
        return list;
    }

    /**
     * Builds the Z-report summary by a fixed sequence of queries. The first non-zero status
     * throws; that or any other Throwable is logged and makes the result null, so callers get
     * every field or nothing.
     */
    public ZReportInfo readZReportInfo() {
        try {
            ZReportInfo info = new ZReportInfo();
            info.setKkmId("comepay");
            info.setAttributes(new HashMap<String, String>());

            byte[] res = null;
            log.info("Start read ZReport data");
            res = conn.sendCommand(0xAD, 0, new byte[] {0}, null);
            log.info(ByteUtils.toString(res));
            // Each step checks status byte 0 and keeps the rest of the reply, dropping the status,
            // as that step's payload.
            if (res[0] != 0) throw new Exception("EKLZ №: "+ComepayUtil.getMessage(res[0]));

            byte[] eklzPart = new byte[res.length-1];
            System.arraycopy(res, 1, eklzPart,0, res.length - 1);
            // Reply bytes are unpacked from BCD to digits and characters 28..37 are kept.
            // substring throws if fewer digits come back.
            info.getAttributes().put("eklz",
                    KKMUtil.escape(BCDUtils.bcdToAscii(eklzPart).substring(28, 38)));


            res = conn.sendCommand(0xAD, 0, new byte[] {0}, null);
            log.info(ByteUtils.toString(res));
            if (res[0] != 0) throw new Exception("KPK №: "+ComepayUtil.getMessage(res[0]));

            byte[] kpkPart = new byte[res.length-1];
            System.arraycopy(res, 1, kpkPart,0, res.length - 1);
            info.getAttributes().put("kpk", KKMUtil.escape(BCDUtils.bcdToAscii(kpkPart).substring(20, 28)));


            res = conn.sendCommand(0xFC, 0, new byte[] {0}, null);
            log.info(ByteUtils.toString(res));
            if (res[0] != 0) throw new Exception("Device Name: "+ComepayUtil.getMessage(res[0]));
            byte[] devPart = new byte[res.length-1];
            System.arraycopy(res, 1, devPart,0, res.length - 1);
            info.getAttributes().put("dev-name",
                    KKMUtil.escape(new String(devPart, "cp1251").substring(0, 20).trim()));

            // The serial is a 4-byte number at offset 24 of the device-name reply, read by
            // ComepayUtil.parseLong.
            info.setKkmSerial(KKMUtil.escape(Long.toString(ComepayUtil.parseLong(devPart, 24, 4))));

            res = conn.sendCommand(0xC9, 0, new byte[] {0}, null);
            log.info(ByteUtils.toString(res));
            if (res[0] != 0) throw new Exception("DOC №: "+ComepayUtil.getMessage(res[0]));
            byte[] docPart = new byte[res.length-1];
            System.arraycopy(res, 1, docPart,0, res.length - 1);
            // This document number is provisional and is replaced further down by the 0xAE value.
            info.setDoc(ComepayUtil.parseLong(docPart, 0, 4));

            res = conn.sendCommand(0xC9, 0, new byte[] {1}, null);
            log.info(ByteUtils.toString(res));
            if (res[0] != 0) throw new Exception("Необ. Итог: "+ComepayUtil.getMessage(res[0]));
            byte[] eklzSumPart = new byte[res.length-1];
            System.arraycopy(res, 1, eklzSumPart,0, res.length - 1);
            // The total is an 8-byte number at offset 0 of the reply.
            info.getAttributes().put("eklz-sum", KKMUtil.escape(Long.toString(ComepayUtil.parseLong(eklzSumPart, 0, 8))));


            res = conn.sendCommand(0xC9, 0, new byte[] {4}, null);
            log.info(ByteUtils.toString(res));
            if (res[0] != 0) throw new Exception("PTK: "+ComepayUtil.getMessage(res[0]));
            byte[] ptkPart = new byte[res.length-1];
            System.arraycopy(res, 1, ptkPart,0, res.length - 1);
            info.getAttributes().put("dev-ptk", KKMUtil.escape(""+new String(ptkPart, "cp1251").trim()));



            res = conn.sendCommand(0xC9, 0, new byte[] {5}, null);
            log.info(ByteUtils.toString(res));
            if (res[0] != 0) throw new Exception("RNM: "+ComepayUtil.getMessage(res[0]));
            byte[] rnmPart = new byte[res.length-1];
            System.arraycopy(res, 1, rnmPart,0, res.length - 1);
            info.getAttributes().put("rnm", KKMUtil.escape(new String(rnmPart, "cp1251").trim()));

            res = conn.sendCommand(0x1F, 0, new byte[] {4, 1, 0, 1, 0}, null);
            log.info(ByteUtils.toString(res));
            if (res[0] != 0) throw new Exception("Owner: "+ComepayUtil.getMessage(res[0]));
            byte[] ownerPart = new byte[res.length-1];
            System.arraycopy(res, 1, ownerPart,0, res.length - 1);
            info.getAttributes().put("owner", KKMUtil.escape(new String(ownerPart, "cp1251").trim()));

            res = conn.sendCommand(0x52, 0, new byte[] {0}, null);
            log.info(ByteUtils.toString(res));
            if (res[0] != 0) throw new Exception("Kass rest: "+ComepayUtil.getMessage(res[0]));
            byte[] restPart = new byte[res.length-1];
            System.arraycopy(res, 1, restPart,0, res.length - 1);
            info.getAttributes().put("rest", KKMUtil.escape(Long.toString(ComepayUtil.parseLong(restPart, 0,  8))));


            res = conn.sendCommand(0xAE, 0, new byte[] {0}, null);
            log.info(ByteUtils.toString(res));
            if (res[0] != 0) throw new Exception("Doc №: "+ComepayUtil.getMessage(res[0]));
            byte[] docNumPart = new byte[res.length-1];
            System.arraycopy(res, 1, docNumPart,0, res.length - 1);
            // The BCD number minus one, e.g. 125 gives 124. The session below is then read for 123
            // and the EKLZ records for 124.
            info.setDoc(ComepayUtil.parseBCDShort(docNumPart, 0) - 1L);


            Session s = Session.parse(readSessionData((int)info.getDoc() - 1));
            info.getAttributes().put("doc-sum", KKMUtil.escape(Long.toString(s.getDocSum().getTax()[1])));
            info.getAttributes().put("annul-count", KKMUtil.escape(Integer.toString(s.getAnnulCount())));
            // All five money fields take the same sum, the first money register of the parsed
            // session.
            info.setCashSum(s.getReg().getMoney()[0].getSum());
            info.setRegSum(s.getReg().getMoney()[0].getSum());
            info.setInkass(s.getReg().getMoney()[0].getSum());
            info.setTotal(s.getReg().getMoney()[0].getSum());
            info.setRevenue(s.getReg().getMoney()[0].getSum());
            info.setDate(s.getClosed());
            info.setSaleCount(s.getReg().getOper()[0]);


            // EKLZ lines are stored as eklz0, eklz1 and so on in reply order. An empty list adds
            // no keys.
            int idx = 0;
            List<String> eklzData = readEklzData((int)info.getDoc());
            for(String es: eklzData) {
                info.getAttributes().put("eklz"+idx, KKMUtil.escape(es));
                idx++;
            }

            return info;
        }catch (Throwable e) {
            log.error(e,e);
            return null;
        }
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.ComepayKkm;
    }

    @Override
    public void open() throws IOException {
        port.open();
        port.setFlow(Flow.None);
    }

    @Override
    public void close() {
        port.close();
    }

    /**
     * Status is byte 0 read unsigned, 0..255, and callers treat 0 as success. An empty reply would
     * throw ArrayIndexOutOfBoundsException.
     */
    private int getError(byte[] responce) {
        return (responce[0] & 0xFF);
    }
}
