/*
 * Wraps one connection in request/response calls for a board family: command 132 reads per-line
 * states and command 130 opens one line. The board address sent is board plus baseIndex, and line
 * numbers are 0-based here but sent 1-based. lineCount caps how many lines a state reply yields.
 * open, isOpen and close only forward to the underlying connection.
 */
package ru.torteza.locker2.voung.api;

import java.io.IOException;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.io.ByteUtil;
import ru.torteza.io2.Connection;
import ru.torteza.io2.NotOpenException;

public class Api {
    private static final Logger LOG = LoggerFactory.getLogger("ru.torteza.locker2.ay.api.Api");
    private final ApiTransport transport;
    private final int lineCount;

    public Api(Connection port, int lineCount) {
        transport = new ApiTransport(port);
        this.lineCount = lineCount;
    }

    public final void open() throws NotOpenException {
        transport.getConnection().open();
    }

    public final boolean isOpen() {
        return transport.getConnection().isOpen();
    }

    public final void close() {
        transport.getConnection().close();
    }

    public SortedSet<Integer> readLineStates(int board, int baseIndex) throws IOException {
        // For example, board 2 with baseIndex 1 is addressed as 3.
        final byte[] resp = transport.execute(new Request(board + baseIndex, 132));
        return parseFreeLines(resp, this.lineCount);
    }

    public boolean openLine(int board, int baseIndex, int line) throws IOException {
        final byte[] resp = transport.execute(new Request(board + baseIndex, 130, ByteUtil.fromInts(line + 1), 3));
        LOG.info("Open result: {}", ByteUtil.toHexString(resp));
        // A zero third reply byte means success; a reply shorter than three bytes throws an index
        // error.
        return resp[2] == 0;
    }

    // Линия свободна, если её байт ответа (после двух байт заголовка) равен нулю
    static SortedSet<Integer> parseFreeLines(byte[] bytes, int lineCount) {
        final SortedSet<Integer> result = new TreeSet<>();
        // The loop stops at the smaller of the reply length minus two and lineCount; for example,
        // the reply {h,h,0,1,0} gives {0,2}, and a reply of two bytes or fewer gives an empty set.
        for (int c = 0; c < bytes.length - 2 && ((c < lineCount)); c++) {
            if (bytes[c + 2] == 0) {
                result.add(c);
            }
        }
        return result;
    }
}
