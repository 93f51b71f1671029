/*
 * Declares three application kinds as enum constants and nothing more.
 */
package pro.obvarel.model2;

public enum Application {
    Backoffice,
    PointApi,
    QueueDaemon
}
