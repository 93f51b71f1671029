/*
 * Lets a holder accept and expose extra parameter sets keyed by name.
 */
package ru.torteza.cards.v2.module.conf;

import java.util.Map;

public interface Configureable {
	void putAdditionParams(Map<String, AdditionParams> additionParams);
	Map<String, AdditionParams> getAdditionParams();
}
