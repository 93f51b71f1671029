/*
 * Immutable pair of modem options: a check-balance flag and a USSD request string.
 * ModemConfigHandler builds it from configuration, where ussd defaults to an empty string, and its
 * public getters read the values back.
 */
package ru.torteza.hdw.dev.modem;

/**
 * Опции модема: проверка баланса и USSD-запрос.
 */
public class ModemOptions {

    private final boolean checkBalance;
    private final String ussd;

    public ModemOptions(boolean checkBalance, String ussd) {
        this.checkBalance = checkBalance;
        this.ussd = ussd;
    }

    public final boolean getCheckBalance() {
        return checkBalance;
    }

    public final String getUssd() {
        return ussd;
    }

    @Override
    public String toString() {
        return "ModemOptions{" +
                "checkBalance=" + checkBalance +
                ", ussd=" + ussd +
                '}';
    }
}
