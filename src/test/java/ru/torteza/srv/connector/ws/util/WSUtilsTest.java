/*
 * Checks WSUtils conversions between the local model and the web-service stub types. An
 * InputElement map goes to a stub list and back, keeping titles, original value and flags.
 * clearTabs strips tab characters from a copy of Z-report data and leaves the source untouched.
 * TimeAdapter turns time-of-day text into a value and back in HH:mm:ss form.
 */
package ru.torteza.srv.connector.ws.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.torteza.input.model.InputElement;
import ru.torteza.srv.connector.ZReportInfo;

class WSUtilsTest {

    @Test
    void inputElementsGoToTheServerFormAndBack() {
        InputElement ie = new InputElement("acc", "Account", "123", "1-2-3", 4);
        ie.setOriginalValue("0123");
        // The stub InputElement has the same simple name as the model class, so it is written
        // fully qualified.
        List<ru.torteza.srv.connector.ws.stub.advanced.InputElement> stubs =
                WSUtils.inputElementsToStub(Collections.singletonMap("acc", ie));
        Map<String, InputElement> back = WSUtils.stubToInputElements(stubs);
        InputElement r = back.get("acc");
        assertEquals("Account", r.getKeyTitle());
        assertEquals("1-2-3", r.getValueTitle());
        assertEquals("0123", r.getOriginalValue());
        assertEquals(4, r.getFlags());
        // A null map gives null, not an empty list.
        assertNull(WSUtils.inputElementsToStub(null));
    }

    @Test
    void zReportTextLosesItsTabsOnlyInTheCopy() {
        ZReportInfo info = new ZReportInfo();
        info.setKkmSerial("12\t34");
        Map<String, String> attrs = new HashMap<>();
        attrs.put("shift", "\t7");
        info.setAttributes(attrs);
        ZReportInfo sent = WSUtils.clearTabs(new ZReportInfo[]{info})[0];
        assertEquals("1234", sent.getKkmSerial());
        assertEquals("7", sent.getAttributes().get("shift"));
        // The original still holds its tab, so clearTabs must work on copies rather than on the
        // objects passed in.
        assertEquals("12\t34", info.getKkmSerial());
    }

    @Test
    void timeOfDayTravelsAsHoursMinutesSeconds() throws Exception {
        TimeAdapter adapter = new TimeAdapter();
        assertEquals("23:05:09", adapter.marshal(adapter.unmarshal("23:05:09")));
        // Fractional seconds and a zone offset are dropped: "08:00:00.000+03:00" comes back as
        // "08:00:00".
        assertEquals("08:00:00", adapter.marshal(adapter.unmarshal("08:00:00.000+03:00")));
        // Empty text parses to null.
        assertNull(adapter.unmarshal(""));
    }
}
