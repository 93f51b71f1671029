/*
 * Writes out a batch of operations and returns an array of operations.
 */
package ru.torteza.module.input.admin;

import java.io.IOException;

import ru.torteza.operation.Operation;

public interface Unloader {

	Operation[] unload(Operation[] operations) throws IOException;

}
