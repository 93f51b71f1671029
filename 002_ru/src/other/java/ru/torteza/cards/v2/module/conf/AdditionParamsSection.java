/*
 * Base for configuration sections that parse and generate one AdditionParams set, passed in and
 * out through putParams and getParams.
 */
package ru.torteza.cards.v2.module.conf;

import ru.torteza.config.BaseSection;

public abstract class AdditionParamsSection extends BaseSection {
	public abstract AdditionParams getParams();
	public abstract void putParams(AdditionParams params);
}
