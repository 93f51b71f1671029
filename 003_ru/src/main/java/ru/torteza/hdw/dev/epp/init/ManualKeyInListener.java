/*
 * Listener told whether a manually entered key succeeded or failed, along with numeric status
 * codes.
 */
package ru.torteza.hdw.dev.epp.init;

public interface ManualKeyInListener {

	int STATUS_ONE = 1;

	int STATUS_TWO = 2;

	int STATUS_THREE = 3;

	int STATUS_FOUR = 4;

	int STATUS_FIVE = 5;

	int STATUS_TEN = 10;

	void onKeyEntered();

	void onKeyFailed();

}
