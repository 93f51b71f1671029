/*
 * Option section base whose subclasses exchange one AdditionParams value through getParams and
 * putParams.
 */
package ru.torteza.cards.v2.module.conf;

import ru.torteza.config.OptionSection;

public abstract class AdditionParamsSection extends OptionSection{
    abstract public AdditionParams getParams();
    abstract public void putParams (AdditionParams params);
}
