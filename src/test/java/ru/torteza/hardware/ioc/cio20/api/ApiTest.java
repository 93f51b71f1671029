package ru.torteza.hardware.ioc.cio20.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class ApiTest {

    /**
     * The board answers "inputs=" with one character per line, leftmost first; the serial port
     * needs the native library, so the answer's value is parsed alone.
     */
    @Test
    void lineCharactersBecomeBitsFromTheLeft() throws Exception {
        Method parse = Api.class.getDeclaredMethod("createBitMap", String.class);
        parse.setAccessible(true);
        Api api = new Api(null, org.apache.log4j.Logger.getLogger("test"));
        assertEquals(10, parse.invoke(api, "0101"));
        assertEquals((1 << 20) - 1, parse.invoke(api, "11111111111111111111"));
        assertEquals(0, parse.invoke(api, "0x0-"));
    }

    @Test
    void timeoutOutsideTheRangeIsRefused() {
        Api api = new Api(null, org.apache.log4j.Logger.getLogger("test"));
        assertThrows(IllegalArgumentException.class, () -> api.setTimeout(10001));
        api.setTimeout(200);
    }
}
