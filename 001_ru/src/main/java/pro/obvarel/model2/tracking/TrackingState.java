package pro.obvarel.model2.tracking;

/**
 * Positive: a statistical event or a recovery; Negative: a fault or an error.
 */
public enum TrackingState {
    Positive, Negative
}
