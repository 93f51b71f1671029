/*
 * One set of extra settings, looked up by name as untyped objects.
 */
package ru.torteza.cards.v2.module.conf;

public interface AdditionParams {
	public Object getParam(String name);
}
