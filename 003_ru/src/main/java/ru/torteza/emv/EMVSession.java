/*
 * Drives the card through an EMV transaction one command at a time and keeps what the card
 * returns. initCard must run first, because it creates the SmartCard that holds the candidate
 * applications. selectApplication then makes one of them current, and every later method reads and
 * writes that one. The expected order is selection, GET PROCESSING OPTIONS and reading records,
 * then authentication, PIN and GENERATE AC as the caller decides. Every command goes through send,
 * and card data is parsed as BER-TLV and flattened into the application's tag map by store.
 */
package ru.torteza.emv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import ru.torteza.common.CardBlockedException;
import ru.torteza.common.PinTryException;
import ru.torteza.common.SmartCard;
import ru.torteza.hdw.dev.crd.ABDUResponse;
import ru.torteza.hdw.dev.crd.ApduChannel;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.iso7816.AID;
import ru.torteza.iso7816.BERTLV;
import ru.torteza.iso7816.SmartCardException;
import ru.torteza.iso7816.Tag;
import ru.torteza.iso7816.TagAndLength;
import ru.torteza.lookup.KnownAIDList;
import ru.torteza.util.Log;
import ru.torteza.util.Util;

/**
 * One EMV session with an inserted card (EMV Book 1 chapters 11-12, Book 3 chapters 6 and 10):
 * application selection, GET PROCESSING OPTIONS, READ RECORD, the authentication, PIN and
 * GENERATE AC commands. The data the card returns goes into the selected EMVApplication.
 */
public class EMVSession {

    /**
     * Name of the payment system environment. Selecting it locates the directory of applications.
     */
    private static final byte[] PSE = "1PAY.SYS.DDF01".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    private static final int SW_OK = 0x9000;

    private final SessionProcessingEnv env;
    private final ApduChannel channel;
    /**
     * Created by initCard. Every method that calls selected() needs both this card and a selected
     * application.
     */
    private SmartCard card;

    private EMVSession(SessionProcessingEnv env, ApduChannel channel) {
        this.env = env;
        this.channel = channel;
    }

    public static EMVSession startSession(SessionProcessingEnv env, ApduChannel channel) {
        return new EMVSession(env, channel);
    }

    /**
     * Builds a short APDU: the header, then Lc and the data when data is given, then a single zero
     * Le byte when le is set. For example, a READ RECORD with no data and le becomes five bytes:
     * 00 B2 P1 P2 00.
     */
    private ABDUResponse send(int cla, int ins, int p1, int p2, byte[] data, boolean le) throws CardReaderException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cla);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        if (data != null) {
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        if (le) {
            out.write(0);
        }
        ABDUResponse r = channel.transmit(out.toByteArray());
        // 61xx: more data waiting (GET RESPONSE); 6Cxx: wrong Le, resend with the right one.
        if ((r.getSw1() & 0xFF) == 0x61) {
            // GET RESPONSE asks for exactly the SW2 bytes the card announced, so 6110 fetches 0x10
            // bytes. Only one follow-up is made, so a second 61xx reaches the caller as it is.
            r = channel.transmit(new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, r.getSw2()});
        } else if ((r.getSw1() & 0xFF) == 0x6C) {
            byte[] cmd = out.toByteArray();
            // The last byte of the command is replaced by SW2, so 6C1A resends the command with Le
            // 1A.
            cmd[cmd.length - 1] = r.getSw2();
            r = channel.transmit(cmd);
        }
        return r;
    }

    private ABDUResponse select(byte[] name, boolean next) throws CardReaderException {
        // P1 04 selects by name. P2 02 asks for the next application whose name starts with the
        // given bytes, and 00 asks for the first.
        return send(0x00, 0xA4, 0x04, next ? 0x02 : 0x00, name, true);
    }

    /**
     * Builds the candidate list: from the payment system environment when the card has one, else
     * by selecting each supported known AID.
     *
     * @throws CardBlockedException when the card answers the PSE selection with 6A81 (card
     * blocked or SELECT not supported)
     */
    public SmartCard initCard() throws CardBlockedException, CardReaderException {
        card = new SmartCard(channel.getAtr());
        // Stays false when PSE selection is off, the PSE is not answered with 9000, its FCI lacks
        // a one-byte SFI, or its directory yields no supported application. Each of these cases
        // falls back to the AID list.
        boolean listed = false;
        if (env.isSelectByPSE()) {
            ABDUResponse r = select(PSE, false);
            if (r.getStatusWord() == 0x6A81) {
                throw new CardBlockedException("Card blocked or SELECT not supported");
            }
            if (r.getStatusWord() == SW_OK) {
                // The SFI of the directory file comes from the PSE's FCI.
                byte[] sfi = EMVUtil.find(r.getData(), EMVTags.SFI);
                if (sfi != null && sfi.length == 1) {
                    listed = readDirectory(sfi[0] & 0xFF);
                }
            }
        }
        if (!listed) {
            selectByAIDList();
        }
        return card;
    }

    /**
     * Reads the PSE directory records and keeps the supported known applications.
     */
    private boolean readDirectory(int sfi) throws CardReaderException {
        boolean found = false;
        for (int rec = 1; rec <= 255; rec++) {
            // P2 puts the SFI in the top five bits and 100 in the low three, which marks P1 as a
            // record number: SFI 1 gives P2 0C. The loop stops at the first status other than
            // 9000, which ends the file.
            ABDUResponse r = send(0x00, 0xB2, rec, (sfi << 3) | 0x04, null, true);
            if (r.getStatusWord() != SW_OK) {
                break;
            }
            try {
                for (BERTLV record : BERTLV.parseList(r.getData())) {
                    if (!record.getTag().equals(EMVTags.RECORD_TEMPLATE)) {
                        continue;
                    }
                    for (BERTLV entry : BERTLV.parseList(record.getValueBytes())) {
                        if (!entry.getTag().equals(EMVTags.APPLICATION_TEMPLATE)) {
                            continue;
                        }
                        byte[] aid = EMVUtil.find(entry.getValueBytes(), EMVTags.AID_CARD);
                        if (aid != null && isSupported(aid)) {
                            EMVApplication app = new EMVApplication(new AID(aid));
                            store(app, entry.getValueBytes());
                            card.addApplication(app);
                            found = true;
                        }
                    }
                }
            } catch (IOException | IllegalArgumentException ex) {
                // A record that fails to parse is logged and skipped, and reading goes on with the
                // next record.
                Log.info("Bad PSE record " + rec + ": " + ex.getMessage());
            }
        }
        return found;
    }

    private void selectByAIDList() throws CardReaderException {
        for (KnownAIDList.KnownAID known : KnownAIDList.getKnownAIDs()) {
            if (!known.isSupported()) {
                continue;
            }
            boolean next = false;
            // Reset for each known AID. It holds, as hex strings, the DF names already returned
            // for that AID.
            java.util.Set<String> seen = new java.util.HashSet<String>();
            while (true) {
                ABDUResponse r = select(known.getAID().getAIDBytes(), next);
                // 6283 (application blocked) does not stop the search, so later matching
                // applications are still found.
                if (r.getStatusWord() != SW_OK && r.getStatusWord() != 0x6283) {
                    break;
                }
                byte[] df = EMVUtil.find(r.getData(), EMVTags.DEDICATED_FILE_NAME);
                // A card that offers the same application again ends the list.
                if (df == null || !known.getAID().matches(df, known.partialMatchAllowed())
                        || !seen.add(Util.byteArrayToHexString(df))) {
                    break;
                }
                // A blocked application (6283) is left out of the candidate list.
                if (r.getStatusWord() == SW_OK) {
                    EMVApplication app = new EMVApplication(new AID(df));
                    store(app, r.getData());
                    card.addApplication(app);
                }
                // With exact matching, or when the card returned exactly the known AID and not a
                // longer name, no further occurrence is asked for. Otherwise the next SELECT uses
                // P2 02.
                if (!known.partialMatchAllowed() || df.length == known.getAID().getAIDBytes().length) {
                    break;
                }
                next = true;
            }
        }
    }

    /**
     * Used for PSE directory entries. A partial match counts only for known AIDs that allow one.
     */
    private static boolean isSupported(byte[] aid) {
        for (KnownAIDList.KnownAID known : KnownAIDList.getKnownAIDs()) {
            if (known.isSupported() && known.getAID().matches(aid, known.partialMatchAllowed())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps every primitive object of the data, searching through constructed ones.
     */
    private static void store(EMVApplication app, byte[] data) {
        // Constructed objects are not kept themselves; only their primitive contents are, at any
        // depth. When a tag occurs twice the later value wins, because setData replaces it.
        // Malformed TLV becomes IllegalArgumentException.
        try {
            for (BERTLV tlv : BERTLV.parseList(data)) {
                if (tlv.getTag().isConstructed()) {
                    store(app, tlv.getValueBytes());
                } else {
                    app.setData(tlv.getTag(), tlv.getValueBytes());
                }
            }
        } catch (IOException ex) {
            throw new IllegalArgumentException("Malformed card data: " + ex.getMessage(), ex);
        }
    }

    /**
     * Selects the application (final SELECT) and keeps its FCI.
     *
     * @throws SmartCardException when the application is blocked (6283)
     * @throws CardReaderException on any other refusal
     */
    public void selectApplication(EMVApplication app) throws SmartCardException, CardReaderException {
        ABDUResponse r = select(app.getAID().getAIDBytes(), false);
        if (r.getStatusWord() == 0x6283) {
            throw new SmartCardException("Application blocked: " + app.getAID());
        }
        if (r.getStatusWord() != SW_OK) {
            throw new CardReaderException("SELECT " + app.getAID() + " failed: " + Integer.toHexString(r.getStatusWord()));
        }
        try {
            // A malformed FCI is reported as a reader error, not as an unchecked exception.
            store(app, r.getData());
        } catch (IllegalArgumentException ex) {
            throw new CardReaderException(ex.getMessage());
        }
        // The DF name in the FCI, when present, becomes the application's AID. Later commands and
        // toString then use the name the card returned.
        byte[] df = app.getData(EMVTags.DEDICATED_FILE_NAME);
        if (df != null) {
            app.setAID(new AID(df));
        }
        card.setSelectedApplication(app);
    }

    private EMVApplication selected() {
        return card.getSelectedApplication();
    }

    /**
     * Values of a DOL's items, concatenated: the terminal's data, else the card's, fitted to the
     * length; the TC hash value is the SHA-1 of the TDOL data.
     */
    private byte[] dolData(DOL dol) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (dol == null) {
            return out.toByteArray();
        }
        for (TagAndLength tal : dol.getTagAndLengthList()) {
            Tag tag = tal.getTag();
            byte[] v;
            // Built by a recursive call over the TDOL under these same rules, then fitted below
            // like any other item. A missing TDOL means an empty array is hashed.
            if (EMVTags.TC_HASH_VALUE.equals(tag)) {
                v = EMVUtil.sha1(dolData(selected().getTDOL()));
            } else {
                // Terminal data is looked up first, so a terminal value wins over a card value for
                // the same tag. When neither has the tag, v stays null and fit receives null.
                v = EMVTerminalProfile.findTerminalData(tag);
                if (v == null) {
                    v = selected().getData(tag);
                }
            }
            byte[] f = EMVTerminalProfile.fit(tag, v, tal.getLength());
            out.write(f, 0, f.length);
        }
        return out.toByteArray();
    }

    /**
     * GET PROCESSING OPTIONS with the PDOL data; keeps the AIP and AFL.
     */
    public void initiateApplicationProcessing() throws CardReaderException {
        EMVApplication app = selected();
        // An application without a PDOL gives empty data, so the command still carries an empty
        // command template.
        byte[] pdolData = dolData(app.getPDOL());
        ABDUResponse r = send(0x80, 0xA8, 0x00, 0x00, new BERTLV(EMVTags.COMMAND_TEMPLATE, pdolData).toBERTLVByteArray(), true);
        if (r.getStatusWord() != SW_OK) {
            throw new CardReaderException("GET PROCESSING OPTIONS failed: " + Integer.toHexString(r.getStatusWord()));
        }
        try {
            BERTLV tlv = BERTLV.read(new java.io.ByteArrayInputStream(r.getData()));
            byte[] v = tlv.getValueBytes();
            // Format 1: the value is the two-byte AIP followed by the AFL. For example, 7C 00 08
            // 01 01 00 gives AIP 7C00 and AFL 08010100.
            if (tlv.getTag().equals(EMVTags.RESPONSE_MESSAGE_TEMPLATE_1)) {
                if (v.length < 2) {
                    throw new CardReaderException("GET PROCESSING OPTIONS: no AIP");
                }
                app.setData(EMVTags.APPLICATION_INTERCHANGE_PROFILE, java.util.Arrays.copyOf(v, 2));
                app.setData(EMVTags.APPLICATION_FILE_LOCATOR, java.util.Arrays.copyOfRange(v, 2, v.length));
            } else if (tlv.getTag().equals(EMVTags.RESPONSE_MESSAGE_TEMPLATE_2)) {
                // Format 2: the value is a list of TLV objects, stored like any other card data.
                store(app, v);
            } else {
                throw new CardReaderException("GET PROCESSING OPTIONS: unexpected template " + tlv.getTag());
            }
        } catch (IOException | IllegalArgumentException ex) {
            throw new CardReaderException("GET PROCESSING OPTIONS: " + ex.getMessage());
        }
        // Set only after the response has been parsed, so a failed GET PROCESSING OPTIONS leaves
        // the application uninitialised.
        app.setInitializedOnICC(true);
    }

    /**
     * Reads the records the AFL names, keeps their data and the records marked for offline data
     * authentication; then the ATC and last online ATC when the card sets consecutive offline
     * limits.
     */
    public void readAdditionalData() throws CardReaderException {
        EMVApplication app = selected();
        byte[] afl = app.getData(EMVTags.APPLICATION_FILE_LOCATOR);
        if (afl != null) {
            // Each AFL entry is four bytes: the SFI in the top five bits, the first record, the
            // last record, and how many records from the first go into offline authentication.
            // Entry 08 01 03 02 reads records 1 to 3 of SFI 1 and adds records 1 and 2. Trailing
            // bytes short of a full entry are ignored.
            for (int i = 0; i + 4 <= afl.length; i += 4) {
                int sfi = (afl[i] & 0xFF) >> 3;
                int first = afl[i + 1] & 0xFF;
                int last = afl[i + 2] & 0xFF;
                int oda = afl[i + 3] & 0xFF;
                for (int rec = first; rec <= last; rec++) {
                    // Any refused record stops the whole read with an exception. Data stored from
                    // earlier records stays in place.
                    ABDUResponse r = send(0x00, 0xB2, rec, (sfi << 3) | 0x04, null, true);
                    if (r.getStatusWord() != SW_OK) {
                        throw new CardReaderException("READ RECORD " + sfi + "/" + rec + " failed: " + Integer.toHexString(r.getStatusWord()));
                    }
                    byte[] data = r.getData();
                    byte[] body;
                    try {
                        BERTLV tlv = BERTLV.read(new java.io.ByteArrayInputStream(data));
                        if (!tlv.getTag().equals(EMVTags.RECORD_TEMPLATE)) {
                            throw new CardReaderException("Record " + sfi + "/" + rec + " is not a record template");
                        }
                        body = tlv.getValueBytes();
                        store(app, body);
                    } catch (IOException | IllegalArgumentException ex) {
                        throw new CardReaderException("Record " + sfi + "/" + rec + ": " + ex.getMessage());
                    }
                    // rec - first counts from 0, so the first oda records of the range qualify.
                    if (rec - first < oda) {
                        // SFI 1-10: the record's value only; SFI 11-30: the whole record.
                        app.addStaticDataToAuthenticate(sfi <= 10 ? body : data);
                    }
                }
            }
        }
        // GET DATA failures are silent, so either counter may still be absent afterwards.
        if (app.getData(EMVTags.LOWER_CONSECUTIVE_OFFLINE_LIMIT) != null
                || app.getData(EMVTags.UPPER_CONSECUTIVE_OFFLINE_LIMIT) != null) {
            getData(EMVTags.APP_TRANSACTION_COUNTER);
            getData(EMVTags.LAST_ONLINE_ATC_REGISTER);
        }
    }

    /**
     * GET DATA of a two-byte tag; a refusal leaves the value absent.
     */
    private void getData(Tag tag) throws CardReaderException {
        byte[] t = tag.getTagBytes();
        // The two tag bytes go into P1 and P2, so the tag must have at least two bytes: a tag AB
        // CD gives P1 AB and P2 CD.
        ABDUResponse r = send(0x80, 0xCA, t[0] & 0xFF, t[1] & 0xFF, null, true);
        if (r.getStatusWord() == SW_OK) {
            // The value is taken from the tag's TLV in the response. A response without that tag
            // stores nothing.
            byte[] v = EMVUtil.find(r.getData(), tag);
            if (v != null) {
                selected().setData(tag, v);
            }
        }
    }

    public void readPINTryCounter() throws CardReaderException {
        getData(EMVTags.PIN_TRY_COUNTER);
    }

    /**
     * INTERNAL AUTHENTICATE with the card's DDOL (or the default: the unpredictable number); the
     * signed dynamic data it returns is kept for DDA.
     */
    public void internalAuthenticate() throws SmartCardException, CardReaderException {
        EMVApplication app = selected();
        DOL ddol = app.getDDOL();
        if (ddol == null) {
            // The default list is parsed from its hex text as one tag with length 4.
            ddol = new DOL(Util.fromHexString("9F3704"));
        }
        byte[] data = dolData(ddol);
        ABDUResponse r = send(0x00, 0x88, 0x00, 0x00, data, true);
        if (r.getStatusWord() != SW_OK) {
            throw new SmartCardException("INTERNAL AUTHENTICATE failed: " + Integer.toHexString(r.getStatusWord()));
        }
        try {
            BERTLV tlv = BERTLV.read(new java.io.ByteArrayInputStream(r.getData()));
            byte[] sdad;
            // In format 1 the signed data is the template's whole value. Otherwise it is searched
            // for by its tag anywhere in the response.
            if (tlv.getTag().equals(EMVTags.RESPONSE_MESSAGE_TEMPLATE_1)) {
                sdad = tlv.getValueBytes();
            } else {
                sdad = EMVUtil.find(r.getData(), EMVTags.SIGNED_DYNAMIC_APPLICATION_DATA);
            }
            if (sdad != null) {
                // The DDOL data that was sent is kept with the signed data. A response without
                // signed data leaves any earlier value in place.
                app.setSignedDynamicApplicationData(new SignedDynamicApplicationData(app, sdad, data));
            }
        } catch (IOException ex) {
            throw new SmartCardException("INTERNAL AUTHENTICATE: " + ex.getMessage());
        }
    }

    /**
     * EXTERNAL AUTHENTICATE with the issuer's cryptogram and optional proprietary data.
     *
     * @throws CardReaderException when the card does not accept it
     */
    public void externalAuthenticate(byte[] cryptogram, byte[] proprietary) throws CardReaderException {
        // The flag is set before the command is sent, so it stays set even when the card refuses.
        selected().getTransactionStatusInformation().setIssuerAuthenticationWasPerformed(true);
        // No Le byte is sent, because the command expects only a status word.
        ABDUResponse r = send(0x00, 0x82, 0x00, 0x00, EMVUtil.concat(cryptogram, proprietary), false);
        if (r.getStatusWord() != SW_OK) {
            throw new CardReaderException("EXTERNAL AUTHENTICATE failed: " + Integer.toHexString(r.getStatusWord()));
        }
    }

    public byte[] getChallenge() throws SmartCardException, CardReaderException {
        ABDUResponse r = send(0x00, 0x84, 0x00, 0x00, null, true);
        // The challenge must be exactly eight bytes, the size the enciphered PIN message gives it.
        if (r.getStatusWord() != SW_OK || r.getData().length != 8) {
            throw new SmartCardException("GET CHALLENGE failed: " + Integer.toHexString(r.getStatusWord()));
        }
        return r.getData();
    }

    /**
     * PIN block of format 2 (ISO 9564 for ICC): 2N, the digits, F padding, 8 bytes.
     */
    static byte[] pinBlock(int pin) {
        String digits = Integer.toString(pin);
        // Control nibble 2, then the digit count in hex. PIN 1234 gives 241234 followed by ten
        // F's: 241234FFFFFFFFFF.
        StringBuilder sb = new StringBuilder("2").append(Integer.toHexString(digits.length()).toUpperCase()).append(digits);
        while (sb.length() < 16) {
            sb.append('F');
        }
        return Util.fromHexString(sb.toString());
    }

    /**
     * VERIFY with the PIN in plaintext, or enciphered with the ICC PIN encipherment key (else the
     * ICC key) over 7F, the PIN block, the card's challenge and random padding (EMV Book 2, 7.1).
     *
     * @throws PinTryException when the PIN is wrong (63Cx) or the PIN is blocked (6983, 6984)
     */
    public void verifyPIN(int pin, boolean plaintext, byte[] challenge) throws SmartCardException, CardReaderException {
        byte[] block = pinBlock(pin);
        byte[] data;
        if (plaintext) {
            data = block;
        } else {
            EMVPublicKey key = pinKey();
            if (key == null || key.getModulus() == null) {
                throw new SmartCardException("No ICC key to encipher the PIN");
            }
            byte[] mod = key.getModulus();
            // 7F, the PIN block and the challenge take 1 + 8 + 8 = 17 bytes, so the random pad
            // makes the message exactly the modulus length. A 128-byte modulus gets 111 pad bytes,
            // assuming an eight-byte challenge.
            byte[] pad = new byte[mod.length - 17];
            new SecureRandom().nextBytes(pad);
            byte[] msg = EMVUtil.concat(new byte[]{0x7F}, block, challenge, pad);
            // Raw RSA: the message, read as an unsigned integer, is raised to the public exponent
            // modulo the modulus.
            BigInteger c = new BigInteger(1, msg).modPow(new BigInteger(1, key.getExponent()), new BigInteger(1, mod));
            data = fitted(c.toByteArray(), mod.length);
        }
        // P2 80 marks a plaintext PIN and 88 an enciphered one. No Le is sent.
        ABDUResponse r = send(0x00, 0x20, 0x00, plaintext ? 0x80 : 0x88, data, false);
        int sw = r.getStatusWord();
        if (sw == SW_OK) {
            return;
        }
        // The low nibble is the number of tries left: 63C2 reports two.
        if ((sw & 0xFFF0) == 0x63C0) {
            throw new PinTryException(sw & 0x0F, "Wrong PIN");
        }
        if (sw == 0x6983 || sw == 0x6984) {
            throw new PinTryException(0, "PIN blocked");
        }
        throw new SmartCardException("VERIFY failed: " + Integer.toHexString(sw));
    }

    private static byte[] fitted(byte[] b, int len) {
        // Keeps the rightmost len bytes and pads with zeros on the left. A 129-byte BigInteger
        // array with a leading sign byte 00 loses that byte, and a 127-byte array gains a leading
        // zero.
        byte[] r = new byte[len];
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, r, len - n, n);
        return r;
    }

    private EMVPublicKey pinKey() {
        EMVApplication app = selected();
        // The ICC public key comes through the certificate object built from the stored
        // certificate. The result is null when the card has no ICC certificate.
        ICCPublicKeyCertificate icc = app.getICCPublicKeyCertificate();
        return icc == null ? null : icc.getICCPublicKey();
    }

    /**
     * GENERATE AC with the DOL's data; keeps the cryptogram information data, ATC, cryptogram and
     * issuer application data the card returns.
     *
     * @throws SmartCardException when the card refuses the command
     */
    public void generateAC(DOL dol, TerminalACType type) throws SmartCardException, CardReaderException {
        EMVApplication app = selected();
        // P1 carries the code of the requested cryptogram type. The command data is built from
        // whichever DOL the caller passes.
        ABDUResponse r = send(0x80, 0xAE, type.getCode() & 0xFF, 0x00, dolData(dol), true);
        if (r.getStatusWord() != SW_OK) {
            throw new SmartCardException("GENERATE AC failed: " + Integer.toHexString(r.getStatusWord()));
        }
        try {
            BERTLV tlv = BERTLV.read(new java.io.ByteArrayInputStream(r.getData()));
            byte[] v = tlv.getValueBytes();
            if (tlv.getTag().equals(EMVTags.RESPONSE_MESSAGE_TEMPLATE_1)) {
                // Format 1 needs at least 11 bytes: CID (1), ATC (2) and cryptogram (8). Anything
                // beyond those is issuer application data.
                if (v.length < 11) {
                    throw new SmartCardException("GENERATE AC: response too short");
                }
                app.setData(EMVTags.CRYPTOGRAM_INFORMATION_DATA, java.util.Arrays.copyOf(v, 1));
                app.setData(EMVTags.APP_TRANSACTION_COUNTER, java.util.Arrays.copyOfRange(v, 1, 3));
                app.setData(EMVTags.APPLICATION_CRYPTOGRAM, java.util.Arrays.copyOfRange(v, 3, 11));
                if (v.length > 11) {
                    app.setData(EMVTags.ISSUER_APPLICATION_DATA, java.util.Arrays.copyOfRange(v, 11, v.length));
                }
            } else if (tlv.getTag().equals(EMVTags.RESPONSE_MESSAGE_TEMPLATE_2)) {
                store(app, v);
            } else {
                throw new SmartCardException("GENERATE AC: unexpected template " + tlv.getTag());
            }
        } catch (IOException | IllegalArgumentException ex) {
            throw new SmartCardException("GENERATE AC: " + ex.getMessage());
        }
        // Set only after a successful, well-formed response.
        app.getTransactionStatusInformation().setCardRiskManagementWasPerformed(true);
    }
}
