package ru.torteza.hardware.device.print.kkm.tfa.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * How the TFA driver handles a result code it cannot mend: a code with no line in errorhandle
 * is only logged.
 */
class ErrorHandlerTest {

    @Test
    void codeWithoutHandlerIsLogged() {
        // 3 is an ordinary device code that errorhandle does not list
        assertEquals(ErrorHandler.HandleType.Log, ErrorHandler.getHandleType(3));
    }
}
