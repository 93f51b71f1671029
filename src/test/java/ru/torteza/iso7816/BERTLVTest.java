package ru.torteza.iso7816;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.torteza.util.Util;

class BERTLVTest {

    @Test
    void roundTripShortLongAndMultiByteTags() throws IOException {
        byte[] big = new byte[300];
        big[299] = 7;
        BERTLV tlv = new BERTLV(new Tag("9F4B"), big);
        byte[] enc = tlv.toBERTLVByteArray();
        assertEquals("9F4B82012C", Util.byteArrayToHexString(enc).substring(0, 10));
        BERTLV back = BERTLV.read(new ByteArrayInputStream(enc));
        assertEquals(new Tag("9F4B"), back.getTag());
        assertArrayEquals(big, back.getValueBytes());

        assertEquals("5A021234", Util.byteArrayToHexString(new BERTLV(new Tag("5A"), Util.fromHexString("1234")).toBERTLVByteArray()));
        assertEquals("9F1A81800000", Util.byteArrayToHexString(new BERTLV(new Tag("9F1A"), new byte[128]).toBERTLVByteArray()).substring(0, 12));
    }

    @Test
    void listSkipsPaddingAndRejectsTruncation() throws IOException {
        List<BERTLV> list = BERTLV.parseList(Util.fromHexString("70035A01110000FF9F360200 05"));
        assertEquals(2, list.size());
        assertTrue(list.get(0).getTag().isConstructed());
        assertEquals(new Tag("9F36"), list.get(1).getTag());
        assertThrows(IOException.class, () -> BERTLV.read(new ByteArrayInputStream(Util.fromHexString("5A0512"))));
    }

    @Test
    void aidMatchingExactAndPartial() {
        AID visa = new AID("A000000003");
        byte[] card = Util.fromHexString("A0000000031010");
        assertTrue(visa.matches(card, true));
        assertEquals(false, visa.matches(card, false));
        assertTrue(new AID(card).matches(card, false));
        assertEquals(false, new AID("A0000000041010").matches(card, true));
    }
}
