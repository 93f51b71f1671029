/*
 * Runs one PortSearchTask over COM9 with two stub descriptions, crd and epp, and expects call to
 * return null, so neither stub counts as found on a port where nothing answers.
 */
package ru.torteza.hardware.crd.stub.search;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.AcceptAllFilter;
import ru.torteza.hardware.search.PortSearchTask;
import ru.torteza.io.serial.SerialPort;

class SearchableTest {

    @Test
    void stubsOnAPortWhereNothingAnswersAreNotFound() throws Exception {
        List<DeviceDescription> stubs = List.of(new DeviceDescription("crd", "stub", "STUB"),
                new DeviceDescription("epp", "stub", "STUB"));
        assertNull(new PortSearchTask(new SerialPort("COM9"), stubs, null, new AcceptAllFilter(), null, 5, true).call());
    }
}
