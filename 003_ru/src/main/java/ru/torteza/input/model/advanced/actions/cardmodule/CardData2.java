/*
 * Card data supplier whose getData returns named values; the card task callback copies only the
 * InputElement entries.
 */
package ru.torteza.input.model.advanced.actions.cardmodule;

import java.util.Map;

public interface CardData2 {
	Map<String, Object> getData();
}
