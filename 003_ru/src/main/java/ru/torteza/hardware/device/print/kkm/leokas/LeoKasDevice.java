/*
 * Builds and sends device commands over one FrameTransport that shares this object's serial port.
 * Each method packs a fixed-size payload, with little-endian integers and cp1251 text trimmed by
 * TextUtils.fixLength, then sends it under a command code. Most methods return the answer's error
 * word, and a few return the whole LeoResult or parsed data. The file methods all use command 0x2A
 * with an operation byte first in the payload. Listing files relies on device-side cursor state: a
 * find-first call, then find-next calls until error 703 ends the list. Downloading reads the
 * working directory, then the file in 128-byte blocks.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.TextUtils;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public final class LeoKasDevice {

  private static final String CHARSET = "cp1251";

  private final Logger log = Logger.getLogger("print");
  private final SerialPort port;

  private final FrameTransport transport;

  /**
   * A null port is rejected here, so later calls never get a null port; openPort and closePort act
   * on that same port.
   */
  public LeoKasDevice(SerialPort port) {
    if (port == null) {
      throw new NullPointerException("Port is null");
    }
    this.port = port;
    transport = new FrameTransport(port);
  }

  public void openPort() throws IOException {
    port.open();
  }

  public void closePort() {
    port.close();
  }
  
  private int addPosition(long code, int count, int sum) throws IOException {
    if (code < 0 || count < 0 || sum < 0) {
      throw new IllegalArgumentException("Params must be positive");
    }

    // Payload: code as int64 at 0-7, count as int32 at 8-11, sum as int32 at 12-15.
    byte[] data = new byte[16];
    ByteUtils.writeInt64LE(data, 0, code);
    ByteUtils.writeInt32LE(data, 8, count);
    ByteUtils.writeInt32LE(data, 12, sum);

    LeoResult ans = transport.transact(2, data);
    return ans.getError();
  }

  int printText(int format, String text) throws IOException {
    byte[] data = new byte[64];
    data[0] = (byte) format;

    // The regex replaces the run of trailing whitespace, or the empty match at the end, with one
    // NUL, so the text always ends in a terminator; at most 63 chars are copied after the format
    // byte.
    String txt = TextUtils.fixLength(text, 63);
    txt = txt.replaceFirst("\\s*$", "\0");

    System.arraycopy(txt.getBytes(CHARSET), 0, data, 1, Math.min(txt.length(), data.length - 1));

    // Uses a 2000 ms port timeout instead of the transport's default.
    LeoResult res = transport.transact(0x77, data, 2000);
    return res.getError();
  }

  public int sendBankDetails(long goodCode, int price, int tax, long bankCode,
          int bankMFO, String bankName, String recpCode, String recpName) throws IOException {
    if (1100 < 0 || price < 0) {
      throw new IllegalArgumentException("Params must be positive");
    }

    // Layout: goodCode 0-7, price 8-11, tax 12, bankCode 13-20, bankMFO 21-24, then bankName in 48
    // bytes at 25, recpCode in 10 bytes at 73 and recpName in 45 bytes at 83, filling all 128
    // bytes.
    byte[] data = new byte[128];

    ByteUtils.writeInt64LE(data, 0, goodCode);
    ByteUtils.writeInt32LE(data, 8, price);
    data[12] = (byte) tax;
    ByteUtils.writeInt64LE(data, 13, bankCode);
    ByteUtils.writeInt32LE(data, 21, bankMFO);

    bankName = TextUtils.fixLength(bankName, 48);
    bankName = bankName.replaceFirst("\\s*$", "\0");

    recpCode = TextUtils.fixLength(recpCode, 10);
    recpCode = recpCode.replaceFirst("\\s*$", "\0");

    recpName = TextUtils.fixLength(recpName, 45);
    recpName = recpName.replaceFirst("\\s*$", "\0");

    System.arraycopy(bankName.getBytes(CHARSET), 0, data, 25, bankName.length());
    System.arraycopy(recpCode.getBytes(CHARSET), 0, data, 25 + 48, recpCode.length());
    System.arraycopy(recpName.getBytes(CHARSET), 0, data, 25 + 48 + 10, Math.min(recpName.length(), 45));

    LeoResult res = transport.transact(0x76, data, 2000);
    return res.getError();
  }

  public int addGood(long code, int count, int sum, int group, int tax, String unit, String name) throws IOException {
    if (1101 < 0 || sum < 0) {
      throw new IllegalArgumentException("Params must be positive");
    }

    String uni = TextUtils.fixLength(unit, 3);
    String nam = TextUtils.fixLength(name, 70);

    // Layout: code 0-7, count 8-11, sum 12-15, group 16, tax 17, unit in 3 bytes at 18, name in 70
    // bytes at 21, for 91 bytes.
    byte[] data = new byte[91];

    ByteUtils.writeInt64LE(data, 0, code);
    ByteUtils.writeInt32LE(data, 8, count);//count
    ByteUtils.writeInt32LE(data, 12, sum);
    data[16] = (byte) group;
    data[17] = (byte) tax;
    System.arraycopy(uni.getBytes(CHARSET), 0, data, 18, uni.length()); 
    System.arraycopy(nam.getBytes(CHARSET), 0, data, 21, nam.length());

    LeoResult res = transport.transact(0x03, data, 2000);
    return res.getError();
  }

  int login(int user, int pass) throws IOException {
    byte[] data = new byte[5];
    data[0] = (byte) user;// operator index
    // Password goes in as uint16 at bytes 1-2; bytes 3-4 stay zero.
    ByteUtils.writeUint16LE(data, 1, pass); //password

    LeoResult res = transport.transact(0x17, data);
    return res.getError();
  }

  int readState() throws IOException {
    LeoResult res = transport.transact(0x12);
    return res.getError();
  }

  public PrinterStatusFlags readStatus() throws IOException {
    LeoResult res = transport.transact(0x63);
    // The state comes from the status word in the answer header rather than the payload, unlike
    // getLastStatus, which only returns what the last exchange stored.
    int statusFlags = res.getStatus();
    return new PrinterStatusFlags(statusFlags);
  }

  private void abort() throws IOException {
    transport.transact(0x28);
  }

  private int readZCounter() throws IOException {
    LeoResult ans = transport.transact(0x62);
    byte[] data = ans.getData();
    if (data == null) {
      throw new IOException("Blank frame! expected ZCnt");
    }

    // The counter is the first two payload bytes, read little-endian.
    return ByteUtils.readUint16LE(data, 0);
  }

  int checkState() throws IOException {
    LeoResult res = transport.transact(0x0A);
    return res.getError();
  }

  private int programPassword(long type, int val) throws IOException {
    byte[] data = new byte[13];
    // Sub-operation byte; command 0x04 takes a different one in setTime, which shares this code.
    data[0] = 0x40;
    ByteUtils.writeInt32LE(data, 1, val);
    ByteUtils.writeInt64LE(data, 5, type);

    LeoResult res = transport.transact(0x04, data);
    return res.getError();
  }

  public void cancelOperation() throws IOException {
    byte[] data = new byte[5];
    data[0] = 0;
    ByteUtils.writeInt32LE(data, 1, 0); //password

    // Only sends the frame; no answer is read, so a reply the device may send is left for the next
    // exchange's flush.
    transport.sendFrame(4, data);
  }

  int readCounters() throws IOException {
    LeoResult existRes = transport.transact(0x0C);
    return existRes.getError();
  }

  private int readProcNumber() throws IOException {
    LeoResult procRes = transport.transact(0xF8);
    if (procRes == null) {
      throw new IOException("Blank frame! expected procNumber");
    }

    // The payload is decoded with the platform default charset.
    log.info(new String(procRes.getData()));

    return procRes.getError();
  }

  int setOperatorName(String name) throws IOException {
    name = TextUtils.fixLength(name, 64);
    // The payload is one index byte plus the fixed-length name, so its size follows the name's
    // length.
    byte[] data = new byte[1 + name.length()];
    data[0] = 0;// operator index
    System.arraycopy(name.getBytes(CHARSET), 0, data, 1, name.length()); //name

    LeoResult res = transport.transact(0x0B, data);
    return res.getError();
  }

  int setTitle(String txt) throws IOException {
    txt = TextUtils.fixLength(txt, 44);
    LeoResult res = transport.transact(0x0D, txt.getBytes(CHARSET));
    return res.getError();
  }

  private int setFooter(String txt) throws IOException {
    txt = TextUtils.fixLength(txt, 64);
    LeoResult res = transport.transact(0x2B, txt.getBytes(CHARSET));
    return res.getError();
  }

  int readModel() throws IOException {
    LeoResult res = transport.transact(0x08);
    return res.getError();
  }

  int readVersion() throws IOException {
    LeoResult res = transport.transact(0x09);
    return res.getError();
  }

  int readReceiptInfo() throws IOException {
    LeoResult res = transport.transact(0x19);
    return res.getError();
  }

  public LeoResult readTableRow(int table, int row) throws IOException {
    byte[] data = new byte[5];
    data[0] = (byte) table/*table*/;
    ByteUtils.writeInt32LE(data, 1, row); /*pos*/

    return transport.transact(0x05, data);
  }

  private int setClock(int year, int month, int day, int hours, int mins, int secs) throws IOException {
    byte[] data = new byte[8];
    data[0] = (byte) day;
    // Month is taken zero-based and sent one-based; the year goes in as a single byte offset from
    // 2000.
    data[1] = (byte) (month + 1);
    data[2] = (byte) (year - 2000);
    data[3] = 0;
    data[4] = (byte) hours;
    data[5] = (byte) mins;
    data[6] = (byte) secs;
    data[7] = 0;

    LeoResult res = transport.transact(0x23, data);
    return res.getError();
  }

  public int payment(PaymentTool type, int sum) throws IOException {
    byte[] data = new byte[5];
    data[0] = (byte) type.getCode();
    ByteUtils.writeInt32LE(data, 1, sum);

    LeoResult res = transport.transact(0x0F, data);
    return res.getError();
  }

  private int setTimings(int freq, int duration) throws IOException {
    if (freq < 0 || duration < 0) {
      throw new IllegalArgumentException("Params must be positive");
    }

    byte[] data = new byte[4];
    ByteUtils.writeUint16LE(data, 0, freq);
    ByteUtils.writeUint16LE(data, 2, duration);

    LeoResult res = transport.transact(0x02, data);
    return res.getError();
  }

  int printReport(ReportType type) throws IOException {
    byte[] data = new byte[1];
    data[0] = (byte) type.getCode();

    // Longer 4000 ms timeout; requestReport sends the same frame under the default timeout and
    // returns the full answer.
    LeoResult res = transport.transact(0x10, data, 4000);
    return res.getError();
  }

  private LeoResult requestReport(ReportType type) throws IOException {
    byte[] data = new byte[1];
    data[0] = (byte) type.getCode();

    return transport.transact(0x10, data);
  }

  private PrinterStatusFlags readLastStatus() {
    return transport.getLastStatus();
  }

  private LeoFile findFirstFile(String source) throws IOException {
    int password = 0, drive = 0;

    byte[] data = new byte[70];
    data[0] = 10; //FileOp
    ByteUtils.writeInt32LE(data, 1, password); //Password
    data[5] = (byte) drive; //Source Drive


    // A null or empty mask becomes "*", matching every file.
    source = source == null || source.isEmpty() ? "*" : source;
    byte[] buf = new byte[64];//Max file name
    // Name bytes use the platform default charset and are zero-padded to 64; longer names are cut
    // at 64 bytes.
    byte[] tmp = source.getBytes();
    for (int i = 0; i < buf.length; i++) {
      buf[i] = i < tmp.length ? tmp[i] : 0;
    }

    System.arraycopy(buf, 0, data, 6, buf.length);
    LeoResult res = transport.transact(0x2A, data);
    if (res == null) {
      return null;
    }

    // Error 703 is treated as no matching file, so callers get null instead of an exception.
    if (res.getError() == 703/*E703*/) {
      return null;
    }

    if (res.getData() == null) {
      throw new IOException("Blank frame! expected FileDescriptor");
    }

    return LeoFileUtil.parseFileDescription(res.getData());
  }

  private LeoFile findFile(int password, int drive, String source) throws IOException {
    byte[] data = new byte[70];
    data[0] = 10; //FileOp
    ByteUtils.writeInt32LE(data, 1, 0); //Password
    data[5] = 0; //Source Drive

    source = source == null || source.isEmpty() ? "*" : source;
    byte[] buf = LeoFileUtil.toFixedBytes(source, 64);
    System.arraycopy(buf, 0, data, 6, 64);

    LeoResult res = transport.transact(0x2A, data);
    if (res == null) {
      return null;
    }

    if (res.getError() == 703/*E703*/) {
      return null;
    }

    if (res.getData() == null) {
      throw new IOException("Blank frame! expected FileDescriptor");
    }

    return LeoFileUtil.parseFileDescription(res.getData());
  }

  private List<LeoFile> listFilesDefault() throws IOException {
    return listFiles("*");
  }

  /**
   * Find-first resets the device's listing and find-next walks it, so calls must not interleave
   * with other file operations; an empty list is returned when nothing matches.
   */
  List<LeoFile> listFiles(String mask) throws IOException {
    List<LeoFile> files = new ArrayList<LeoFile>();
    LeoFile file = findFirstFile(mask);
    if (file != null) {
      files.add(file);
    } else {
      return files;
    }

    while ((file = findNextFile()) != null) {
      files.add(file);
    }

    return files;
  }

  private LeoFile findNextFile() throws IOException {
    return findFileEntry(0);
  }

  private LeoFile findFileEntry(int password) throws IOException {
    byte[] data = new byte[5];
    // Sub-operation 11 carries no name, so it continues from the device's position set by the last
    // find-first.
    data[0] = 11;//Find File Entry op
    ByteUtils.writeInt32LE(data, 1, 0);//password 

    LeoResult res = transport.transact(0x2A, data);
    if (res == null) {
      return null;
    }

    if (res.getError() == 703/*E703*/) {
      return null;
    }

    if (res.getData() == null) {
      throw new IOException("Blank frame! expected FileDescriptor");
    }

    return LeoFileUtil.parseFileDescription(res.getData());
  }

  public File downloadFile(String fileName, String destPath, int size) throws IOException {
    LeoResult dwnLoadDir = selectDrive(0, 0);

    if (dwnLoadDir.getData() == null) {
      throw new IOException("Blank frame! expected current working directory");
    }
    if (dwnLoadDir.getError() != 0) {
      return null;
    }

    // The directory name comes back in cp866, and the full path is joined with a backslash before
    // reading.
    String dir = LeoFileUtil.decodeCp866(dwnLoadDir.getData());
    String fullName = dir + "\\" + fileName;

    byte[] read = readFile(0, 0, fullName, size);

    File file = new File(destPath + "/" + fileName);
    // A FileNotFoundException gives null; other write errors propagate as IOException.
    try (FileOutputStream fos = new FileOutputStream(file)) {
      fos.write(read);
      fos.flush();
    } catch (FileNotFoundException ex) {
      log.error(ex);
      return null;
    }
    return file;
  }

  private LeoResult selectDrive(int drive, int password) throws IOException {
    byte[] data = new byte[6];
    data[0] = 3;
    ByteUtils.writeInt32LE(data, 1, 0);
    data[5] = 0;

    return transport.transact(0x2A, data);
  }

  private LeoResult selectFile(int drive, int password, String file) throws IOException {
    byte[] data = new byte[70];
    data[0] = 7;
    ByteUtils.writeInt32LE(data, 1, password);
    data[5] = (byte) drive;

    byte[] fixedName = TextUtils.fixLength(file, 64).getBytes();
    System.arraycopy(fixedName, 0, data, 6, 64);

    return transport.transact(0x2A, data);
  }

  private byte[] readFile(String fullName, int size) throws IOException {
    return readFile(0, 0, fullName, size);
  }

  private byte[] readFile(int drive, int password, String file, int size) throws IOException {
    byte[] res = new byte[size];
    // Reads whole 128-byte blocks, offset i << 7 being i * 128, then one shorter block for the
    // rest; for size 300 that is blocks at 0 and 128, then 44 bytes at 256.
    int blocks = size / 128;

    for (int i = 0; i < blocks; i++) {
      LeoResult block = readFileBlock(0, 0, file, i << 7, 128L);
      if (block.getData() != null) {
        System.arraycopy(block.getData(), 0, res, i << 7, block.getData().length);
      }

      // A nonzero error stops the whole-block loop; the remainder block is still requested
      // afterwards.
      if (block.getError() != 0) {
        break;
      }
    }

    if ((size - (blocks << 7)) != 0) {
      LeoResult block = readFileBlock(0, 0, file, blocks << 7, size - (blocks << 7));
      if (block.getData() != null) {
        System.arraycopy(block.getData(), 0, res, blocks << 7, block.getData().length);
      }
    }

    return res;
  }

  private LeoResult readFileBlock(int drive, int password, String file, long offset, long size) throws IOException {
    byte[] data = new byte[78];
    data[0] = 4;// file Read op
    ByteUtils.writeInt32LE(data, 1, password);
    data[5] = (byte) drive;

    byte[] fixedName = TextUtils.fixLength(file, 64).getBytes();
    System.arraycopy(fixedName, 0, data, 6, 64);

    // Offset and length are narrowed to int32 for the 4-byte fields at 70 and 74.
    ByteUtils.writeInt32LE(data, 70, (int) offset);
    ByteUtils.writeInt32LE(data, 74, (int) size);

    LeoResult answer = transport.transact(0x2A, data);
    // Each block answer is followed by a NODATA frame that must be consumed here, or the next
    // exchange's sequence would not line up.
    transport.expectNoData();

    return answer;
  }

  int setTime(int hours, int mins, int secs) throws IOException {
    byte[] data = new byte[9];
    // Sub-operation byte for command 0x04, followed by a zero password and hours, minutes,
    // seconds.
    data[0] = 0x28;
    ByteUtils.writeInt32LE(data, 1, 0); /*password*/
    data[5] = (byte) hours;
    data[6] = (byte) mins;
    data[7] = (byte) secs;
    data[8] = 0;

    LeoResult res = transport.transact(0x04, data);
    return res.getError();
  }

}
