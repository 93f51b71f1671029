package pro.obvarel.daemon.module.payment;

/**
 * Whether the receipt of a payment was printed.
 */
public enum PrintResult {
    PRINTED, NOT_PRINTED
}
