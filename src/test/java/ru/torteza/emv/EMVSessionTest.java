/*
 * Drives one EMV session against a scripted card and checks what each step leaves in the
 * application. The card is a map from exact command hex to response hex. GENERATE AC and VERIFY
 * are answered by prefix, and every other command gets 6D00. The calls run in the order the
 * session needs them: initCard, selectApplication, initiateApplicationProcessing,
 * readAdditionalData, generateAC, verifyPIN. After the last two, the test compares the last entry
 * of sent with the exact bytes expected.
 */
package ru.torteza.emv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.torteza.common.PinTryException;
import ru.torteza.common.SmartCard;
import ru.torteza.hdw.dev.crd.ABDUResponse;
import ru.torteza.hdw.dev.crd.ApduChannel;
import ru.torteza.lookup.KnownAIDList;
import ru.torteza.util.Util;

/**
 * A card that answers a fixed set of APDUs; the session's commands must match them byte for byte.
 */
class EMVSessionTest {

    @Test
    void selectionByAidListThenProcessingAndFirstAC() throws Exception {
        // Only the partial-match AID A000000003 is known, so once the directory select below
        // answers 6A82, the session has to select that AID by name.
        KnownAIDList.load(new ByteArrayInputStream(("<aids><app AID='A000000003' Supported='true'"
                + " ASI='PARTIAL_MATCH' Name='V' Description=''/></aids>").getBytes(StandardCharsets.UTF_8)));
        Map<String, String> card = new LinkedHashMap<String, String>();
        card.put("00A404000E315041592E5359532E444446303100", "6A82");
        card.put("00A4040005A00000000300", "6F870CE7C97BF0BBA94627E43042C1D81A");
        // The next-occurrence select of the same partial AID answers 6A82, which ends the search
        // with one candidate, A0000000031010, selected in full on the next line.
        card.put("00A4040205A00000000300", "6A82");
        card.put("00A4040007A000000003101000", "6F148407A0000000031010A509500456495341870101" + "9000");
        // AIP 5C00, AFL: SFI 1 record 1
        card.put("80A8000002830000", "80065C0008010100" + "9000");
        // The one record the AFL names carries the PAN that is checked after readAdditionalData.
        card.put("00B2010C00", "70105A0847617390010100105F2403251231" + "9000");
        List<String> sent = new ArrayList<String>();
        ApduChannel ch = new ApduChannel() {
            @Override
            public byte[] getAtr() {
                return new byte[]{0x3B};
            }

            @Override
            public ABDUResponse transmit(byte[] apdu) {
                String cmd = Util.byteArrayToHexString(apdu);
                sent.add(cmd);
                // GENERATE AC and VERIFY are matched by prefix because their data varies with the
                // call; the last eight data bytes of this reply are the cryptogram checked at the
                // end.
                if (cmd.startsWith("80AE")) {
                    return new ABDUResponse(Util.fromHexString("800B8000011122334455667788" + "9000"));
                }
                // 63C2 is what makes verifyPIN throw PinTryException with two tries left.
                if (cmd.startsWith("0020")) {
                    return new ABDUResponse(Util.fromHexString("63C2"));
                }
                String r = card.get(cmd);
                return new ABDUResponse(Util.fromHexString(r == null ? "6D00" : r));
            }
        };
        // The amount 1000 set here is the value that fills the six-byte 9F02 entry of the DOL
        // passed to generateAC.
        EMVTerminalProfile.init(1000, 0, (byte) 0);
        EMVSession session = EMVSession.startSession(new SessionProcessingEnv(), ch);
        SmartCard sc = session.initCard();
        assertEquals(1, sc.getApplications().size());
        EMVApplication app = sc.getApplications().iterator().next();
        session.selectApplication(app);
        assertEquals("VISA", app.getLabel());
        assertEquals(15, app.getApplicationPriorityIndicator().getSelectionPriority());
        session.initiateApplicationProcessing();
        assertTrue(app.isInitializedOnICC());
        session.readAdditionalData();
        assertEquals("4761739001010010", app.getPAN().getPanAsString());
        session.generateAC(new DOL(Util.fromHexString("9F0206")), TerminalACType.ARQC);
        // Header 80AE8000, length 06, then 1000 as twelve digits 000000001000 for the six-byte
        // 9F02 entry, then Le 00.
        assertEquals("80AE80000600000000100000", sent.get(sent.size() - 1));
        assertEquals(CardACType.ARQC, app.getCryptogramInformationData().getAcType());
        assertEquals("1122334455667788", Util.byteArrayToHexString(app.getApplicationCryptogram()));
        PinTryException wrong = assertThrows(PinTryException.class, () -> session.verifyPIN(1234, true, null));
        assertEquals(2, wrong.getTriesLeft());
        // The eight-byte PIN block is 24 1234 FFFFFFFFFF: control nibble 2, PIN length 4, the
        // digits 1234, then F padding.
        assertEquals("0020008008241234FFFFFFFFFF", sent.get(sent.size() - 1));
    }
}
