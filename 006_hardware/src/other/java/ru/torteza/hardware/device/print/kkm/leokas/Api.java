package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.StringUtils;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public class Api {
    private static final String ENCODING = "cp1251";

    private final SerialPort port;
    private final Logger log = Logger.getLogger("print");
    private final Connector conn;

    public Api(SerialPort port) {
        if (port != null) {
            this.port = port;
            conn = new Connector(port);
        } else {
            throw new NullPointerException("Port is null");
        }
    }

    public void open() throws IOException {
        port.open();
    }

    public void close() {
        port.close();
    }

    public int addOperation(long goodCode, int qty, int price) throws IOException {
        if (goodCode >= 0 && qty >= 0 && price >= 0) {
            byte[] data = new byte[16];
            ByteUtils.sile8(data, 0, goodCode);
            ByteUtils.writeInt32LE(data, 8, qty);
            ByteUtils.writeInt32LE(data, 12, price);
            return conn.send(0x02, data).getError();
        } else
            throw new IllegalArgumentException("Params must be positive");
    }

    int addRecepientData(int type, String data) throws IOException {
        byte[] rawData = new byte[64];
        rawData[0] = (byte) type;
        String n = StringUtils.getStringByLen(data, 63);
        n = n.replaceFirst("\\s*$", "\u0000");
        System.arraycopy(n.getBytes(ENCODING), 0, rawData, 1, n.length());

        return conn.send(0x77, rawData, 2000).getError();
    }

    public int addOperation(long goodCode, int price, int tax, long bankCode, int bankMFO, String bankName, String recpCode, String recpName) throws IOException {
        if (goodCode >= 0 && price >= 0) {
            byte[] data = new byte[128];
            ByteUtils.sile8(data, 0, goodCode);
            ByteUtils.writeInt32LE(data, 8, price);
            data[12] = ByteUtils.toByte(tax);
            ByteUtils.sile8(data, 13, bankCode);
            ByteUtils.writeInt32LE(data, 21, bankMFO);

            bankName = StringUtils.getStringByLen(bankName, 48).replaceFirst("\\s*$", "\u0000");
            recpCode = StringUtils.getStringByLen(recpCode, 10).replaceFirst("\\s*$", "\u0000");
            recpName = StringUtils.getStringByLen(recpName, 45).replaceFirst("\\s*$", "\u0000");

            System.arraycopy(bankName.getBytes(ENCODING), 0, data, 25, bankName.length());
            System.arraycopy(recpCode.getBytes(ENCODING), 0, data, 73, recpCode.length());
            System.arraycopy(recpName.getBytes(ENCODING), 0, data, 83, recpName.length());
            return conn.send(0x76, data, 2000).getError();
        } else
            throw new IllegalArgumentException("Params must be positive");
    }

    public int addOperation(long goodCode, int qty, int price, int group, int taxId, String unit, String name) throws IOException {
        if (goodCode >= 0 && qty >= 0 && price >= 0) {
            unit = StringUtils.getStringByLen(unit, 3);
            name = StringUtils.getStringByLen(name, 70);

            byte[] data = new byte[91];
            ByteUtils.sile8(data, 0, goodCode);
            ByteUtils.writeInt32LE(data, 8, qty);
            ByteUtils.writeInt32LE(data, 12, price);
            data[16] = ByteUtils.toByte(group);
            data[17] = ByteUtils.toByte(taxId);
            System.arraycopy(unit.getBytes(ENCODING), 0, data, 18, unit.length());
            System.arraycopy(name.getBytes(ENCODING), 0, data, 21, name.length());
            return conn.send(0x03, data, 2000).getError();
        } else
            throw new IllegalArgumentException("Params must be positive");
    }

    int regUser(int userId, int passwd) throws IOException {
        if (userId >= 0 && userId <= 16) {
            byte[] data = new byte[5];
            data[0] = ByteUtils.toByte(userId);
            ByteUtils.writeUint16LE(data, 1, passwd);
            return conn.send(0x17, data).getError();
        } else
            throw new IllegalArgumentException("User id must be in range 0..16");
    }

    int openShift() throws IOException {
        return conn.send(0x12).getError();
    }

    public Status getStatus() throws IOException {
        return new Status(conn.send(0x63).getStatus());
    }

    public void getBlockTime() throws IOException {
        conn.send(0x28);
    }

    public int getFreeZCnt() throws IOException {
        byte[] data = conn.send(0x62).getData();
        if (data != null) {
            return ByteUtils.readUint16LE(data, 0);
        } else
            throw new IOException("Blank frame! expected ZCnt");
    }

    int openDoc() throws IOException {
        return conn.send(0x0A).getError();
    }

    public int prgPtks(long num, int passw) throws IOException {
        byte[] data = new byte[13];
        data[0] = (byte) 0x40;
        ByteUtils.writeInt32LE(data, 1, passw);
        ByteUtils.sile8(data, 5, num);

        return conn.send(4, data).getError();
    }

    /**
     * Процедура перезагрузки
     *
     * @throws IOException
     */
    public void reset() throws IOException {
        byte[] data = new byte[5];
        data[0] = (byte) 0x00;
        ByteUtils.writeInt32LE(data, 1, 0);
        conn.sendNoResponse(4, data);
    }

    int closeDoc() throws IOException {
        return conn.send(0x0C).getError();
    }

    public int getProcNumber() throws IOException {
        Result res = conn.send(0xf8);
        if (res != null) {
            log.info(new String(res.getData()));
            return res.getError();
        } else throw new IOException("Blank frame! expected procNumber");
    }

    int printLine(String text) throws IOException {
        text = StringUtils.getStringByLen(text, 64);
        byte[] data = new byte[1 + text.length()];
        data[0] = 0x00;
        System.arraycopy(text.getBytes(ENCODING), 0, data, 1, text.length());
        return conn.send(0x0b, data).getError();
    }

    int printLine44(String text) throws IOException {
        text = StringUtils.getStringByLen(text, 44);
        return conn.send(0x0d, text.getBytes(ENCODING)).getError();
    }

    public int printLine64(String text) throws IOException {
        text = StringUtils.getStringByLen(text, 64);
        return conn.send(0x2B, text.getBytes(ENCODING)).getError();
    }

    int openReceipt() throws IOException {
        return conn.send(0x08).getError();
    }

    int closeReceipt() throws IOException {
        return conn.send(0x09).getError();
    }

    int cancelReceipt() throws IOException {
        return conn.send(0x19).getError();
    }

    public Result readTable(int tableId, int rowId) throws IOException {
        byte[] data = new byte[5];
        data[0] = ByteUtils.toByte(tableId);
        ByteUtils.writeInt32LE(data, 1, rowId);
        return conn.send(0x05, data);
    }

    public int setDateTime(int year, int month, int day, int hour, int min, int sec) throws IOException {
        byte[] data = new byte[8];
        data[0] = ByteUtils.toByte(day);
        data[1] = ByteUtils.toByte(month + 1);
        data[2] = ByteUtils.toByte(year - 2000);
        data[3] = 0;
        data[4] = ByteUtils.toByte(hour);
        data[5] = ByteUtils.toByte(min);
        data[6] = ByteUtils.toByte(sec);
        data[7] = 0;
        return conn.send(0x23, data).getError();
    }


    public int payment(PaymentTool paymentTool, int sum) throws IOException {
        byte[] data = new byte[5];
        data[0] = ByteUtils.toByte(paymentTool.getCode());
        ByteUtils.writeInt32LE(data, 1, sum);
        return conn.send(0x0F, data).getError();
    }

    public int beep(int freq, int durable) throws IOException {
        if (freq >= 0 && durable >= 0) {
            byte[] data = new byte[4];
            ByteUtils.writeUint16LE(data, 0, freq);
            ByteUtils.writeUint16LE(data, 2, durable);
            return conn.send(0x02, data).getError();
        } else
            throw new IllegalArgumentException("Params must be positive");
    }

    int printReport(ReportType reportType) throws IOException {
        return conn.send(0x10, new byte[]{ByteUtils.toByte(reportType.getCode())}, 4000).getError();
    }

    public Result printReportWithResult(ReportType reportType) throws IOException {
        return conn.send(0x10, new byte[]{ByteUtils.toByte(reportType.getCode())});
    }

    public Status getLastStatus() {
        return conn.getLastStatus();
    }

    //----------------------------FILE-API--------------------------------------------
    LeoFile fileFindFirst(String mask) throws IOException {
        return fileFindFirst(0, 0, mask);
    }

    LeoFile fileFindFirst(int passw, int drive, String mask) throws IOException {
        byte data[] = new byte[70];
        data[0] = 0x0a;
        ByteUtils.writeInt32LE(data, 1, passw);
        data[5] = ByteUtils.toByte(drive);
        mask = mask != null && !mask.isEmpty() ? mask : "*";
        System.arraycopy(LeoU.convert(mask, 64), 0, data, 6, 64);
        //We'll get FileDescriptor, or 703 error
        Result r = conn.send(0x2A, data);
        if (r == null)
            return null;
        if (r.getError() == 703)
            return null;
        if (r.getData() != null) {
            return LeoU.parse(r.getData());
        } else
            throw new IOException("Blank frame! expected FileDescriptor");
    }

    public List<LeoFile> getFiles() throws IOException {
        return getFiles("*");
    }

    List<LeoFile> getFiles(String mask) throws IOException {
        List<LeoFile> files = new ArrayList<>();
        LeoFile lf = fileFindFirst(mask);
        if (lf != null) {
            files.add(lf);
            while ((lf = fileFindNext()) != null)
                files.add(lf);
        }
        return files;
    }

    private LeoFile fileFindNext() throws IOException {
        return fileFindNext(0);
    }

    private LeoFile fileFindNext(int passw) throws IOException {
        byte data[] = new byte[5];
        data[0] = 0x0b;
        ByteUtils.writeInt32LE(data, 1, passw);
        Result r = conn.send(0x2A, data);
        if (r == null)
            return null;
        if (r.getError() == 703)
            return null;
        if (r.getData() != null) {
            return LeoU.parse(r.getData());
        } else
            throw new IOException("Blank frame! expected FileDescriptor");
    }

    public File copy(String srcFileName, String destPath, int len) throws IOException {
        Result res = getCWD(0, 0);
        if (res.getData() != null) {
            if (res.getError() == 0) {
                String path = LeoU.convertString(res.getData());
                byte[] read = read(path + "\\" + srcFileName, len);
                File dest = new File(destPath + "/" + srcFileName);
                try (FileOutputStream fos = new FileOutputStream(dest)) {
                    fos.write(read);
                    fos.flush();
                    return dest;
                } catch (FileNotFoundException ex) {
                    log.error(ex);
                    return null;
                }
            } else {
                return null;
            }
        } else throw new IOException("Blank frame! expected current working directory");
    }

    private Result getCWD(int drive, int passw) throws IOException {
        byte[] data = new byte[6];
        data[0] = (byte) 0x03;
        ByteUtils.writeInt32LE(data, 1, passw);
        data[5] = ByteUtils.toByte(drive);

        return conn.send(0x2A, data);
    }

    public Result getFileLength(int drive, int passw, String filePath) throws IOException {
        byte[] data = new byte[70];
        data[0] = (byte) 0x07;
        ByteUtils.writeInt32LE(data, 1, passw);
        data[5] = ByteUtils.toByte(drive);
        System.arraycopy(StringUtils.getStringByLen(filePath, 64).getBytes(), 0, data, 6, 64);

        return conn.send(0x2A, data);
    }

    public byte[] read(String path, int len) throws IOException {
        return read(0, 0, path, len);
    }

    public byte[] read(int drive, int passw, String path, int len) throws IOException {
        byte[] res = new byte[len];

        int blockCnt = len / 128;
        for (int i = 0; i < blockCnt; i++) {
            Result r = read(drive, passw, path, i * 128L, 128L);
            if (r.getData() != null) {
                System.arraycopy(r.getData(), 0, res, i * 128, r.getData().length);
            }

            if (r.getError() != 0) {
                break;
            }
        }
        int rest = len - blockCnt * 128;
        if (rest != 0) {
            Result r = read(drive, passw, path, blockCnt * 128L, 128L);
            if (r.getData() != null) {
                System.arraycopy(r.getData(), 0, res, blockCnt * 128, Math.min(r.getData().length, rest));
            }
        }
        return res;
    }

    public Result read(int drive, int passw, String path, long offset, long len) throws IOException {
        byte[] data = new byte[78];
        data[0] = (byte) 0x04;
        ByteUtils.writeInt32LE(data, 1, passw);
        data[5] = ByteUtils.toByte(drive);
        System.arraycopy(StringUtils.getStringByLen(path, 64).getBytes(), 0, data, 6, 64);
        ByteUtils.writeInt32LE(data, 70, (int) offset);
        ByteUtils.writeInt32LE(data, 74, (int) len);

        Result answer = conn.send(0x2A, data);

        conn.flushNoDataMarker();
        return answer;
    }

    int setTime(int hour, int min, int sec) throws IOException {
        byte[] data = new byte[9];
        data[0] = 0x28;
        ByteUtils.writeInt32LE(data, 1, 0);
        data[5] = ByteUtils.toByte(hour);
        data[6] = ByteUtils.toByte(min);
        data[7] = ByteUtils.toByte(sec);
        data[8] = 0x00;
        return conn.send(4, data).getError();
    }


}
