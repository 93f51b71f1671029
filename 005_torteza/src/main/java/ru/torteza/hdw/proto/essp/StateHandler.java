/*
 * Turns a status reply into StateListener calls. process drops null, empty and back-to-back
 * identical replies, then walks the bytes as event codes. Some codes stand alone, some take one
 * following channel byte, and some head a block of a count byte plus records decoded by SSPUtils,
 * whose width depends on proto. Each case moves i past its operands so the loop's i++ lands on the
 * next code. Several codes are only logged, and any unmatched byte goes to onUnknownState.
 */
package ru.torteza.hdw.proto.essp;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.currency.Sum;
import ru.torteza.io.util.ByteUtils;

public class StateHandler {

    private final StateListener listener;
    private final Logger log;
    /**
     * Protocol version that picks 4- or 7-byte sum records, both for parsing and for the skip in
     * sumSize.
     */
    private final int proto;
    /**
     * Holds the previous reply by reference. A caller that reuses and overwrites one array would
     * change what the next comparison sees.
     */
    private byte[] last;

    public StateHandler(StateListener listener, int proto, Logger log) {
        if (listener == null) {
            throw new NullPointerException("StateListener");
        }
        if (log == null) {
            throw new NullPointerException("Logger");
        }
        this.listener = listener;
        this.proto = proto;
        this.log = log;
    }

    public void process(byte[] data) {
        log.info("Result: " + ByteUtils.bytesToHexSpaced(data));
        if (data == null || data.length == 0) {
            return;
        }

        // Arrays.equals compares contents, so a fresh array with the same bytes as the last reply
        // is skipped. On the first call last is null and nothing matches.
        if (Arrays.equals(data, last)) {
            return;
        }
        last = data;

        for (int i = 0; i < data.length; i++) {
            switch (ByteUtils.toUnsigned(data[i])) {
                case 0xF1:
                    log.info("Slave reset");
                    listener.onSlaveReset();
                    break;
                case 0xEF:
                    // The channel is the next byte, and i++ consumes it. If this code is the final
                    // byte, data[i] throws ArrayIndexOutOfBoundsException.
                    i++;
                    int __channel = ByteUtils.toUnsigned(data[i]);
                    log.info("Read: " + __channel);
                    listener.onRead(__channel);
                    break;
                case 0xEE:
                    i++;
                    int _channel = ByteUtils.toUnsigned(data[i]);
                    log.info("Credit: " + _channel);
                    listener.onCredit(_channel);
                    break;
                case 0xED:
                    log.info("Rejecting");
                    listener.onRejecting();
                    break;
                case 0xEC:
                    log.info("Rejected");
                    listener.onRejected();
                    break;
                case 0xCC:
                    log.info("Stacking");
                    listener.onStacking();
                    break;
                case 0xEB:
                    log.info("Stacked");
                    listener.onStacked();
                    break;
                case 0xEA:
                    log.info("Safe jam");
                    listener.onSafeJam();
                    break;
                case 0xE9:
                    log.info("Unsafe jam");
                    listener.onUnsafeJam();
                    break;
                case 0xE8:
                    log.info("Disabled");
                    listener.onDisabled();
                    break;
                case 0xE6:
                    i++;
                    int _cahnnel = ByteUtils.toUnsigned(data[i]);
                    log.info("Fraud: " + _cahnnel);
                    listener.onFraudAttempt(_cahnnel);
                    break;
                case 0xE7:
                    log.info("Stacker full");
                    listener.onStackerFull();
                    break;
                case 0xE1:
                    i++;
                    int channel = ByteUtils.toUnsigned(data[i]);
                    log.info("Note cleared front");
                    listener.onNoteClearedFront(channel);
                    break;
                case 0xE2:
                    i++;
                    int __chnnel = ByteUtils.toUnsigned(data[i]);
                    log.info("Note cleared box");
                    listener.onNoteClearedBox(__chnnel);
                    break;
                case 0xE3:
                    log.info("Box removed");
                    listener.onBoxRemoved();
                    break;
                case 0xE4:
                    log.info("Box replaced");
                    listener.onBoxReplaced();
                    break;
                // Codes that are only logged take no operand bytes, so i moves on by one.
                case 0xE0:
                    log.info("Note path open");
                    break;
                case 0xDF:
                    // A coin credit is a fixed 8-byte block: code, 4-byte value and 3-byte code,
                    // whatever proto is. Adding 7 leaves i on its last byte, so code at 10 means
                    // data at 11..17 and the next code at 18. It is logged only.
                    log.info("Coin creadit " + SSPUtils.convertToCoin(data, i));
                    i += 7;
                    break;
                case 0xDE:
                    // convertToSums reads the count at i+1, so parsing has to happen before i is
                    // moved.
                    List<Sum> __sums = SSPUtils.convertToSums(data, i, proto);
                    log.info("Cashbox paid " + __sums);
                    // Moves i to the last byte of the block, and the loop's i++ then lands on the
                    // next code. With count 2 and 7-byte records: code at i, count at i+1, records
                    // at i+2..i+15, i += 15. Cashbox paid is only logged.
                    i += sumSize() * count(data, i) + 1;

                    break;
                case 0xB4:
                    List<Sum> smart_emptied = SSPUtils.convertToSums(data, i, proto);
                    log.info("SMART Emptied " + smart_emptied);
                    // The skip trusts the count byte even when convertToSums dropped records that
                    // ran past the array. In that case i passes the end and the loop stops.
                    i += sumSize() * count(data, i) + 1;
                    listener.onSmartEmptied(smart_emptied);
                    break;
                case 0xB3:
                    List<Sum> smart_empting = SSPUtils.convertToSums(data, i, proto);
                    log.info("Smart empting " + smart_empting);
                    i += sumSize() * count(data, i) + 1;
                    listener.onSmartEmpting(smart_empting);
                    break;
                case 0xB5:
                    log.info("Channel Disable");
                    break;
                case 0xC2:
                    log.info("Emptying");
                    listener.onEmpting();
                    break;
                case 0xC3:
                    log.info("Empted");
                    listener.onEmpted();
                    break;
                case 0xD1:
                    log.info("Bar Code Ticket Acknowledge");
                    break;
                case 0xD2:
                    List<Sum> dispensed = SSPUtils.convertToSums(data, i, proto);
                    log.info("Dispensed " + dispensed);
                    i += sumSize() * count(data, i) + 1;
                    listener.onDispensed(dispensed);
                    break;
                case 0xDA:
                    List<Sum> dispensing = SSPUtils.convertToSums(data, i, proto);
                    log.info("Dispensing " + dispensing);
                    i += sumSize() * count(data, i) + 1;
                    listener.onDispensing(dispensing);
                    break;
                case 0xDB:
                    log.info("Note stored in payout");
                    listener.onStoredInPayout();
                    break;
                case 0xDC:
                    // Parsed with the 11-byte reader whatever proto is.
                    List<IncompleteSum> incompletePayout = SSPUtils.convertToSums(data, i);
                    log.info("Incomplete Payout " + incompletePayout);
                    // These records are 11 bytes apart, so the skip uses 11 per record instead of
                    // 7.
                    i += 11 * count(data, i) + 1;
                    listener.onIncompletePayout(incompletePayout);
                    break;
                // Java checks every case label before default, wherever default sits, so only a
                // byte with no case lands here, reported unsigned.
                default:
                    log.info("Unknown state: " + ByteUtils.intToHexByte(data[i]));
                    listener.onUnknownState(ByteUtils.toUnsigned(data[i]));
                    break;
                case 0xD7:
                    List<Sum> floating = SSPUtils.convertToSums(data, i, proto);
                    log.info("Floating " + floating);
                    i += sumSize() * count(data, i) + 1;
                    listener.onFloating(floating);

                    break;
                case 0xD8:
                    List<Sum> floated = SSPUtils.convertToSums(data, i, proto);
                    log.info("Floated " + floated);
                    i += sumSize() * count(data, i) + 1;
                    listener.onFloated(floated);
                    break;
                case 0xD9:
                    List<Sum> timeout = SSPUtils.convertToSums(data, i, proto);
                    log.info("Timeout " + timeout);
                    i += sumSize() * count(data, i) + 1;
                    listener.onTimeout(timeout);
                    break;
                case 0xDD:
                    List<IncompleteSum> incompleteFloat = SSPUtils.convertToSums(data, i);
                    log.info("Incomplete float " + incompleteFloat);
                    i += 11 * count(data, i) + 1;
                    listener.onIncompleteFloat(incompleteFloat);
                    break;
                case 0xD5:
                    List<Sum> jammed = SSPUtils.convertToSums(data, i, proto);
                    log.info("Jammed " + jammed);
                    i += sumSize() * count(data, i) + 1;
                    listener.onJammed(jammed);
                    break;
                case 0xD6:
                    List<Sum> halted = SSPUtils.convertToSums(data, i, proto);
                    log.info("Halted " + halted);
                    i += sumSize() * count(data, i) + 1;
                    listener.onHalted(halted);
                    break;
                case 0x83:
                    // The cause byte at i+1 is read before i++ skips it, so a trailing 0x83
                    // throws.
                    log.info("Calibration fail, cause: " + Messages.getCalibrationCause(data[i + 1]));
                    i++;
                    listener.onCalibrationFault();
                    break;
                case 0x81:
                    log.info("Lid open");
                    break;
                case 0x82:
                    log.info("Lid closed");
                    break;
                case 0xC4:
                    log.info("Coin mechanism jammed");
                    break;
                case 0xC5:
                    log.info("Coin mechanism return active");
                    break;
            }
        }
    }

    /**
     * Reads the unsigned count after the code. When it is missing this returns 0, so a block code
     * at the end skips by 1 and the loop ends.
     */
    private static int count(byte[] data, int i) {
        return i + 1 < data.length ? ByteUtils.toUnsigned(data[i + 1]) : 0;
    }

    /**
     * Uses the same threshold as SSPUtils.convertToSums. At proto 4 records are 4 bytes, so 3
     * records move i by 13.
     */
    private int sumSize() {
        return proto <= 5 ? 4 : 7;
    }
}
