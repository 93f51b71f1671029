/*
 * Parses a Leokas Z-report file into a `ZReportInfo` with one `ZReportDetail` per receipt, plus
 * totals. `readRecords` first splits the file after its 512-byte header into typed records, each
 * keeping its file offset. `read` then walks the records in file order. Configuration records
 * (serial, tax table, shift, date) fill the report, and per-receipt records fill the current
 * detail until an `EndChk` closes it. The order matters: tax rates and `ArtCode` entries must
 * appear before the `Ptks` records that look them up, or those payments get a zero tax.
 */
package ru.torteza.hardware.device.print.kkm.leokas.reports;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.kkm.leokas.LeoFileUtil;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.srv.connector.ZReportDetail;
import ru.torteza.srv.connector.ZReportInfo;

public final class ZReportParser {

	/**
	 * Accepts only Unicode word characters, space, colon, period, parentheses, plus, minus and
	 * quotes. `sanitize` requires the whole string to match.
	 */
	private final static Pattern allowedTextPattern = Pattern.compile("[\\:\\.\\(\\)\\+\\-\\ \\w\"']*", Pattern.UNICODE_CHARACTER_CLASS);

	private final static int UNSET = -1;
	private final static byte[] ZERO_HEADER = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0};
	private final static byte[] FILLER_HEADER = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
	/**
	 * Size of the fixed file header that `readRecords` skips. It is also the base when turning an
	 * article code into its `ArtCode` record offset.
	 */
	private final static int HEADER_SIZE = 512;
	private final static int TAX_SLOTS = 8;


	private final File reportFile;
	private final Logger logger = Logger.getLogger("zrep");

	final class Record {
		public final RecordType type;
		public final byte[] data;
		public final long offset;
		private ZReportParser owner;

		public Record(long offset, RecordType type, byte[] data) {
			this.offset = offset;
			this.type = type;
			this.data = data;
		}
	}

	public ZReportParser(File f) {
		this.reportFile = f;
	}

	public final ZReportInfo read() throws IOException {
		// Document number stays -1 unless a `Smen` record is found.
		ZReportInfo zRep = new ZReportInfo();
		zRep.setDoc(-1L);
		zRep.setDetails(new LinkedList<ZReportDetail>());

		Map<Long, Integer> artTaxes = new HashMap<>();
		int[] taxValues = new int[TAX_SLOTS];
		List<Record> records;

		logger.info("Start parsing file: " + reportFile.getName());
		try {
			records = readRecords(reportFile);
		} catch (FileNotFoundException ex) {
			throw new IOException("Can't read the file", ex);
		}

		logger.info("--------------------------------------------------------");
		logger.info("Start processing results of parse");

		// The detail being built collects fields from consecutive records. Only an `EndChk`
		// commits it, so fields seen after the last `EndChk` are dropped.
		ZReportDetail zRepDetail = new ZReportDetail();
        zRepDetail.setAmount(-1L);
		for (Record rec : records) {

			if (rec.type == RecordType.CnfZfpn) {
                // Bytes 1–2 become text in the platform default charset, and bytes 3–6 become a
                // little-endian int appended after a space.
                String zfpn = new String(rec.data, 1,2) + " " + ByteUtils.readInt32LE(rec.data, 3);
                logger.info("Found CnfZfpn, add serial number to info: " + zfpn);
				zRep.setKkmSerial((sanitize(zfpn)));
			}

			if (rec.type == RecordType.CnfTax) {
				// `TaxRates` aliases `taxValues`, so these writes fill the shared table used by
				// later `Ptks` records. Slot i is the 16-bit little-endian value at byte 2i,
				// keeping only its low 14 bits.
				int TaxRates [] = taxValues;
				for(int i=0;i<TAX_SLOTS;i++){
					TaxRates[i] = ByteUtils.readUint16LE(rec.data, i<<1) & 0x3fff;
				}
                logger.info("Found CnfTax, store taxes: " + Arrays.toString(taxValues));
			}

			if (rec.type ==  RecordType.Smen) {
                int smen_number = ByteUtils.readUint16LE(rec.data, 0);
                logger.info("Found Smen, add smen number to info: " + smen_number);
				zRep.setDoc(smen_number);
			}

			if (rec.type == RecordType.ZRep) {
                Date d = parseDate(rec.data, 14);
				zRep.setDate(d);
                logger.info("Found Zrep, add date to info: " + d);
			}

			if(rec.type == RecordType.Recipient){
					applyRecipient(rec, zRepDetail);
			}

			if (rec.type == RecordType.ArtCode) {
				// Keyed by the record's file offset, so the lookup below can find it from the
				// article code. Byte 12 is the tax slot index into `taxValues`.
				artTaxes.put(rec.offset, rec.data[12]&0xFF);
                logger.info("Remember ArtTax: " + (rec.data[12]&0xFF) +", offset: "+rec.offset);
			}

			if (rec.type == RecordType.Ptks) {
				// Masking with 0xFFFFFFFFL reads the 32-bit amount as unsigned, so values of 2^31
				// and above stay positive.
				long amt = ByteUtils.readInt32LE(rec.data, 8)&0xFFFFFFFFL;
                logger.info("Found Ptks, add amount to detail: " + amt);
				zRepDetail.setAmount(amt);
                logger.info("  artCode for Ptks: " +  ByteUtils.readUnsignedLE(rec.data, 0, 4));

				// ArtCode records are keyed by their file offset: header plus 8 bytes per article
				Integer taxOffset = artTaxes.get((((ByteUtils.readUnsignedLE(rec.data, 0, 4)<<3)+((long) HEADER_SIZE))));
                logger.info("  Tax id: " +  taxOffset);

				if(taxOffset!=null){
					int taxRate = taxValues[taxOffset];
                    logger.info("  Tax percent: "+taxRate);
					// Integer division by 10000. For example, an amount of 5000 at rate 2000 gives
					// 5000*2000/10000 = 1000.
					zRepDetail.setAmountTax(amt*taxRate/10000L);
					zRepDetail.setTaxRate(taxRate);

				}else{
					zRepDetail.setAmountTax(0L);
					zRepDetail.setTaxRate(0);
				}

			}

			if (rec.type == RecordType.Prod) {
				final long feesum = ByteUtils.readInt32LE(rec.data, 8) & 0xFFFFFFFFL;
				zRepDetail.setAmountFee(feesum);
                logger.info("Found Prod, add comm to detail: " + feesum);
			}

			if (rec.type == RecordType.EndChk) {
				// The timestamp starts at byte 15 of the `EndChk` body.
				zRepDetail.setTransactionTime(parseDate(rec.data, 15));
				zRep.getDetails().add(zRepDetail);
				zRepDetail = new ZReportDetail();
                logger.info("Found EndChk, add detail to zRep and create new detail");
				logger.info("------------------------------------------------------");
			}
		}

		logger.info("Start processing total");

		long amount, taxAmount, feeAmount;
		amount = 0;
		feeAmount = 0;
		taxAmount = 0;
		List<ZReportDetail> details = zRep.getDetails();
		// The sale count is the number of committed details, that is, the number of `EndChk`
		// records.
		zRep.setSaleCount(details.size());
		for (ZReportDetail detail : details) {
			amount += detail.getAmount();
			feeAmount += LeoFileUtil.unboxOrZero(detail.getAmountFee());
			taxAmount += LeoFileUtil.unboxOrZero(detail.getAmountTax());

		}
        logger.info("Total amount: " + amount + ", Total tax: "+ taxAmount +  ", Total fee: "+feeAmount);
		zRep.setTotal(amount);
		zRep.setTaxFee(taxAmount);
		zRep.setFee(feeAmount);

		return zRep;
	}

	/**
	 * Layout from `offset`: day, month, two-digit year, one unused byte, hour, minute, second. The
	 * month is reduced by one because `GregorianCalendar` months start at zero. Bytes are signed,
	 * so values above 127 would go negative.
	 */
	private static Date parseDate(byte[] data, int offset) {
		return new GregorianCalendar(
				2000 + data[offset + 2], data[offset + 1] - 1, data[offset],
				data[offset + 4], data[offset + 5], data[offset + 6]
		).getTime();
	}

	private static String decodeText(byte[] bytes) throws IOException {
		try {
			// Byte 0 is the recipient subtype and is skipped. Trailing NUL and U+044F characters
			// are removed; U+044F is what a padding byte 0xFF decodes to in cp1251.
			return new String(bytes, 1, bytes.length - 1, "cp1251").replaceAll("[\0\u044F]*$", "");
		} catch (UnsupportedEncodingException ex) {
			throw new IOException("Can't parse recepient", ex);
		}
	}

	private void applyRecipient(Record rectype, ZReportDetail zRepDetail) throws IOException {
		String value = decodeText(rectype.data);
		// Text is decoded for every subtype, but only subtypes 3, 7, 9 and 12 are stored; others
		// are ignored.
		switch (rectype.data[0]) {
			case 3: { //payee
                logger.info("Found Recipient:PayerName, add data to info: " + value);
				zRepDetail.setAccount(sanitize(value));
			}; break;
			case 7: { //transaction num
                logger.info("Found Recipient:PTKS_Number, add data to info: " + value);
				zRepDetail.setTransactionNum(sanitize(value));
			}; break;
			case 9: { //payment turn number
                logger.info("Found Recipient:PS_Number, add data to info: " + value);
				zRepDetail.setTransactionProv(sanitize(value));
			}; break;
			case 12: { //service
                logger.info("Found Recipient:OperationName, add data to info: " + value);
				zRepDetail.setServiceName(sanitize(value));
			}; break;
		}
	}

	/**
	 * Any character outside the allowed set replaces the whole value with "???" rather than
	 * stripping that character.
	 */
	private static String sanitize(String source) { return allowedTextPattern.matcher(source).matches() ? source : "???";}

	private List<Record> readRecords(File f) throws IOException {
		List<Record> result = new LinkedList<Record>();
		RandomAccessFile fis = new RandomAccessFile(f, "r");
		try {
			// A file shorter than the 512-byte header is rejected before any record is read.
			int num_read = fis.skipBytes(HEADER_SIZE);
			if (num_read < HEADER_SIZE) {
				throw new IOException("The file too short");
			}
			long pos = fis.getFilePointer();
			while (pos < fis.length()) {
				byte[] header = new byte[4];
				int bytes = fis.read(header);
				if (bytes < 4) {
					throw new IOException("can't read header of record");
				}
				// The low nibble of byte 0 gives the total record size in 8-byte units, header
				// included. A length of 2 means 16 bytes: the 4-byte header plus a 12-byte body.
				byte length = (byte) (header[0] & 0x0F);
                // Resolved before the zero/filler check. An all-zero header maps to `Service` and
                // an all-0xFF header maps to `Empty`, so both still resolve.
                RecordType type = RecordType.toRecordType(header[1] & 0x0FF);
				// Zero and filler headers consume only their 4 bytes, so the scan moves on 4 bytes
				// at a time through padding.
				if (!Arrays.equals(header, ZERO_HEADER) && !Arrays.equals(header, FILLER_HEADER)) {
					byte[] data = new byte[(length << 3) - 4];
					bytes = fis.read(data);
					if (bytes < data.length) {
						throw new IOException("can't read record body");
					}

					// `pos` was taken before the header was read, so the stored offset is the
					// start of the record header. `Ptks` lookups rely on that.
					Record rr = new Record(pos,type, data);
					result.add(rr);
					logger.info("Type: " + type.name());
					logger.info("   size: " + (length<<3));
					logger.info(" RAW body: " + ByteUtils.bytesToHexSpaced(data));
					logger.info("-------------------------------------\n");

				}else{
                    logger.info("Empty header");
                }
				pos = fis.getFilePointer();
			}

		} finally {
			// Closed even when parsing throws.
			IOUtils.closeQuietly(fis);
		}
		return result;
	}
}
