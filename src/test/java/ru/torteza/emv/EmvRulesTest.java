/*
 * Checks parsing and encoding of EMV building blocks without a card: the amounts and rules of a
 * CVM list, terminal data cut to DOL lengths, risk-management lookup by exact and partial AID, and
 * the bit layouts of the TVR, issuer script results and the priority indicator. The terminal
 * profile and the risk list are set through static calls, so each test sets up the state it reads.
 */
package ru.torteza.emv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.torteza.iso7816.TagAndLength;
import ru.torteza.lookup.RiskManagementAIDList;
import ru.torteza.util.Util;

class EmvRulesTest {

    @Test
    void cvmListRulesInOrderWithAmountsAndFlags() {
        // X = 1000, Y = 0; enciphered PIN online if supported (apply next on failure),
        // signature always, no CVM always.
        CVMList list = new CVMList(Util.fromHexString("000003E800000000" + "4203" + "1E00" + "1F00"));
        List<CVRule> rules = list.getCvRules();
        assertEquals(3, rules.size());
        CVRule pin = rules.get(0);
        assertTrue(pin.encipheredPINVerifiedOnline());
        // Bit 40 set in 42 means a failure moves on to the next rule, so this is false.
        assertFalse(pin.failCardholderVerificationIfThisCVMIsUnsuccessful());
        assertEquals(3, pin.getConditionCode());
        assertEquals(1000, pin.getAmountFieldX());
        // 1E has bit 40 clear, so getMethod gives the whole byte and a failure of this rule ends
        // cardholder verification.
        assertEquals(0x1E, rules.get(1).getMethod());
        assertTrue(rules.get(1).failCardholderVerificationIfThisCVMIsUnsuccessful());
        // A method byte of 40 has its low six bits zero, which is the fail-CVM method whether or
        // not bit 40 is set.
        assertTrue(new CVRule((byte) 0x40, (byte) 0, 0, 0).failCVMProcessing());
    }

    @Test
    void terminalDataFitsDolLengths() {
        EMVTerminalProfile.init(12345, 0, (byte) 0x00);
        // With length 6, the numeric amount is twelve digits, so 12345 is padded on the left to
        // 000000012345.
        assertEquals("000000012345", Util.byteArrayToHexString(
                EMVTerminalProfile.getTerminalResidentData(new TagAndLength(EMVTags.AMOUNT_AUTHORISED_NUMERIC, 6))));
        // numeric values keep their rightmost digits, binary ones their leftmost bytes
        assertEquals("012345", Util.byteArrayToHexString(
                EMVTerminalProfile.getTerminalResidentData(new TagAndLength(EMVTags.AMOUNT_AUTHORISED_NUMERIC, 3))));
        // 12345 is 00003039 as four binary bytes, and the leftmost two kept for length 2 are 0000.
        assertEquals("0000", Util.byteArrayToHexString(
                EMVTerminalProfile.getTerminalResidentData(new TagAndLength(EMVTags.AMOUNT_AUTHORISED_BINARY, 2))));
        // Setting the flag on the profile's TVR shows up in its resident data, so both read the
        // same results; the flag is bit 80 of the fourth byte, giving 0000008000.
        EMVTerminalProfile.getTerminalVerificationResults().setTransactionExceedsFloorLimit(true);
        assertEquals("0000008000", Util.byteArrayToHexString(
                EMVTerminalProfile.getTerminalResidentData(new TagAndLength(EMVTags.TERMINAL_VERIFICATION_RESULTS, 5))));
        // Only the length is checked, since the value is unpredictable.
        assertEquals(4, EMVTerminalProfile.getUnpredictableNumber().length);
    }

    @Test
    void riskManagementMatchesExactAndPartialAids() throws Exception {
        // A default plus two entries: the partial entry A000000003 matches longer AIDs that start
        // with it, and the exact entry matches only A0000000041010.
        String xml = "<terminalRiskManagement>"
                + "<default terminalFloorLimit='1' thresholdValue='0' targetPercentage='0' maximumTargetPercentage='0'/>"
                + "<appRM AID='A000000003' Supported='true' ASI='PARTIAL_MATCH' Name='V' Description=''"
                + " terminalFloorLimit='5000' thresholdValue='1000' targetPercentage='20' maximumTargetPercentage='50'/>"
                + "<appRM AID='A0000000041010' Supported='true' ASI='EXACT_MATCH' Name='M' Description=''"
                + " terminalFloorLimit='7000' thresholdValue='0' targetPercentage='0' maximumTargetPercentage='0'/>"
                + "</terminalRiskManagement>";
        RiskManagementAIDList.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(5000, RiskManagementAIDList.searchTRM(Util.fromHexString("A0000000031010")).getTerminalFloorLimit());
        assertEquals(7000, RiskManagementAIDList.searchTRM(Util.fromHexString("A0000000041010")).getTerminalFloorLimit());
        // This AID is one byte longer than the exact entry, so it falls through to the default,
        // whose floor limit is 1.
        TRMProperties def = RiskManagementAIDList.searchTRM(Util.fromHexString("A000000004101001"));
        assertEquals(1, def.getTerminalFloorLimit());
        // An AID matching neither entry gets the very same default object, not an equal one.
        assertSame(def, RiskManagementAIDList.searchTRM(Util.fromHexString("A0000006581010")));
    }

    @Test
    void profileBitsOfTheTransaction() {
        TerminalVerificationResults tvr = new TerminalVerificationResults();
        tvr.setICCDataMissing(true);
        tvr.setPinTryLimitExceeded(true);
        tvr.setIssuerAuthenticationFailed(true);
        // Each setter sets one bit: ICC data missing is 20 in byte 1, PIN try limit exceeded is 20
        // in byte 3, and issuer authentication failed is 40 in byte 5.
        assertArrayEquals(Util.fromHexString("2000200040"), tvr.toByteArray());
        IssuerScriptResult r = new IssuerScriptResult();
        r.setId(Util.fromHexString("01020304"));
        r.increment();
        r.increment();
        r.setResult(false);
        // The first byte 12 holds the failed result in its high nibble 1 and the two increments in
        // its low nibble 2; the four id bytes follow.
        assertEquals("1201020304", Util.byteArrayToHexString(r.getBytes()));
        assertEquals(15, new ApplicationPriorityIndicator((byte) 0x81).getSelectionPriority());
        // The low four bits of 80 are zero, and for that byte isPriorityAssigned is false.
        assertFalse(new ApplicationPriorityIndicator((byte) 0x80).isPriorityAssigned());
        // A new application has no CVM list, and the getter returns null rather than an empty
        // list.
        assertNull(new EMVApplication().getCVMList());
    }
}
