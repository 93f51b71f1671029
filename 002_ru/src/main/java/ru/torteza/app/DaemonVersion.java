/*
 * Exposes the daemon version as a public static string field.
 */
package ru.torteza.app;

public class DaemonVersion {
    public static String version = "5.69.1";
}
