/*
 * Builds three payments of one service, runs them through the exporter's inner unload task into a
 * temporary directory, and checks two things: the order of the returned array, and the written
 * file, with its date header on the first line and its rows by operation id.
 */
package ru.torteza.module.input.admin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.operation.Operation;
import ru.torteza.reference.service.Service;

/**
 * J30: the service menu's payment export writes the queued payments to a "#"-separated file, day
 * by day and by sum band, and hands back the payments it wrote (the sync thread then drops them
 * from the queue).
 */
class PaymentsExportTest {

    /**
     * A positive kopeck amount goes into a keeper as one payback sum. Zero leaves the operation
     * with no keeper at all, which is how the test makes a payment without money.
     */
    private static Operation payment(int id, int kopecks) {
        Operation op = new Operation();
        op.setIdOperation(id);
        op.setService(new Service(7));
        if (kopecks > 0) {
            Keeper keeper = new Keeper();
            keeper.addPayback(new Sum(kopecks), false);
            op.setKeeper(keeper);
        }
        return op;
    }

    @Test
    void queuedPaymentsAreWrittenByDayAndSumBand(@TempDir Path dir) throws Exception {
        PaymentsExporter exporter = new PaymentsExporter(null, Locale.ENGLISH, Logger.getLogger("test"), null, 0);
        Operation big = payment(2, 200000);
        Operation small = payment(1, 5000);
        Operation noMoney = payment(3, 0);
        // UnloadTask is an inner class, so it is created on the exporter. The path is given
        // without an extension, and the file read back below is the same path with .csv added.
        Unloader unloader = exporter.new UnloadTask(dir.resolve("payments").toString());

        Operation[] written = unloader.unload(new Operation[] {big, small, noMoney});

        assertArrayEquals(new Operation[] {small, big, noMoney}, written, "bands in rising order, then those without money");
        List<String> lines = Files.readAllLines(dir.resolve("payments.csv"));
        assertEquals(new SimpleDateFormat("dd.MM.yy").format(small.getDate()), lines.get(0));
        // Rows are told apart from the header by starting with digits and a '#'. Their first field
        // is the operation id, so 1, 2, 3 means small, big, then the payment without money.
        List<String> rows = lines.stream().filter(l -> l.matches("\\d+#.*")).toList();
        assertEquals(List.of("1", "2", "3"), rows.stream().map(r -> r.split("#")[0]).toList());
    }
}
