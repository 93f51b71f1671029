/*
 * Sends commands to a serial-connected cash register and returns the device's answer codes. Most
 * methods put the command's parameters in a list, pass it with a command code to
 * HelpMicroConnection.exec, and return the result of getAnswerWithSync. registerKassir,
 * openSession, closeSession and clearBuffers instead write raw bytes straight to the port and read
 * no answer. The instance registers itself as a listener on the connection. Its onStatus and
 * onInfo callbacks update the status, mask and record fields, which getStatus, getLastCheckInfo
 * and getPrinterStatus then read.
 */
package ru.torteza.hardware.device.print.kkm.helpmicro;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.hardware.utils.StringUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayUtils;

public class HelpMicroApi implements SerialDeviceApi,HelpMicroConnectionListener
{
    /**
     * Language code that can be given as the lang argument of resetKkm.
     */
    public final static byte LANG_UA = 0;

    private SerialPort port;
    /**
     * The true key holds a single 38400-baud setting and the false key holds four other rates.
     * getAvailableParameters lists the true entries before the false ones.
     */
    private Map<Boolean, SerialParams[]> serialParams;
    private HelpMicroConnection connection;
    /**
     * Last status passed to onStatus; getStatus returns it after waiting for an answer.
     */
    private int status;
    private byte[] mask;
    /**
     * Payload from the latest onInfo call, kept by reference. getLastCheckInfo and
     * getPrinterStatus check its length before decoding it.
     */
    private byte[] record;
    private Logger log;

    public HelpMicroApi(SerialPort port)
    {
        if (port == null)
            throw new IllegalArgumentException("Нуждась в SerialPort");
        this.port = port;
        this.port.setTimeout(2000);
        serialParams = new HashMap<Boolean, SerialParams[]>();

        serialParams.put(true, new SerialParams[]{
                new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None)
        });

        serialParams.put(false, new SerialParams[]{
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)
        });

        log = Logger.getLogger("print");
        // With additivity off, messages on the "print" logger go only to its own appenders and not
        // to those of parent loggers.
        log.setAdditivity(false);
        connection = new HelpMicroConnection(port);
        // Registering here routes the connection's parsed replies into the on* callbacks below.
        connection.addListener(this);
    }

    public int resetKkm(short maxPLU, short maxFil, short checkNumber, byte lang) throws IOException
    {
        log.info("Сброс ККМ, max-plu="+maxPLU+",max-fil="+maxFil+",check-number="
                +checkNumber+",lang="+lang);

        Calendar cal = Calendar.getInstance();

        // time and date packed one field per byte, lowest byte first
        int time = 0; time |= cal.get(Calendar.SECOND); time |= (cal.get(Calendar.MINUTE)<<8); time |= (cal.get(Calendar.HOUR_OF_DAY)<<16);
        // Operator precedence makes "MONTH)+1<<8" shift the sum, so the zero-based Calendar month
        // becomes one-based before shifting. The year is reduced to its last two digits. For the
        // time, 14:05:30 packs to 30 | 5<<8 | 14<<16 = 0x000E051E.
        int date = 0; date |= cal.get(Calendar.DAY_OF_MONTH); date |= (cal.get(Calendar.MONTH)+1<<8); date |= (cal.get(Calendar.YEAR)-2000<<16);

        List<Object> params = new LinkedList<Object>();
        params.add(maxPLU);
        params.add(maxFil);
        params.add(checkNumber);
        params.add(time);
        params.add(date);
        params.add(lang);

        // Parameters reach exec in list order, and each keeps its Java type: three shorts, two
        // ints and a byte.
        connection.exec(0x5c,params);
        // A null wait is passed here. closeCheck and the report methods pass explicit values
        // instead.
        return connection.getAnswerWithSync(null);
    }

    public void registerKassir(short kassir, int password) throws IOException
    {
        log.info("Регистрирую кассира="+kassir);
        // Eight-byte frame: a 0x01 lead, the cashier number little-endian in bytes 1-2, the
        // password little-endian in bytes 3-6, and a 0x09 tail. For example, cashier 258 gives
        // bytes 0x02, 0x01.
        byte[] command = new byte[8];
        command[0] = 0x01;
        command[1] = (byte) (kassir & 0xff);
        command[2] = (byte) (kassir >> 8 & 0xff);
        command[3] = (byte) (password & 0xff);
        command[4] = (byte) (password >> 8 & 0xff);
        command[5] = (byte) (password >> 16 & 0xff);
        command[6] = (byte) (password >> 24 & 0xff);
        command[7] = 0x09;

        log.debug(">> "+ByteUtils.toString(command));
        // The frame is wrapped by HelpMicroConnection.pack and written directly. No answer is
        // read, so the method cannot report a failure code.
        command = HelpMicroConnection.pack(command);
        port.write(command);
    }

    public void openSession() throws IOException
    {
        log.info("Открытие сессии");
        // Both directions are flushed first, so leftover bytes in the buffers cannot be mixed with
        // the session start.
        port.flush(Flush.RxTx);
        port.write((byte)0x1B,(byte)0x41);
    }

    public void closeSession() throws IOException
    {
        log.info("Закрытие сессии");
        port.write((byte)0x1B,(byte)0x43);
    }

    public void clearBuffers() throws IOException
    {
        log.info("Сброс буфферов");
        // Two separate writes, sent in this order: a single 0x11 byte, then the two-byte escape
        // sequence.
        port.write(new byte[]{0x11});
        port.write((byte)0x1B,(byte)0x42);
    }

    public int ring(short len, short tone) throws IOException
    {
        log.info("Звуковой сигнал len="+len+", tone="+tone);
        List<Object> params = new LinkedList<Object>();
        params.add(len);
        params.add(tone);

        connection.exec(0x1f,params);
        return connection.getAnswerWithSync(null);
    }

    public int openShift() throws IOException
    {
        log.info("Открытие смены");
        // The device's answer is read and returned.
        connection.exec(0x25,null);
        return connection.getAnswerWithSync(null);
    }

    public int openCheck() throws IOException
    {
        log.info("Открытие чека");
        connection.exec(0x20,null);
        return connection.getAnswerWithSync(null);
    }

    public int closeCheck() throws IOException
    {
        log.info("Закрытие чека");
        connection.exec(0x21,null);
        // This call passes an explicit wait of 10000, where openCheck and cancelCheck pass null.
        return connection.getAnswerWithSync(10000);
    }

    public int cancelCheck() throws IOException
    {
        log.info("Отмена чека");
        connection.exec(0x23,null);
        return connection.getAnswerWithSync(null);
    }

    public int addCommentToCheck(String comment) throws IOException
    {
        log.info("Добавление комментария в фискальный чек: "+comment);
        // The comment is fitted to 40 characters before sending. printText uses the same width,
        // and item names use 46.
        comment = StringUtils.getStringByLen(comment,40);
        List<Object> params = new LinkedList<Object>();
        params.add(comment);

        connection.exec(0x26,params);
        return connection.getAnswerWithSync(null);
    }

    public int addFullSaleToCheck(int id, int price, int count, byte path, byte group,
                                  byte tax, String name) throws IOException
    {
        log.info("Продажа товара: name="+name+",price="+price+",count="+count);
        List<Object> params = new LinkedList<Object>();
        // The id is widened to long, so exec receives a Long rather than an Integer for this
        // field. payCheck does the same with sum.
        params.add((long)id);
        params.add(price);
        params.add(count);
        params.add(path);
        params.add(group);
        params.add(tax);
        params.add(StringUtils.getStringByLen(name,46));

        connection.exec(0x4f,params);
        return connection.getAnswerWithSync(null);
    }

    public int payCheck(byte type, int sum, int client) throws IOException
    {
        log.info("Внесение денег: type="+type+",sum="+sum);
        List<Object> params = new LinkedList<Object>();
        params.add(type);
        params.add((long)sum);
        params.add(client);

        connection.exec(0x2a,params);
        return connection.getAnswerWithSync(null);
    }

    public int openText() throws IOException
    {
        log.info("Открытие текстового документа");
        connection.exec(0x51,null);
        return connection.getAnswerWithSync(null);
    }

    public int closeText() throws IOException
    {
        log.info("Закрытие текстового документа");
        connection.exec(0x52,null);
        return connection.getAnswerWithSync(null);
    }

    public int printText(String text) throws IOException
    {
        log.info("Печать текстового комментария: "+text);
        List<Object> params = new LinkedList<Object>();
        params.add(StringUtils.getStringByLen(text,40));

        connection.exec(0x53,params);
        return connection.getAnswerWithSync(null);
    }

    public int doReportX() throws IOException
    {
        log.info("X-отчет");
        List<Object> params = new LinkedList<Object>();
        // X and Z reports use the same command 0x54 and differ only in this mode byte (10 here, 0
        // for Z) and in the wait.
        params.add((byte)10);

        connection.exec(0x54,params);
        return connection.getAnswerWithSync(5000);
    }

    public int doReportZ() throws IOException
    {
        log.info("Z-отчет");
        List<Object> params = new LinkedList<Object>();
        params.add((byte)0);

        connection.exec(0x54,params);
        return connection.getAnswerWithSync(10000);
    }

    public int doReportZToMem() throws IOException
    {
        log.info("Z-отчет в память");
        List<Object> params = new LinkedList<Object>();
        // Command 0x59 takes a mode byte followed by a short zero; doReportZFromMem sends mode
        // 0x34 instead of 0x33.
        params.add((byte)0x33);
        params.add((short)0);

        connection.exec(0x59,params);
        return connection.getAnswerWithSync(10000);
    }

    public int doReportZFromMem() throws IOException
    {
        log.info("Z-отчет в память");
        List<Object> params = new LinkedList<Object>();
        params.add((byte)0x34);
        params.add((short)0);

        connection.exec(0x59,params);
        return connection.getAnswerWithSync(10000);
    }

    public int getLastCheckInfo() throws IOException
    {
        log.info("Получение последнего номера чека");
        connection.exec(0x63,null);
        int res = connection.getAnswerWithSync(null);
        // This works only if onInfo stored a 13-byte record while the answer was read. Bytes 6 and
        // 7 form a little-endian number, and one is added to it. For example, 0x2C and 0x01 give
        // 300 + 1 = 301. Any other result code or record shape throws an IOException carrying the
        // code.
        if (res==0 && record!=null && record.length==13)
            return ((record[6]&0xff)+((record[7]&0xff)<<8)+1);
        else
            throw new IOException("Ошибка при запросе номера чека: "+res);
    }

    public int getPrinterStatus() throws IOException
    {
        log.info("Получение статуса печатающего устройства");
        connection.exec(0x7e,null);
        int res = connection.getAnswerWithSync(null);
        // The four record bytes are combined little-endian into an int. For example,
        // {0x01,0,0,0x80} gives a negative value, because the top byte sets the sign bit.
        if (res==0 && record!=null && record.length==4)
            return (record[0]&0xff)+((record[1]&0xff)<<8)+((record[2]&0xff)<<16)+((record[3]&0xff)<<24);
        else
            throw new IOException("Ошибка при запросе статуса: "+res);
    }

    public int getStatus() throws IOException
    {
        // The answer code is discarded. The returned value is whatever onStatus last stored while
        // answers were being read.
        connection.getAnswerWithSync(null);
        return status;
    }

    @Override
    public SerialParams[] getAvailableParameters()
    {
        // The result is five settings in this order: 38400 baud, then 9600, 19200, 57600 and
        // 115200.
        return (SerialParams[]) ArrayUtils.arrayMerge(new SerialParams[][]{serialParams.get(true), serialParams.get(false)});
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException
    {
        // Probing always fails for this class, whatever the preferred flag says.
        throw new NoSuchDeviceException("Устройство на порте " +port.getName()+" не является "+getDeviceType());
    }

    @Override
    public DeviceType getDeviceType()
    {
        return DeviceType.HelpMicroKkm;
    }

    @Override
    public void open() throws IOException
    {
        port.open();
        // Flow control is set after the port is opened.
        port.setFlow(Flow.XonXoff);
    }

    @Override
    public void close()
    {
        port.close();
    }

    @Override
    public void onStatus(int status)
    {
        // The status is stored and logged only when it changes, formatted as at least two hex
        // digits; for example, 5 is logged as 0x05.
        if (this.status!=status)
        {
            this.status = status;
            log.info("Получен новый статус: "+String.format("0x%02x",status));
        }
    }

    @Override
    public void onCrc(byte[] crc)
    {
        log.debug("Получена crc: "+ByteUtils.toString(crc));
    }

    @Override
    public void onSerial(byte[] serial)
    {
        log.debug("Получен serial: "+ByteUtils.toString(serial));
    }

    @Override
    public void onChannel(int version, int online)
    {
        log.info("Получена channel: version="+version+", online="+online);
    }

    @Override
    public void onInfo(byte[] mask, byte[] record)
    {
        log.debug("Получена информация: mask="+ByteUtils.toString(mask)+", record="+ByteUtils.toString(record));
        // Both arrays replace the previous ones, even when the new ones are null or shorter.
        this.mask = mask;
        this.record = record;
    }
}
