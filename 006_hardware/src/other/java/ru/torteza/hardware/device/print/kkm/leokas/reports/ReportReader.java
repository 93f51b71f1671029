/*
 * Turns a binary cash-register report file into a ZReportInfo with one ZReportDetail per check.
 * parseFile skips a 512-byte header and splits the rest into typed records. read then walks those
 * records in file order. Report-level fields (serial, session, date) go straight into the info,
 * while per-check fields build up in the current detail until an EndChk record closes it. Tax
 * rates from CnfTax and the tax types of ArtCode records are kept in local tables, so a later Ptks
 * record can compute its tax. Totals are summed over all closed details at the end.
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

import ru.torteza.hardware.device.print.kkm.leokas.LeoU;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.srv.connector.ZReportDetail;
import ru.torteza.srv.connector.ZReportInfo;

public class ReportReader {

    private static final int UNDEFINED = -1;
    /**
     * Accepts Unicode letters, digits, underscores, spaces and : . ( ) + - " '; toCorrectString
     * replaces any string with other characters by "???".
     */
    private static final Pattern CLEAR_PATTERN = Pattern.compile("[\\:\\.\\(\\)\\+\\-\\ \\w\"']*", Pattern.UNICODE_CHARACTER_CLASS);

    private final File report;    
    private final Logger log = Logger.getLogger("zrep");

    public ReportReader(File report){
        this.report = report;
    }

    public ZReportInfo read() throws IOException {
        ZReportInfo info = new ZReportInfo();
        // The document number stays -1 when no Smen record appears.
        info.setDoc(UNDEFINED);
        info.setDetails(new LinkedList<ZReportDetail>());

        Map<Long, Integer> artTaxes = new HashMap<>();

        int[] taxValues = new int[8];

        log.info("Start parsing file: " + report.getName());

        List<Entry> entries;

        try {
            entries = parseFile(report);
        } catch (FileNotFoundException ex) {
           throw new IOException("Can't read the file", ex);
        }

        log.info("--------------------------------------------------------");
        log.info("Start processing results of parse");

        ZReportDetail detail = new ZReportDetail();
        // Only this first detail is preset to -1; details created after each EndChk start with
        // whatever the ZReportDetail constructor sets.
        detail.setAmount((long) UNDEFINED);

        for(Entry e : entries){

            if ( e.type == RecordType.CnfZfpn ){
                //Add serial number to the info
                String serial = new String(e.data, 1, 2) + " " + ByteUtils.readInt32LE(e.data, 3);
                log.info("Found CnfZfpn, add serial number to info: " + serial);
                info.setKkmSerial(toCorrectString(serial));
            }

            if( e.type == RecordType.CnfTax ){
                //Collect tax info
                for(int i = 0; i < taxValues.length; i++){
                    // Eight 16-bit slots with the top two bits masked off; the remaining value is
                    // a rate in hundredths of a percent, e.g. 2000 means 20%.
                    taxValues[i] = ByteUtils.readUint16LE(e.data, i * 2) & 0x3fff;
                }
                log.info("Found CnfTax, store taxes: " + Arrays.toString(taxValues));
            }

            if( e.type == RecordType.Smen){
                int sessNum = ByteUtils.readUint16LE(e.data, 0);
                log.info("Found Smen, add smen number to info: " + sessNum);
                info.setDoc(sessNum);
            }

            if( e.type == RecordType.ZRep){
                Date dateTime = getDateTime(e.data, 14);
                info.setDate(dateTime);
                log.info("Found Zrep, add date to info: " + dateTime);
            }

            if ( e.type == RecordType.Recipient){
                processRecepient(e,detail);
            }

            if (e.type == RecordType.ArtCode){
                //Remember tax type of ArtCode
                artTaxes.put(e.offset, ByteUtils.toByte(e.data[12]));
                log.info("Remember ArtTax: " + ByteUtils.toByte(e.data[12]) + ", offset: " + e.offset);
            }

            if ( e.type == RecordType.Ptks ){
                long price = (ByteUtils.readInt32LE(e.data, 8) & 0xFFFFFFFFL);
                log.info("Found Ptks, add amount to detail: " + price);
                detail.setAmount(price);

                //Set tax fee
                log.info("  artCode for Ptks: " + ByteUtils.readUnsignedLE(e.data, 0, 4));
                // The offset is rebuilt as 0x200 plus 8 bytes per article code, e.g. code 3 gives
                // 0x218. The lookup hits only when that code's ArtCode record starts exactly
                // there; otherwise the tax is set to zero.
                Integer taxId = artTaxes.get(0x200 + ByteUtils.readUnsignedLE(e.data, 0, 4) * 0x8);
                log.info("  Tax id: " + taxId);

                if (taxId != null){
                    // taxId indexes the 8-slot rate table. For example, price 15000 at rate 2000
                    // gives 15000*2000/10000 = 3000, and integer division drops any fraction.
                    int percent = taxValues[taxId];
                    log.info("  Tax percent: " + percent);
                    detail.setAmountTax(price * percent / 10000);
                    detail.setTaxRate(percent);
                } else {
                    detail.setAmountTax(0L);
                    detail.setTaxRate(0);
                }
            }

            if ( e.type == RecordType.Prod){
                // Masking with 0xFFFFFFFFL reads the fee as an unsigned 32-bit value, so large
                // sums don't turn negative.
                long feesum = ByteUtils.readInt32LE(e.data, 8) & 0xFFFFFFFFL;
                detail.setAmountFee(feesum);
                log.info("Found Prod, add comm to detail: " + feesum);
            }

            if( e.type == RecordType.EndChk){
                // EndChk closes the current check: its time sits at offset 15. The detail is added
                // to the list before a fresh one replaces it, so later records never change it.
                detail.setTransactionTime(getDateTime(e.data, 15));
                info.getDetails().add(detail);
                detail = new ZReportDetail();
                log.info("Found EndChk, add detail to zRep and create new detail");
                log.info("------------------------------------------------------");
            }
        }

        //processing
        log.info("Start processing total");
        List<ZReportDetail> details = info.getDetails();
        info.setSaleCount(details.size());
        long totalAmount = 0;
        long totalFeeAmount = 0;
        long totalTaxAmount = 0;
        for(ZReportDetail det: details){
            totalAmount+=det.getAmount();
            totalFeeAmount+= LeoU.toPrimitive(det.getAmountFee());
            totalTaxAmount+= LeoU.toPrimitive(det.getAmountTax());
        }
        log.info("Total amount: " + totalAmount + ", Total tax: " + totalTaxAmount + ", Total fee: " + totalFeeAmount);
        info.setTotal(totalAmount);
        info.setTaxFee(totalTaxAmount);
        info.setFee(totalFeeAmount);

        return info;
    }

    /**
     * Expects day, month and two-digit year in the first three bytes, then hour, minute and second
     * at offsets 4–6; offset 3 is not read. Bytes are used signed, which is enough for these
     * ranges.
     */
    private Date getDateTime(byte[] buf, int start){
       return new GregorianCalendar(
               2000 + buf[start + 2],  //year
               buf[start + 1] - 1,     //month
               buf[start],             //day
               buf[start + 4],         //hour
               buf[start + 5],         //minute
               buf[start + 6]).getTime();
    }

    private String parseRecepient(byte[] buf) throws IOException {
        try {
            // Skips the subtype byte and decodes the rest as cp1251. Trailing NUL and 'я'
            // characters are stripped, since 0xFF padding decodes to 'я' in cp1251.
            return  new String(buf, 1, buf.length - 1, "cp1251")
                    .replaceAll("[\0я]*$", "");
        } catch (UnsupportedEncodingException ex) {
            throw new IOException("Can't parse recepient", ex);
        }
    }

    private void processRecepient(Entry e, ZReportDetail detail) throws IOException {
        String str = parseRecepient(e.data);
        // The first body byte selects which detail field the text fills; other subtypes are
        // ignored.
        switch(e.data[0]){
            case 0x03: // Payer name
                log.info("Found Recipient:PayerName, add data to info: " + str);
                detail.setAccount(toCorrectString(str));
                break;
            case 0x07: //PTKS_Number
                log.info("Found Recipient:PTKS_Number, add data to info: " + str);
                detail.setTransactionNum(toCorrectString(str));
                break;
            case 0x09: //PS_Number
                log.info("Found Recipient:PS_Number, add data to info: " + str);
                detail.setTransactionProv(toCorrectString(str));
                break;
            case 0x0C: //operation name
                log.info("Found Recipient:OperationName, add data to info: " + str);
                detail.setServiceName(toCorrectString(str));
                break;
        }
    }

    private String toCorrectString(String source){
        return CLEAR_PATTERN.matcher(source).matches() ? source : "???";
    }

    private class Entry {
        public final RecordType type;
        public final byte[] data;
        /**
         * File position of the record's 4-byte header, used to match Ptks records to ArtCode
         * records.
         */
        public final long offset;

        public Entry(long offset, RecordType type, byte[] data){
            this.offset = offset;
            this.type = type;
            this.data = data;
        }
    }

    private static final byte[] NULL_HEADER = new byte[]{0x0,0x0,0x0,0x0};
    private static final byte[] EMPTY_HEADER = new byte[]{ByteUtils.toByte(0xff),ByteUtils.toByte(0xff),ByteUtils.toByte(0xff),ByteUtils.toByte(0xff)};
    private static final int HEADER_LENGTH = 512;
    private static final int ALIGN = 8;

    private List<Entry> parseFile(File file) throws IOException {
        List<Entry> buffer = new LinkedList<>();

        RandomAccessFile raf = new RandomAccessFile(file, "r");

         try{
            //Skip header
            if (raf.skipBytes(HEADER_LENGTH) < HEADER_LENGTH ){
                // Stops here when the file is shorter than the 512-byte header.
                throw new IOException("The file too short");
            }

            //Read records
            for(long pointer = raf.getFilePointer(); pointer < raf.length(); pointer = raf.getFilePointer()){
                byte[] headerBuf = new byte[4];
                if (raf.read(headerBuf) < headerBuf.length)
                    throw new IOException("can't read header of record");
                
                // The low nibble of the first header byte gives the record length in 8-byte units,
                // header included. So 3 means 24 bytes in all and a 20-byte body.
                int recordSize = ByteUtils.toByte(headerBuf[0] & 0x0f);
                // The type is resolved before the empty check. All-0xFF and all-zero headers map
                // to Empty and Service, so they pass this step, but any unknown code stops the
                // whole parse with IllegalArgumentException.
                RecordType recordType = RecordType.toRecordType(ByteUtils.toByte(headerBuf[1]));

                // An empty header uses up only its own 4 bytes, so the scan continues at the next
                // 4-byte position.
                if ( Arrays.equals(headerBuf, NULL_HEADER) || Arrays.equals(headerBuf, EMPTY_HEADER)){
                    log.info("Empty header");
                    continue;
                }

                //read body
                byte[] recordBuf = new byte[recordSize * 8 - 4];
                // A body cut short by end of file fails the whole parse rather than returning the
                // records read so far.
                if (raf.read(recordBuf) < recordBuf.length){
                    throw new IOException("can't read record body");
                }

                buffer.add(new Entry(pointer, recordType, recordBuf));

                log.info("Type: " + recordType.name());
                log.info("   size: " + recordSize * 8);
                log.info(" RAW body: " + ByteUtils.bytesToHexSpaced(recordBuf));
                log.info("-------------------------------------\n");
            }

        } finally {
            // Closes the file whether parsing succeeds or throws.
            IOUtils.closeQuietly(raf);
        }
        return buffer;
    }

}
