/*
 * Final class with no members, so it cannot be subclassed.
 */
package ru.torteza.srv.api.security;

public final class SecurityHelper {
}
