/*
 * Drives a bill acceptor or recycler over a serial port through a Connector, building request
 * payloads and decoding the replies. The three-byte array data holds the current enable and escrow
 * state: it is the whole payload of the omnibus poll (command 0x10) and is copied into every
 * extended request (command 0x70) right after the subtype byte. enable, disable, stackCash,
 * returnCash and unsetCashPolicy change that array, so later polls carry the change. Query methods
 * send command 0x60 with fixed three-byte payloads and parse fixed-length replies. Firmware
 * methods send command 0x50 and return the next block number, rewinding to the device's block on
 * NAK.
 */
package ru.torteza.hardware.bvr.ebds;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class Api {

	/**
	 * Device type codes; the constructor rejects any other value, and the two-argument
	 * constructors use BILL_ACCEPTOR.
	 */
	public final static int BILL_ACCEPTOR = 0;
	public final static int BILL_RECYCLER = 2;
	private final SerialPort port;
	private final Connector conn;

	/**
	 * Byte 0 is 0 while disabled and 0xFF while enabled; byte 1 starts as 0x1C and its bits 5 and
	 * 6 select stack or return; byte 2 starts as 0x10.
	 */
	private final byte[] data;
	private final Logger log;

	/**
	 * Set by each enable or disable call, even when no message had to be sent.
	 */
	private boolean enable = false;
	
	/**
	 * Highest id that getNoteDescription turned into a note; at 50 or less the enable mask is 8
	 * bytes, above that 19.
	 */
	private int maxNoteId = 0;

	public Api(final SerialPort port, final Logger log) {
		this(port, BILL_ACCEPTOR, log);
	}

	/**
	 * Looks up an slf4j logger with the same name as the log4j one.
	 */
	public Api(final SerialPort port, final org.apache.log4j.Logger log) {
		this(port, org.slf4j.LoggerFactory.getLogger(log.getName()));
	}


	public Api(final SerialPort port, int deviceType, final Logger log) {
		if (port == null)
			throw new IllegalArgumentException("Serial port is null");
		if (deviceType != BILL_ACCEPTOR && deviceType != BILL_RECYCLER)
			throw new IllegalArgumentException("Wrong device type");
		if (log == null)
			throw new IllegalArgumentException("Logger is null");
		conn = new Connector(port, deviceType, log);
		this.port = port;
		this.log = log;
		data = new byte[3];
		data[0] = 0;
		data[1] = 0x1C;
		data[2] = 0x10;
	}

	/**
	 * The mask is sent only on the change from disabled, and data[0] is set first so the sent
	 * header already shows 0xFF.
	 */
	public void enable() throws IOException {
		if (data[0] == 0) {
			data[0] = (byte) 0xFF;
			byte[] mask = getEnableMask(0xFF);
			log.info("Mask: {}", ByteUtil.toHexString(mask));
			sendExtendedMessage(3, mask);
		}
		enable = true;
	}

	/**
	 * Sends an all-zero mask of the current size only if data[0] was nonzero.
	 */
	public void disable() throws IOException {
		if (data[0] != 0) {
			data[0] = 0x00;
			sendExtendedMessage(3, getEnableMask(0));
		}
		enable = false;
	}

	/**
	 * Clears both bits locally without sending; the change goes out with the next omnibus or
	 * extended message.
	 */
	public void unsetCashPolicy() {
		data[1] = (byte) (data[1] & ~(1 << 5));
		data[1] = (byte) (data[1] & ~(1 << 6));
	}

	/**
	 * Bit 5 is set and bit 6 cleared so only one action is requested, then a poll is sent at once;
	 * returnCash does the mirror image.
	 */
	public void stackCash() throws IOException {
		data[1] = (byte) (data[1] | (1 << 5));
		data[1] = (byte) (data[1] & ~(1 << 6));
		sendOmnibusMessage();
	}

	public void returnCash() throws IOException {
		data[1] = (byte) (data[1] | (1 << 6));
		data[1] = (byte) (data[1] & ~(1 << 5));
		sendOmnibusMessage();
	}

	public EbdsStatus poll() throws IOException {
		return sendOmnibusMessage();
	}

	/**
	 * The reply must be exactly 21 bytes; byte 0 is skipped and only letters and digits of the
	 * rest are kept.
	 */
	public String getAccessorType() throws IOException {
		byte[] ans = conn.sendCommand(0x60, new byte[] { 0x00, 0x00, 0x04 }, null);
		return parceAns(ans, 21);
	}

	public String getAccessorSerialNumber() throws IOException {
		byte[] ans = conn.sendCommand(0x60, new byte[] { 0x00, 0x00, 0x05 }, null);
		return parceAns(ans, 21);
	}

	public int queryDeviceResets() throws IOException {
		byte[] ans = conn.sendCommand(0x60, new byte[] { 0x00, 0x00, 0x02 }, null);
		log.info("counts=" + ByteUtil.toHexString(ans));
		// At least seven bytes are needed because bytes 1 to 6 are read.
		if (ans.length < 7)
			throw new IOException("Wrong answer length: " + ByteUtil.toHexString(ans));
		// Each of bytes 1..6 gives its low nibble as one hex digit, most significant first:
		// nibbles 0,0,0,1,2,3 give 0x123 = 291.
		return ((ans[1] & 0x0F) << 5 * 4) + ((ans[2] & 0x0F) << 4 * 4) + ((ans[3] & 0x0F) << 3 * 4) + ((ans[4] & 0x0F) << 2 * 4)
				+ ((ans[5] & 0x0F) << 1 * 4) + ((ans[6] & 0x0F));

	}

	public String getAccessorBootPartNumber() throws IOException {
		byte[] ans = conn.sendCommand(0x60, new byte[] { 0x00, 0x00, 0x06 }, null);
		return parceAns(ans, 10);
	}

	public String getAccessorApplicationPartNumber() throws IOException {
		byte[] ans = conn.sendCommand(0x60, new byte[] { 0x00, 0x00, 0x07 }, null);
		return parceAns(ans, 10);
	}

	public String getAccessorApplicationId() throws IOException {
		byte[] ans = conn.sendCommand(0x60, new byte[] { 0x00, 0x00, 0x0E }, null);
		return parceAns(ans, 10);
	}

	public DeviceCapabilities getDeviceCapabilities() throws IOException {
		byte[] ans = conn.sendCommand(0x60, new byte[] { 0x00, 0x00, 0x0D }, null);
		// Capability bits are the 24-bit big-endian value in reply bytes 1 to 3.
		return new DeviceCapabilities(ByteUtil.FixedWidthCodec.readUInt24BE(ans, 1, 3));
	}

	public HardwareStatus getHardwareStatus() throws IOException {
		byte[] ans = conn.sendCommand(0x60, new byte[] { 0x00, 0x00, 0x23 }, null);
		return new HardwareStatus(ByteUtil.toUnsigned(ans[1]));
	}

	public String getAccessorVariant() throws IOException {
		byte[] ans = conn.sendCommand(0x60, new byte[] { 0x00, 0x00, 0x08 }, null);
		return parceAns(ans, 33);
	}

	public String getAccessorVariantId() throws IOException {
		byte[] ans = conn.sendCommand(0x60, new byte[] { 0x00, 0x00, 0x0F }, null);
		return parceAns(ans, 10);
	}

	public String getAccessorVariantPart() throws IOException {
		byte[] ans = conn.sendCommand(0x60, new byte[] { 0x00, 0x00, 0x09 }, null);
		return parceAns(ans, 10);
	}

	/**
	 * Asks with extended subtype 2; a returned note raises maxNoteId, which can enlarge the mask
	 * that enable and disable send.
	 */
	public Note getNoteDescription(int id) throws IOException {
		if (id < 1 || id > 255)
			throw new IllegalArgumentException("id must be in 1..255");
		byte[] res = sendExtendedMessage(2, new byte[] { (byte) id }).getExtendedBytes();
		Note note = createNote(res);
		if (note != null && id > maxNoteId)
			maxNoteId = id;
		return note;
	}

	public void reset() throws IOException {
		conn.onlySendCommand(0x60, new byte[] { 0x7F, 0x7F, 0x7F }, 5000);
	}


	public void hdwStatus() throws IOException {
		byte[] res = conn.sendCommand(0x60, new byte[] { 0x00, 0x00, (byte) 0x23 }, 5000);
		log.info("hdwStatus = " + ByteUtil.toHexString(res));
	}
	
	/**
	 * Sends the current state array as the payload and decodes the reply as a standard or extended
	 * status.
	 */
	private EbdsStatus sendOmnibusMessage() throws IOException {
		byte[] res = conn.sendCommand(0x10, data, null);
		return parseAnswer(res);
	}

	public EbdsStatus sendRecyclerOmnibusMessage() throws IOException {
		return sendExtendedMessage(21, new byte[] { 0x00 });
	}

	/**
	 * Index must be 0..7, and count is accepted from 0 to 100; both are sent as low bytes with
	 * extended subtype 22.
	 */
	public void dispenseBills(int index, int count) throws IOException {
		checkRecyclerIndex(index);
		if (count < 0 || count > 100)
			throw new IllegalArgumentException("Count must be in range [1..100]");
		sendExtendedMessage(22, new byte[] { ByteUtil.lowByte(index), ByteUtil.lowByte(count) });
	}

	public EbdsStatus getMissingNoteReport() throws IOException {
		return sendExtendedMessage(26, new byte[0]);
	}

	public EbdsStatus getPhysicalRecyclerStatus() throws IOException {
		return sendExtendedMessage(27, new byte[0]);
	}

	/**
	 * The extended reply must be exactly 14 bytes, and a zero byte 13 yields null.
	 */
	public RecyclerNoteTable getRecyclerNoteTable(int index) throws IOException {
		checkRecyclerIndex(index);
		EbdsStatus st = sendExtendedMessage(19, new byte[] { ByteUtil.lowByte(index) });
		byte[] ex = st.getExtendedBytes();
		if (ex.length != 14)
			throw new IOException("Wrong answer length " + ByteUtil.toHexString(ex));
		if (ex[13] == 0)
			return null;
		int offset = 0;
		// Bytes 0-1 are a little-endian status, bytes 2 to 4 unsigned values, bytes 5 to 7 a
		// three-character code, and bytes 8 to 10 and 11 to 13 decimal text giving base times ten
		// to the exponent: "005" and "002" give 500.
		return new RecyclerNoteTable(new RecyclerStatus(ByteUtil.readUnsigned(ex, offset, 2, ByteUtil.ByteOrder.LittleEndian)),
				ByteUtil.toUnsigned(ex[offset + 2]), ByteUtil.toUnsigned(ex[offset + 3]), ByteUtil.toUnsigned(ex[offset + 4]), new String(ex,
						offset + 5, 3),
				Integer.parseInt(new String(ex, offset + 8, 3)) * (int) Math.pow(10, Integer.parseInt(new String(ex, offset + 11, 3))));
	}

	/**
	 * Sends subtype 20 with the low byte of the mask and a zero byte; the result is true when the
	 * first extended reply byte is nonzero.
	 */
	public boolean setRecyclerEnable(int enablesMask) throws IOException {
		EbdsStatus st = sendExtendedMessage(20, new byte[] { ByteUtil.lowByte(enablesMask), 0 });
		return st.getExtendedBytes()[0] != 0;
	}

	/**
	 * Check for which status a acceptor has after reset. if download mode it
	 * return true
	 * 
	 * @return true if and only if it in download mode
	 * @throws IOException
	 */
	public boolean isDownloadMode() throws IOException {
		Reply reply = conn.sendCommand(0x10, data, true, null);
		log.info("Check download mode reply: " + reply);
		// Only a reply of exactly five bytes starting with 0x50 counts.
		return reply.getData().length == 5 && reply.getData()[0] == 0x50;
	}

	/**
	 * Layout is subtype, the three state bytes, then the extended data: an 8-byte enable mask
	 * makes a 12-byte request.
	 */
	private EbdsStatus sendExtendedMessage(int subType, byte[] extendedData) throws IOException {
		byte[] request = new byte[4 + extendedData.length];
		request[0] = (byte) subType;
		System.arraycopy(data, 0, request, 1, data.length);
		System.arraycopy(extendedData, 0, request, 4, extendedData.length);
		byte[] res = conn.sendCommand(0x70, request, null);
		return parseAnswer(res);
	}

	private EbdsStatus parseAnswer(byte[] res) {
		// A high nibble of 0x20 marks a standard reply, which is kept whole with no extended part.
		if ((res[0] & 0xF0) == 0x20) {
			return new EbdsStatus(res, null);
		} else {
			log.info("Ext message: " + ByteUtil.toHexString(res));
			// Keeps byte 0 and bytes 2 to 7 as the seven standard bytes, skipping byte 1, and
			// treats everything from byte 8 as extended data; a 20-byte reply gives 12 extended
			// bytes, and this branch needs at least 8 bytes.
			byte[] resData = new byte[7];
			resData[0] = res[0];
			System.arraycopy(res, 2, resData, 1, resData.length - 1);
			byte[] resDataExt = new byte[res.length - 8];
			System.arraycopy(res, 8, resDataExt, 0, resDataExt.length);
			return new EbdsStatus(resData, resDataExt);
		}
	}

	public void open() throws IOException {
		port.open();
	}

	public void close() {
		port.close();
	}

	public boolean isEnable() {
		return enable;
	}

	/**
	 * Logs one summary line of the flag bits in bytes 1 to 4; byte 0 appears only in the hex dump.
	 */
	public void debugData(byte[] data) {
		if (data == null || data.length != 7)
			throw new IllegalArgumentException("Данные должны быть длиной 7 символов");

		StringBuilder s = new StringBuilder();
		s.append((data[1] & 0x01) != 0 ? "*idl" : "-idl").append(" ");
		s.append((data[1] & 0x02) != 0 ? "*acc" : "-acc").append(" ");
		s.append((data[1] & 0x04) != 0 ? "*esc" : "-esc").append(" ");
		s.append((data[1] & 0x08) != 0 ? "*stg" : "-stg").append(" ");
		s.append((data[1] & 0x10) != 0 ? "*std" : "-std").append(" ");
		s.append((data[1] & 0x20) != 0 ? "*rtg" : "-rtg").append(" ");
		s.append((data[1] & 0x40) != 0 ? "*rtd" : "-rtd").append("|");
		s.append((data[2] & 0x01) != 0 ? "*che" : "-che").append(" ");
		s.append((data[2] & 0x02) != 0 ? "*rej" : "-rej").append(" ");
		s.append((data[2] & 0x04) != 0 ? "*jam" : "-jam").append(" ");
		s.append((data[2] & 0x08) != 0 ? "*ful" : "-ful").append(" ");
		s.append((data[2] & 0x10) != 0 ? "*att" : "-att").append(" ");
		s.append((data[2] & 0x20) != 0 ? "*psd" : "-psd").append(" ");
		s.append((data[2] & 0x40) != 0 ? "*cal" : "-cal").append("|");
		s.append((data[3] & 0x01) != 0 ? "*pow" : "-pow").append(" ");
		s.append((data[3] & 0x02) != 0 ? "*inv" : "-inv").append(" ");
		s.append((data[3] & 0x04) != 0 ? "*fal" : "-fal").append(" ");
		s.append((data[3] & 0x20) != 0 ? "*sto" : "-sto").append("|");
		s.append((data[4] & 0x01) != 0 ? "*sta" : "-sta").append(" ");
		s.append((data[4] & 0x02) != 0 ? "*fla" : "-fla").append(" ");
		s.append((data[4] & 0x10) != 0 ? "*cap" : "-cap").append(" ");
		s.append((data[4] & 0x20) != 0 ? "*dis" : "-dis").append("|");
		s.append("| hex=").append(ByteUtil.toHexString(data));

		log.info(s.toString());
	}

	/**
	 * Logs each flag of bytes 1 to 3 on its own line.
	 */
	public void debugDataVerbose(byte[] data) {
		if (data == null || data.length != 7)
			throw new IllegalArgumentException("Данные должны быть длиной 7 символов");

		log.info("-------------------------------");
		if ((data[1] & 0x01) != 0)
			log.info("* Idling");
		else
			log.info("- Idling");
		if ((data[1] & 0x02) != 0)
			log.info("* Accepting");
		else
			log.info("- Accepting");
		if ((data[1] & 0x04) != 0)
			log.info("* Escrowed");
		else
			log.info("- Escrowed");
		if ((data[1] & 0x08) != 0)
			log.info("* Stacking");
		else
			log.info("- Stacking");
		if ((data[1] & 0x10) != 0)
			log.info("* Stacked");
		else
			log.info("- Stacked");
		if ((data[1] & 0x20) != 0)
			log.info("* Returning");
		else
			log.info("- Returning");
		if ((data[1] & 0x40) != 0)
			log.info("* Returned");
		else
			log.info("- Returned");

		log.info("-------------------------------");
		if ((data[2] & 0x01) != 0)
			log.info("* Cheated");
		else
			log.info("- Cheated");
		if ((data[2] & 0x02) != 0)
			log.info("* Rejected");
		else
			log.info("- Rejected");
		if ((data[2] & 0x04) != 0)
			log.info("* Jammed");
		else
			log.info("- Jammed");
		if ((data[2] & 0x08) != 0)
			log.info("* Stacker Full");
		else
			log.info("- Stacker Full");
		if ((data[2] & 0x10) != 0)
			log.info("* Cassette Attached");
		else
			log.info("- Cassette Attached");
		if ((data[2] & 0x20) != 0)
			log.info("* Paused");
		else
			log.info("- Paused");
		if ((data[2] & 0x40) != 0)
			log.info("* Calib in progress");
		else
			log.info("- Calibration in progress");

		log.info("-------------------------------");
		if ((data[3] & 0x01) != 0)
			log.info("* Power Up");
		else
			log.info("- Power Up");
		if ((data[3] & 0x02) != 0)
			log.info("* Invalid Command");
		else
			log.info("- Invalid Command");
		if ((data[3] & 0x04) != 0)
			log.info("* Failure");
		else
			log.info("- Failure");

		log.info("-------------------------------");
		// Bits 3 to 7 of byte 3 are shifted down: 0x18 gives 3.
		log.info("Bill Value " + ((data[3] & 0xF8) >> 3));

	}

	// Оставляет только буквы и цифры ответа; при неверной длине возвращает строку из нулей
	private String parceAns(byte[] ans, int len) {
		// Any other length falls through to the placeholder below.
		if (ans.length == len) {
			String res = "";
			for (int j = 1; j < ans.length; j++) {
				char symbol = (char) ans[j];
				if (Character.isLetterOrDigit(symbol))
					res += symbol;
			}
			return res;
		}
		log.error("Wrong ans=" + ByteUtil.toHexString(ans));
		StringBuilder sb = new StringBuilder();
		// The placeholder has len - 1 zeros, the size of the payload after byte 0: 21 gives 20
		// zeros.
		for (int i = 0; i < len - 1; ++i)
			sb.append("0");
		return sb.toString();
	}

	/**
	 * Byte 0 is the index, bytes 1 to 3 a code, bytes 4 to 6 and 7 to 9 decimal text with any plus
	 * sign dropped from the last, so "+02" parses as 2; a zero byte 2 or unparsable text gives
	 * null.
	 */
	public Note createNote(byte[] data) {
		if (data[2] == 0)
			return null;
		try {
			return new Note(data[0], new String(data, 1, 3), Integer.parseInt(new String(data, 4, 3)),
					Integer.parseInt(new String(data, 7, 3).replace("+", "")));
		} catch (NumberFormatException ex) {
			log.error("Error on parse note description: " + ByteUtil.toHexString(data), ex);
			return null;
		}
	}

	public Connector getConnector() {
		return conn;
	}

	/**
	 * A reply starting with 0x50 to an all-zero poll means download mode is already active;
	 * otherwise command 0x50 with 00 00 10 is sent and the status extra flag decides.
	 */
	public boolean startDownloadFirmware() throws IOException {
		log.info("Initial poll for download process");
		Reply res = conn.sendCommand(0x10, new byte[] { 0x00, 0x00, 0x00 }, true, null);
		log.info("Reply: " + res);
		if (res.getData()[0] == 0x50) {
			return true;
		}

		log.info("Start download");
		byte[] reply = conn.sendCommand(0x50, new byte[] { 0x00, 0x00, 0x10 }, 1500);
		EbdsStatus status = new EbdsStatus(reply, null);
		log.info("Reply: " + ByteUtil.toHexString(reply));
		log.info("Download mode: " + status.isExtraFlag());
		return status.isExtraFlag();
	}

	public boolean finishDownloadFirmware() throws IOException {
		byte[] res = conn.sendCommand(0x10, new byte[] { 0x00, 0x00, 0x00 }, 1500);
		// Success only when a reply arrives whose high nibble is 0x20.
		return res != null && (res[0] & 0xF0) == 0x20;
	}

	public int blockDownloadFirmware(int blockNumber, byte[] data) throws IOException {
		if (data == null || data.length != 32)
			throw new IllegalArgumentException("Data size must be equal to 32 bytes");
		if (blockNumber < 0 || blockNumber > 0x7FFF)
			throw new IllegalArgumentException("Block number must be in range 0..32767");

		// Each value is sent as nibbles, four for the block number and two per data byte, so 32
		// data bytes make a 68-byte payload.
		byte[] blockData = new byte[data.length * 2 + 4];
		blockData[0] = ByteUtil.toByte((blockNumber >> 12) & 0x0F);
		blockData[1] = ByteUtil.toByte((blockNumber >> 8) & 0x0F);
		blockData[2] = ByteUtil.toByte((blockNumber >> 4) & 0x0F);
		blockData[3] = ByteUtil.toByte(blockNumber & 0x0F);
		for (int i = 0; i < data.length; i++) {
			// Masking with 0x0F drops the sign extension of the shift: 0xA5 becomes 0x0A then
			// 0x05.
			blockData[4 + 2 * i + 0] = ByteUtil.toByte((data[i] >> 4) & 0x0F);
			blockData[4 + 2 * i + 1] = ByteUtil.toByte(data[i] & 0x0F);
		}

		Reply res = conn.sendCommand(0x50, blockData, true, 300);

		if (!res.isNak()) // Пакет обработан правильно
			return blockNumber + 1;
		// Обработка NAK кода и перемотка на шаг назад
		log.error("Error reply: " + res);
		// On NAK the connector's flag is reversed and the block number is rebuilt from the nibbles
		// of reply bytes 1 to 4: 0,0,1,2 gives 0x12, so block 19 is returned.
		conn.reverseFlag();
		byte[] reply = res.getData();

		return (((reply[1] & 0x0F) << 12) + ((reply[2] & 0x0F) << 8) + ((reply[3] & 0x0F) << 4) + (reply[4] & 0x0F) + 1)
				& 0xFFFF;
	}

	/**
	 * Downloads a block of firmware. Use an optimized block form for download
	 * process
	 * 
	 * @param blockNumber number of the block to send
	 * @param data block data, 32 or 64 bytes
	 * @return number of the next block to send
	 * @throws IOException
	 */
	public int fastBlockDownloadFirmware(int blockNumber, byte[] data) throws IOException {
		if (data == null || !(data.length == 32 || data.length == 64))
			throw new IllegalArgumentException("Data size must be equal to 32 or 64 bytes");
		if (blockNumber < 0 || blockNumber > 0x7FFF)
			throw new IllegalArgumentException("Block number must be in range 0..32767");

		// The block number goes low byte first, followed by the raw data, so 64 data bytes make a
		// 66-byte payload.
		byte[] blockData = new byte[data.length + 2];
		blockData[1] = ByteUtil.toByte((blockNumber >> 8) & 0xFF); // headerHigh
		blockData[0] = ByteUtil.toByte(blockNumber & 0xFF); // headerLow
		System.arraycopy(data, 0, blockData, 2, data.length);

		Reply res = conn.sendCommand(0x50, blockData, true, 300);

		if (!res.isNak()) // Пакет обработан правильно
			return blockNumber + 1;

		byte[] b = res.getData();
		// On NAK the device's block number is read little-endian from bytes 1 and 2 and the one
		// after it is returned.
		return (ByteUtil.toUnsignedInt(b[2]) << 8 | ByteUtil.toUnsignedInt(b[1])) + 1;

	}

	/**
	 * Returns serial settings for the speed the device agreed to, without changing the port, or
	 * null on a bad reply, a NAK or an IOException.
	 */
	public SerialParams setMaxBaudRate() {
		try {
			log.info("Try to select speed 4");
			Reply r = conn.sendCommand(0x50, new byte[] { 0x04 }, false, 500);
			log.info("Result: " + r);
			// A valid answer is two bytes starting with 0x50; on NAK byte 1 holds the speed id the
			// device proposes, which is requested once.
			if (r.getData().length != 2 || r.getData()[0] != 0x50) {
				log.error("Wrong answer format");
				return null;
			}
			if (r.isNak()) {
				log.info("Try to select speed " + r.getData()[1]);
				r = conn.sendCommand(0x50, new byte[] { r.getData()[1] }, false, 500);
				log.info("Result: " + r);
			}
			if (r.isNak() || r.getData()[1] <= 0) {
				log.error("Wrong speed id or NAK");
				return null;
			}
			int[] speeds = { 9600, 19200, 38400, 115200 };
			// Speed ids 1 to 4 index this table: id 3 gives 38400.
			return new SerialParams(speeds[r.getData()[1] - 1], DataBits.Eight, StopBits.One, Parity.None);
		} catch (IOException e) {
			// ignore error
		}
		return null;
	}
	
	public SerialPort getPort() {
		return port;
	}

	private static void checkRecyclerIndex(int index) {
		if (index < 0 || index > 7)
			throw new IllegalArgumentException("Index must be in range [0..7]");
	}
	
	/**
	 * Every mask byte is the low byte of padding, so 0 leaves all zeros and 0xFF enables all.
	 */
	private byte[] getEnableMask(int padding) {
		byte[] res = new byte[maxNoteId <= 50 ? 8 : 19];
		if (padding != 0) {
			for (int i = 0; i < res.length; i++)
				res[i] = ByteUtil.toByte(padding);
		}
		return res;
	}
}
