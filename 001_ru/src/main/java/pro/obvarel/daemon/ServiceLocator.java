/*
 * Holds a single OperationIdGenerator so that every caller draws ids from the same increasing
 * sequence.
 */
package pro.obvarel.daemon;

/**
 * The daemon's process-wide services.
 */
public final class ServiceLocator {

    private static final OperationIdGenerator operationIdGenerator = new OperationIdGenerator();

    private ServiceLocator() {
    }

    public static OperationIdGenerator getOperationIdGenerator() {
        return operationIdGenerator;
    }
}
