/*
 * Calls StubConnector.verify for service 7 with a single input "id1" = "10" and expects an Ok
 * result.
 */
package ru.torteza.srv.connector.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import ru.torteza.input.model.InputElement;
import ru.torteza.reference.service.Service;
import ru.torteza.srv.api.verify.VerifyResultType;

class StubConnectorTest {

    @Test
    void verifyAnswersOkForId1Ten() throws Exception {
        // The map key and the InputElement carry the same id, "id1".
        assertEquals(VerifyResultType.Ok, new StubConnector().verify(new Service(7),
                Collections.singletonMap("id1", new InputElement("id1", "10"))).getResultType());
    }
}
