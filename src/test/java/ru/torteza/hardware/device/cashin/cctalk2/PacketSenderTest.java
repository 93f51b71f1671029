/*
 * A PacketSender whose port replies with only CR LF returns an empty array for command 0x0C rather
 * than failing.
 */
package ru.torteza.hardware.device.cashin.cctalk2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import ru.torteza.io.ReplyPort;

class PacketSenderTest {

    @Test
    void replyOfOnlyTheLineTerminatorGivesNoData() throws IOException {
        PacketSender sender = new PacketSender(new ReplyPort("\r\n".getBytes()), Logger.getLogger("cashin"));
        assertEquals(0, sender.sendCommand(0x0C, 0, 100).length);
    }
}
