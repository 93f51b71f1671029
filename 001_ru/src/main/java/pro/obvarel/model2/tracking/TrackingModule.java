package pro.obvarel.model2.tracking;

/**
 * What a tracked event is about.
 */
public enum TrackingModule {
    Network
}
