/*
 * Feeds a KeyEventDecoder Linux input events that are built as raw little-endian structs. It
 * checks two things: that the struct parses, and that Alt plus keypad digit presses followed by
 * Enter reach the registered listener as one barcode string.
 */
package ru.torteza.hardware.device.scanner.keyboard.event.newland;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.torteza.hardware.device.scanner.ScanDataListener;
import ru.torteza.hardware.device.scanner.keyboard.event.evdev.InputEvent;

class KeyEventDecoderTest {

    @Test
    void altKeypadPressesFromRawEventsGiveTheBarcode() throws Exception {
        KeyEventDecoder decoder = new KeyEventDecoder();
        List<String> data = new ArrayList<>();
        decoder.addListener(new ScanDataListener() {
            @Override
            public void onData(String d) {
                data.add(d);
            }

            @Override
            public void onStatus(boolean status) {
            }
        });
        // Alt + keypad 5,1 is char 51 ('3'), Alt + keypad 5,2 is '4', then Enter
        for (int code : new int[]{56, 76, 79, 56, 76, 80, 28}) {
            // Every code goes out as a press (value 1) and then a release (value 0), both of type
            // 1, so Alt is already released when its keypad digits arrive.
            decoder.onInputEvent(event(1, code, 1));
            decoder.onInputEvent(event(1, code, 0));
        }
        // An empty task run with invokeAndWait returns only after every task queued earlier on the
        // AWT event queue has run, so listener calls posted there are done before the assertion.
        EventQueue.invokeAndWait(() -> { });
        assertEquals(List.of("34"), data);
    }

    @Test
    void parseReadsTheLittleEndianStruct() {
        // The negative value checks that the last field is read as a signed int, and 0x1234 checks
        // that the code is not byte-swapped.
        InputEvent e = event(4, 0x1234, -2);
        assertEquals(4, e.getType());
        assertEquals(0x1234, e.getCode());
        assertEquals(-2, e.getValue());
    }

    private static InputEvent event(int type, int code, int value) {
        ByteBuffer b = ByteBuffer.allocate(InputEvent.STRUCT_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The two longs fill the timestamp fields ahead of type, code and value; nothing checks
        // them.
        b.putLong(1700000000L).putLong(5L).putShort((short) type).putShort((short) code).putInt(value);
        b.flip();
        // asShortBuffer keeps the little-endian order set on the byte buffer, and flip has put the
        // position back at 0.
        return InputEvent.parse(b.asShortBuffer(), "/dev/input/event0");
    }
}
