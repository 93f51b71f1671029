/*
 * Drives a fiscal cash register over a serial port by turning each public method into one numbered
 * command sent through an IskraConnection. Request methods build a list of byte fields (hex-coded
 * numbers, padded text, money and count fields), call execute, and pass the reply to getResult.
 * getResult reads the status from the first four reply fields, stores the extended error, notifies
 * the listeners and returns the error code. Reply data therefore starts at index 4. The look
 * method probes the port at each candidate serial setting by opening it, asking for device
 * information and closing it again.
 */
package ru.torteza.hardware.device.print.kkm.iskra;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayUtils;

public class IskraApi implements SerialDeviceApi {

    private SerialPort port;
    private IskraConnection conn;
    /**
     * The TRUE key holds only the 9600 setting used by a quick probe, and the FALSE key holds the
     * other rates tried by a full probe; look passes its boolean straight in, so both keys must
     * stay present.
     */
    private Map<Boolean, SerialParams[]> serialParams;
    /**
     * Holds the extended code from the most recent reply only; each getResult call overwrites it,
     * and printStrings resets it to 0 when given a null array.
     */
    private int extendedError;
    /**
     * A HashSet, so adding the same listener twice has no effect and notification order is
     * unspecified.
     */
    private Set<IskraApiListener> listeners;

    /**
     * The password is handed to the connection, which is built once here and shared by every
     * command method.
     */
    public IskraApi(SerialPort port, String password) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.port = port;
        this.conn = new IskraConnection(port, password);
        serialParams = new HashMap<Boolean, SerialParams[]>();
        serialParams.put(Boolean.TRUE, new SerialParams[] { new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None) });
        serialParams.put(Boolean.FALSE, new SerialParams[] { new SerialParams(2400, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None), new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None), new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None) });
        listeners = new HashSet<IskraApiListener>();
    }

    /**
     * A null listener is silently ignored, so getResult never has to check for null entries.
     */
    public void addListener(IskraApiListener l) {
        if (l != null) {
            listeners.add(l);
        }
    }

    public int getExtendedError() {
        return extendedError;
    }

    /**
     * Команда 0x01. Начало сессии.
     * 
     * @return Код ошибки.
     * @throws IOException
     */
    public int beginSession() throws IOException {
        return getResult(conn.execute(0x01, null, true, null));
    }

    /**
     * Команда 0x02. Открытие смены
     * 
     * @return Код ошибки.
     * @throws IOException
     */
    public int openShift() throws IOException {
        List<byte[]> fields = new LinkedList<byte[]>();
        // Sends a fixed text field of at most 255 characters along with the command.
        fields.add(IskraFieldFormatter.getStringField("Открытие смены", 255));
        return getResult(conn.execute(0x02, fields, true, null));
    }

    /**
     * Команда 0x4B (75). Получение информации о платежной операции. 1 байт - номер платежной операции.
     * 
     * @param id
     * @return
     * @throws IOException
     */
    public PaymentInstrument getPaymentInstrument(int id) throws IOException {
        List<byte[]> fields = new LinkedList<byte[]>();
        // The id goes as uppercase hex with at least two digits; for example, 10 becomes "0A".
        fields.add(String.format("%02X", id).getBytes());
        fields = conn.execute(0x4B, fields, false, null);
        int result = getResult(fields);
        if (result == 0) {
            // A successful reply must hold the four status fields plus seven data fields (indices
            // 4 to 10); a shorter reply or a nonzero result both give null.
            if (fields != null && fields.size() >= 4 + 7) {
                PaymentInstrument inst = new PaymentInstrument();
                inst.setId((int) conn.parceHexField(new String(fields.get(4))));
                inst.setName(IskraFieldFormatter.getString(fields.get(5)));
                inst.setTwoLines((int) conn.parceHexField(new String(fields.get(6))));
                inst.setSdacha((int) conn.parceHexField(new String(fields.get(7))));
                inst.setCurrency((int) conn.parceHexField(new String(fields.get(8))));
                inst.setMask((int) conn.parceHexField(new String(fields.get(9))));
                try {
                    // The rate text is scaled to an integer in hundredths, so "1.25" becomes 125;
                    // the cast truncates any remainder, and text that does not parse as a number
                    // falls back to 100.
                    inst.setCourse((int) (Double.parseDouble(IskraFieldFormatter.getString(fields.get(10))) * 100));
                } catch (NumberFormatException ex) {
                    inst.setCourse(100);
                }
                return inst;
            }
        }
        return null;
    }

    /**
     * Команда 0x4A (74). Установка информации о платежной операции.
     * 
     * @param pi
     * @return
     * @throws IOException
     */
    public int setPaymentInstrument(PaymentInstrument pi) throws IOException {
        if (pi == null) {
            throw new IllegalArgumentException("Нуждаюсь в PaymentInstrument");
        }
        List<byte[]> fields = new LinkedList<byte[]>();
        // Fields are written in the same order that getPaymentInstrument reads them, with the name
        // limited to 19 characters and the rate passed through the money formatter.
        fields.add(String.format("%02X", pi.getId()).getBytes());
        fields.add(IskraFieldFormatter.getStringField(pi.getName(), 19));
        fields.add(String.format("%02X", pi.getTwoLines()).getBytes());
        fields.add(String.format("%02X", pi.getSdacha()).getBytes());
        fields.add(String.format("%02X", pi.getCurrency()).getBytes());
        fields.add(String.format("%02X", pi.getMask()).getBytes());
        fields.add(IskraFieldFormatter.getMoneyField(pi.getCourse()));
        // Unlike most commands here, a value of 3000 is passed as the last execute argument
        // instead of null.
        return getResult(conn.execute(0x4A, fields, false, 3000));
    }

    /**
     * Команда 0x61 (97). Получение списка отделов.
     * 
     * @return
     * @throws IOException
     */
    public Map<Integer, String> getSections() throws IOException {
        List<byte[]> fields = conn.execute(0x61, null, false, null);
        int result = getResult(fields);
        if (result != 0) {
            return null;
        }
        Map<Integer, String> sections = null;
        // A valid reply holds four status fields plus id/name pairs, so its size is even; for
        // example, 10 fields give (10-4)/2 = 3 sections at indices 4/5, 6/7 and 8/9, while an odd
        // size returns null despite a zero result.
        if (fields.size() % 2 == 0) {
            sections = new HashMap<Integer, String>();
            for (int i = 0; i < (fields.size() - 4) / 2; i++) {
                int id = (int) conn.parceHexField(new String(fields.get(4 + i * 2)));
                String name = null;
                try {
                    // Names are decoded as code page 866, and if that charset is unavailable the
                    // name becomes "undef"; a repeated id overwrites the earlier entry.
                    name = new String(fields.get(5 + i * 2), "866");
                } catch (UnsupportedEncodingException ex) {
                    name = "undef";
                }
                sections.put(id, name);
            }
        }
        return sections;
    }

    /**
     * Команда 0x60 (96). Установка списка отделов.
     * 
     * @return
     * @throws IOException
     */
    public int setSections(Map<Integer, String> sections) throws IOException {
        // A null or empty map throws before any traffic, so the device is never sent an empty
        // list.
        if (sections == null || sections.isEmpty()) {
            throw new IllegalArgumentException("Нуждаюсь в списке отделов");
        }
        List<byte[]> fields = new LinkedList<byte[]>();
        // Each entry becomes a hex id field followed by its name in code page 866, sent in the
        // map's iteration order; a null name throws NullPointerException here.
        for (Integer key : sections.keySet()) {
            fields.add(String.format("%02X", key).getBytes());
            fields.add(sections.get(key).getBytes("866"));
        }
        return getResult(conn.execute(0x60, fields, false, 3000));
    }

    /**
     * Команда 0x03. Получение ресурсов ККМ.
     * 
     * @return Ресурсы ККМ с кодом ошибки.
     * @throws IOException
     */
    public Resources getResources() throws IOException {
        List<byte[]> fields = conn.execute(0x03, null, true, null);
        int res = getResult(fields);
        // Unlike the other getters, a device error is reported through the returned object instead
        // of an exception, and the counters are read only when the result is 0.
        Resources resources = new Resources();
        resources.setError(res);
        if (res == 0) {
            resources.setRegistrationRest((int) conn.parceHexField(new String(fields.get(4))));
            resources.setzReportRest((int) conn.parceHexField(new String(fields.get(5))));
            resources.setzReportLastNumber((int) conn.parceHexField(new String(fields.get(6))));
        }
        return resources;
    }

    public Documents getDocuments() throws IOException {
        // Uses the same command code as ping; here the two counters at indices 4 and 5 are parsed,
        // and a nonzero result raises IOException.
        List<byte[]> fields = conn.execute(0x35, null, false, null);
        int res = getResult(fields);
        if (res != 0) {
            throw new IOException("Ошибка при выполнении запроса: err=" + res);
        }
        Documents documents = new Documents();
        documents.setDocumentNo((int) conn.parceHexField(new String(fields.get(4))));
        documents.setCheckNo((int) conn.parceHexField(new String(fields.get(5))));
        return documents;
    }

    /**
     * Returns only the status code of command 0x35 and discards the counters, passing 2000 as the
     * last execute argument.
     */
    public int ping() throws IOException {
        return getResult(conn.execute(0x35, null, false, 2000));
    }

    /**
     * Команда 0x96. Получение заводского номера.
     * 
     * @return Заводской номер.
     * @throws IOException
     */
    public String getSerialNumber() throws IOException {
        List<byte[]> fields = conn.execute(0x96, null, false, null);
        int res = getResult(fields);

        if (res != 0) {
            throw new IOException("Ошибка при выполнении запроса: err=" + res);
        }
        // The serial number is decoded with the platform charset and trimmed of padding.
        return new String(fields.get(4)).trim();
    }

    /**
     * Команда 0x97. Получение информации об устройстве.
     * 
     * @return Информация об устройстве.
     * @throws IOException
     */
    public Information getInformation() throws IOException {
        List<byte[]> fields = conn.execute(0x97, null, false, null);
        int res = getResult(fields);

        if (res != 0) {
            throw new IOException("Ошибка при выполнении запроса: err=" + res);
        }
        Information information = new Information();
        // All six text fields are decoded as code page 866 and trimmed, in the fixed reply order
        // from index 4 through 9.
        information.setModel(new String(fields.get(4), "866").trim());
        information.setSoftware(new String(fields.get(5), "866").trim());
        information.setKkmSerial(new String(fields.get(6), "866").trim());
        information.setRegisrationNumber(new String(fields.get(7), "866").trim());
        information.setInn(new String(fields.get(8), "866").trim());
        information.setMemSerial(new String(fields.get(9), "866").trim());
        return information;
    }

    /**
     * Команда 0x10. Открытие (аннулирование) чека.
     * 
     * @param type Тип открываемого документа.
     * @return Код ошибки.
     * @throws IOException
     */
    public int openCheck(byte type) throws IOException {
        List<byte[]> fields = new LinkedList<byte[]>();

        // For a byte, %02X formats the unsigned value, so a type of (byte) 0x80 is sent as "80"
        // rather than as a negative number.
        fields.add(String.format("%02X", type).getBytes());
        // The command expects these six fields in fixed positions: type, a 14-character text
        // field, two empty fields, the literal "01", and a final empty field.
        fields.add(IskraFieldFormatter.getStringField("pay-logic|01", 14));
        fields.add("".getBytes());
        fields.add("".getBytes());
        fields.add(new byte[] { '0', '1' });
        fields.add("".getBytes());

        return getResult(conn.execute(0x10, fields, true, null));
    }

    /**
     * Команда 0x11. Добавление операции.
     * 
     * @param name Наименование операции.
     * @param code Код операции.
     * @param sum Сумма операции.
     * @param count Количество.
     * @param section Номер отдела.
     * @return Код ошибки.
     * @throws IOException
     */
    public int addOperation(String name, int code, int sum, int count, byte section) throws IOException {
        List<byte[]> fields = new LinkedList<byte[]>();
        fields.add(IskraFieldFormatter.getStringField(name, 40));
        // Unlike the other numeric fields, the code is sent in decimal, while the section that
        // follows is sent as two hex digits.
        fields.add(Integer.toString(code).getBytes());
        fields.add(IskraFieldFormatter.getMoneyField(sum));
        fields.add(IskraFieldFormatter.getCountField(count));
        fields.add("   ".getBytes());
        fields.add(String.format("%02X", section).getBytes());
        fields.add("".getBytes());

        // 17 is the decimal form of 0x11, the command named in the comment above.
        return getResult(conn.execute(17, fields, false, null));
    }

    public int calcTotal() throws IOException {
        return getResult(conn.execute(0x12, null, false, null));
    }

    /**
     * Sends the mode as hex, the amount through the money formatter and a text field of at most 40
     * characters.
     */
    public int addCash(byte mode, int sum, String replyText) throws IOException {
        List<byte[]> fields = new LinkedList<byte[]>();
        fields.add(String.format("%02X", mode).getBytes());
        fields.add(IskraFieldFormatter.getMoneyField(sum));
        fields.add(IskraFieldFormatter.getStringField(replyText, 40));
        return getResult(conn.execute(0x13, fields, false, null));
    }

    public int closeCheck() throws IOException {
        // Passes 5000 as the last execute argument, where most commands pass null.
        return getResult(conn.execute(0x14, null, false, 5000));

    }

    public int cancelCheck() throws IOException {
        // Cancellation uses command 0x17, which is separate from openCheck's command 0x10.
        return getResult(conn.execute(0x17, null, true, null));
    }

    public int addString(String str) throws IOException {
        List<byte[]> fields = new LinkedList<byte[]>();
        fields.add(IskraFieldFormatter.getStringField(str, 255));
        return getResult(conn.execute(0x1C, fields, false, null));
    }
    
    public int setPrinterMode() throws IOException {
        return getResult(conn.execute(0x70, null, false, null));
    }
        
    public int openTextDocument() throws IOException {
        return getResult(conn.execute(0x50, null, true, null));
    }
        
    public int printString(String str) throws IOException {
        List<byte[]> fields = new LinkedList<byte[]>();
        fields.add(IskraFieldFormatter.getStringField(str, 40));
        return getResult(conn.execute(0x51, fields, false, null));
    }
        
    /**
     * A null array returns 0 without contacting the device and resets the stored extended error;
     * otherwise each string becomes one 40-character field, and all of them go in a single 0x56
     * command.
     */
    public int printStrings(String[] strs) throws IOException {
        if(strs == null) {
            extendedError = 0;
            return extendedError;
        }
        List<byte[]> fields = new LinkedList<byte[]>();
        for(String str : strs) {
            fields.add(IskraFieldFormatter.getStringField(str, 40));
        }
        return getResult(conn.execute(0x56, fields, false, null));
    }

    public int closeTextDocument() throws IOException {
        return getResult(conn.execute(0x52, null, false, null));
    }

    /**
     * Команда 0x30. Печать отчета без гашения.
     * 
     * @return Код ошибки.
     * @throws IOException
     */
    public int reportX() throws IOException {
        // Reports pass 10000 as the last execute argument, well above the values used by ordinary
        // commands.
        return getResult(conn.execute(0x30, null, true, 10000));
    }

    /**
     * Команда 0x31. Печать отчета с гашением.
     * 
     * @return Код ошибки.
     * @throws IOException
     */
    public int reportZ() throws IOException {
        return getResult(conn.execute(0x31, null, true, 10000));
    }

    /**
     * Команда 0x4D (77). Получение параметров документа.
     * 
     * 
     * @return Параметры документа.
     * @throws IOException
     */
    public short[] getDocumentParams() throws IOException {
        List<byte[]> fields = conn.execute(0x4D, null, true, null);
        int res = getResult(fields);
        if (res != 0) {
            throw new IOException("Ошибка при получении информации: " + res);
        }
        // Each parsed hex value is narrowed to short, so values above 32767 wrap to negative
        // numbers.
        short p1 = (short) conn.parceHexField(new String(fields.get(4)));
        short p2 = (short) conn.parceHexField(new String(fields.get(5)));
        short p3 = (short) conn.parceHexField(new String(fields.get(6)));        
        return new short[] { p1, p2, p3 };
    }
    
    /**
     * Команда 0x4C (76). Установка параметров печати.
     * 
     * 
     * @return Код ошибки.
     * @throws IOException
     */
    public int setDocumentParams(short param1, short param2, short interval) throws IOException {
        List<byte[]> fields = new LinkedList<byte[]>();
        fields.add(IskraFieldFormatter.getHexField(param1));
        fields.add(IskraFieldFormatter.getHexField(param2));
        fields.add(IskraFieldFormatter.getHexField(interval));
        return getResult(conn.execute(0x4C, fields, false, 5000));
    }

    /**
     * Команда 0x31 с параметром "00". Отчет с гашением в память ККТ.
     * 
     * @return Код ошибки.
     * @throws IOException
     */
    public int putReportToMemory() throws IOException {
        List<byte[]> fields = new LinkedList<byte[]>();
        // The single "00" field is the only difference from reportZ, which sends the same command
        // 0x31 with no fields.
        fields.add("00".getBytes());
        return getResult(conn.execute(0x31, fields, true, 10000));
    }
    
    /**
     * Команда 0x7C (124). Распечатка отчетов из памяти ККТ.
     * 
     * @return Код ошибки.
     * @throws IOException
     */
    public int printReportsFromMemory(short reportNumber) throws IOException {
        List<byte[]> fields = new LinkedList<byte[]>();
        fields.add(IskraFieldFormatter.getHexField(reportNumber));
        return getResult(conn.execute(0x7C, fields, false, 10000));
    }
    
    /**
     * Команда 0x6F (111). Управление презентером.
     * 
     * @return Код ошибки.
     * @throws IOException
     */
    public int managementPresenter(short presenterFunction, short printFunction, short commandStatus) throws IOException {
        List<byte[]> fields = new LinkedList<byte[]>();
        // For a short, %02X formats the unsigned 16-bit value, so a negative argument is sent as
        // four hex digits.
        fields.add(String.format("%02X", presenterFunction).getBytes());
        fields.add(String.format("%02X", printFunction).getBytes());
        fields.add(String.format("%02X", commandStatus).getBytes());        
        return getResult(conn.execute(0x6F, fields, false, null));
    }
    
    
    /**
     * Команда 0x88 (136). Печать фискального отчета по диапазону дат. 
     * 
     * @return Код ошибки.
     * @throws IOException
     */
    public int fiscalReportByDateRange(Date d1, Date d2, int reportType) throws IOException {
        // Returns -1 without contacting the device; device codes come from two hex digits (0 to
        // 255), so -1 cannot be confused with them.
        if(d1 == null || d2 == null) {
            return -1;
        }
        // Each date becomes six digits: day, month and two-digit year.
        SimpleDateFormat f = new SimpleDateFormat("ddMMyy"); 
        List<byte[]> fields = new LinkedList<byte[]>();
        fields.add(String.format("%02X", reportType).getBytes());
        fields.add(f.format(d1).getBytes());
        fields.add(f.format(d2).getBytes());
        fields.add("00".getBytes());
        return getResult(conn.execute(0x88, fields, true, null));
    }    
    
    @Override
    public SerialParams[] getAvailableParameters() {
        // Lists the quick-probe setting first, then the full-probe settings; the cast relies on
        // the merged result being a SerialParams array.
        return (SerialParams[]) ArrayUtils.arrayMerge(new SerialParams[][] { serialParams.get(true), serialParams.get(false) });
    }

    @Override
    public DeviceType look(boolean quick) throws NoSuchDeviceException {
        // The attempt count is set on the shared connection and is not restored afterwards, so it
        // also applies to commands sent after the probe.
        conn.setAttempts(2);
        SerialParams[] paramss = serialParams.get(quick);
        // For each setting the port is reconfigured, opened and asked for information, and the
        // finally block closes it whether or not the request succeeds; the first setting that
        // answers returns null, while an IOException moves on to the next setting.
        for (SerialParams params : paramss) {
            try {
                port.putParams(params);
                open();
                getInformation();
            } catch (IOException e) {
                continue;
            } finally {
                close();
            }
            return null;
        }
        // Reached only after every setting in the chosen list has failed with an IOException.
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.IskraKkm;
    }

    @Override
    public void open() throws IOException {
        port.open();
    }

    @Override
    public void close() {
        port.close();
    }

    /**
     * Throws IllegalArgumentException, not IOException, for a null reply or one with fewer than
     * four fields; field 2 must hold at least four characters.
     */
    private int getResult(List<byte[]> fields) {
        if (fields == null) {
            throw new IllegalArgumentException("Нуждаюсь в списке полей ответа");
        }
        if (fields.size() < 4) {
            throw new IllegalArgumentException("Минимально должно быть 4 поля");
        }
        // Characters 2 and 3 of field 2 give the extended error and characters 0 and 1 give the
        // result; for example, "0312" yields result 3 and extended error 0x12 = 18. It is stored
        // before listeners run, so a listener can read it through getExtendedError.
        extendedError = Integer.parseInt(new String(fields.get(2), 2, 2), 16);
        for (IskraApiListener l : listeners) {
            // Each listener receives fields 0 and 1 parsed as hex numbers and field 3 converted
            // from hex text to bytes.
            l.onStatus((int) conn.parceHexField(new String(fields.get(0))),
                    (int) conn.parceHexField(new String(fields.get(1))),
                    conn.getBytesFromHexField(new String(fields.get(3))));
        }
        return Integer.parseInt(new String(fields.get(2), 0, 2), 16);
    }

    /**
     * Commands sent directly through the returned port or connection bypass getResult, so neither
     * the extended error nor the listeners are updated.
     */
    public SerialPort getPort() {
        return port;
    }

    public IskraConnection getConnection() {
        return conn;
    }
}
