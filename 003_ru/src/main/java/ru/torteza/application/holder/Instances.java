/*
 * Declares an empty final class with no members or behaviour.
 */
package ru.torteza.application.holder;

public final class Instances {

}
