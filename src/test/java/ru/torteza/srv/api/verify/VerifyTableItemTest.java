/*
 * Writes a VerifyTableItem holding one VerifyDataItem into a byte array with Java serialization
 * and reads it back. The check on the nested item's value fails if the table item or its data
 * items cannot be written or restored.
 */
package ru.torteza.srv.api.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class VerifyTableItemTest {

    @Test
    void aTableItemWithLinesSerializes() throws Exception {
        // The second argument is null, so the round trip must also handle that value left empty.
        VerifyTableItem item = new VerifyTableItem("Debt", null,
                new VerifyDataItem[] {new VerifyDataItem(ArgumentType.Out, "acc", "Account", "123", "123")});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream, which flushes it, before the bytes are read back.
        // Without the close, buffered data might be missing from the array.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(item);
        }
        VerifyTableItem read = (VerifyTableItem) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("123", read.getDataItems()[0].getValue());
    }
}
