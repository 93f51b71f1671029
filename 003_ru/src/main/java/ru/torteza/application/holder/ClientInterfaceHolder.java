/*
 * Keeps one process-wide CashDispenser in a static field; getInstance returns null until
 * setInstance is called, and a second set fails with IllegalStateException.
 */
package ru.torteza.application.holder;

import ru.torteza.hdw.dev.cpd.CashDispenser;

public final class ClientInterfaceHolder {

    private static CashDispenser instance;

    public static CashDispenser getInstance() {
        return instance;
    }

    public static void setInstance(CashDispenser instance) {
        if (null != ClientInterfaceHolder.instance) {
            throw new IllegalStateException("Instance already set");
        }

        ClientInterfaceHolder.instance = instance;
    }

}
