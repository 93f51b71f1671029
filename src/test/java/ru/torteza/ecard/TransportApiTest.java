/*
 * Checks the e-card file transport. sendRequest writes a Request as XML to a given path, and
 * getResponse reads a Response from a file and removes that file.
 */
package ru.torteza.ecard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.ecard.model.Detail;
import ru.torteza.ecard.model.Request;
import ru.torteza.ecard.model.Response;

class TransportApiTest {

    @TempDir
    Path dir;

    @Test
    void requestIsWrittenAndResponseRead() throws Exception {
        Request request = new Request();
        request.setRequestId("0000000A");
        request.setDetail(new Detail());
        request.getDetail().setReqAction("Start_of_card_service");
        File in = dir.resolve("in.xml").toFile();
        // The request's id and action appear as the RequestID and ReqAction attributes of the XML
        // written.
        TransportApi.sendRequest(request, in.getPath());
        String written = new String(Files.readAllBytes(in.toPath()), StandardCharsets.UTF_8);
        assertTrue(written.contains("RequestID=\"0000000A\""), written);
        assertTrue(written.contains("ReqAction=\"Start_of_card_service\""), written);

        File out = dir.resolve("out.xml").toFile();
        // A hand-written response with an error status, code, text and a display amount, nested as
        // DETAIL, ERROR_CODE, ERROR_TEXT, DISPLAY and AMOUNT_PARAMETER elements.
        Files.write(out.toPath(), ("<RESPONSE RequestID=\"0000000A\"><DETAIL RespStatus=\"Error\">"
                + "<ERROR_CODE>0x1A</ERROR_CODE><ERROR_TEXT>The SBSK is inaccessible.</ERROR_TEXT>"
                + "<DISPLAY><AMOUNT_PARAMETER Type=\"MinAmount\" Value=\"10.00\"/></DISPLAY>"
                + "</DETAIL></RESPONSE>").getBytes(StandardCharsets.UTF_8));
        Response response = TransportApi.getResponse(out.getPath());
        // getResponse removes the file once it has read it.
        assertFalse(out.exists());
        assertEquals("Error", response.getDetail().getRespStatus());
        // The text of elements such as ERROR_CODE is reached through getValue, and the amount
        // parameters come back as a list, here with one entry.
        assertEquals("0x1A", response.getDetail().getErrorCode().getValue());
        assertEquals("The SBSK is inaccessible.", response.getDetail().getErrorText().getValue());
        assertEquals("10.00", response.getDetail().getDisplay().getAmountParameter().get(0).getValue());
    }
}
