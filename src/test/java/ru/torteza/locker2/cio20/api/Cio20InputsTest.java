package ru.torteza.locker2.cio20.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Set;

import org.junit.jupiter.api.Test;

class Cio20InputsTest {

    @Test
    void inputsReplyGivesTheLinesThatReadOne() throws Exception {
        assertEquals(Set.of(1, 3), Cio20Api.parseInputs("inputs=01010000000000000000"));
        assertThrows(IOException.class, () -> Cio20Api.parseInputs("OK"));
    }
}
