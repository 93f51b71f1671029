/*
 * Parses and validates JSON request bodies for the delivery client, and keeps two in-memory sets
 * of ids: operation lines marked handed out and operations marked paid. Both sets are concurrent,
 * so handlers on different threads can mark and check at once; nothing here ever clears them.
 */
package pro.obvarel.daemon.web.app.locker.delivery.client;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import pro.obvarel.json.JsonMapper;
import pro.obvarel.json.JsonSyntaxException;
import pro.obvarel.json.JsonUtils;
import pro.obvarel.model.point.postamat.operation.OperationLine;
import pro.obvarel.model.point.postamat.operation.PostamatClientOperation;
import pro.obvarel.validation.json.ObjectNotValidException;
import pro.obvarel.validation.json.Validatable;

/**
 * Keeps what happened to the client operations since the last references: the lines handed out and
 * the operations paid here.
 */
public class DeliveryService {

    private static final JsonMapper jsonMapper = JsonUtils.createMapper(false);

    private final Set<Long> deliveredLines = ConcurrentHashMap.newKeySet();
    private final Set<Long> paidOperations = ConcurrentHashMap.newKeySet();

    /**
     * Reads a request body and checks it.
     */
    public static <T extends Validatable> T fromJson(String json, Class<T> type) throws JsonSyntaxException {
        T value = jsonMapper.fromJson(json, type);
        // A body that maps to no object is refused as a syntax error instead of being validated.
        if (value == null) throw new JsonSyntaxException("Empty body");
        try {
            value.validate();
        } catch (ObjectNotValidException e) {
            // Validation failures are rethrown as syntax errors, so callers handle one exception
            // type for both.
            throw new JsonSyntaxException(e);
        }
        return value;
    }

    public void markLineDelivered(PostamatClientOperation operation, OperationLine line) {
        // Keyed by line id only; adding the same id twice leaves one entry.
        deliveredLines.add(line.getId());
    }

    public boolean isLineDelivered(OperationLine line) {
        return deliveredLines.contains(line.getId());
    }

    public void markPaid(PostamatClientOperation operation) {
        paidOperations.add(operation.getOperationId());
    }

    public boolean isPaid(PostamatClientOperation operation) {
        return paidOperations.contains(operation.getOperationId());
    }
}
