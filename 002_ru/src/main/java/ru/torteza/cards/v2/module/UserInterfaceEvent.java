/*
 * Lists the user interface events, covering session, online request, card, PIN and tips steps,
 * that onEvent reports.
 */
package ru.torteza.cards.v2.module;

public enum UserInterfaceEvent {
	SESSION_CLOSED,
	ONLINE_REQUEST,
	CARD_REQUIRE,
	CARD_INSERT_TRY,
	CARD_WRONG,
	TAKE_CARD,
	CARD_RETURNED,
	CARD_CAPTURED_BY_TIMEOUT,
	CARD_CAPTURED_BY_HOST,
	CARD_CAPTURE_FAIL,
	PIN_REQUIRE,
	PIN_TRY_LEFT_2,
	PIN_TRY_LEFT_1,
	TIPS_REQUIRE
}
