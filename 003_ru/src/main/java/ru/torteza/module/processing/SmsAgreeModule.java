/*
 * Declares a module opened with an Environment and fixes the "sms-agree" key string.
 */
package ru.torteza.module.processing;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

public interface SmsAgreeModule extends Module {

    public static final String SMS_AGREE = "sms-agree";

    public void open(Environment environment);
}
