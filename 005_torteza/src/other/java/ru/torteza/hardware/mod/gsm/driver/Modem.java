package ru.torteza.hardware.mod.gsm.driver;

/**
 * GSM device modem
 */
public class Modem {
    /**
     * Command result code.
     */
    public enum ResultCode {
        /**
         * Modem response “OK”
         */
        Ok,
        /**
         * Modem response “ERROR”
         */
        Error,
        /**
         * Modem response “NO CARRIER”
         */
        NoCarrier,
        /**
         * Modem response “BUSY”
         */
        Busy,
        /**
         * Modem response “NO DIALTONE”
         */
        NoDialtone,
        /**
         * Modem response “+CME ERROR: code”
         */
        CmeError
    }

    /**
     * GenericModemApi2 maps the +CPAS number to values()[n], so Ready must stay at 0 and Sleep at
     * 5. A number above 5 throws ArrayIndexOutOfBoundsException.
     */
    public static enum ActivityStatus {
        Ready,
        Unavailable,
        Unknown,
        Ringing,
        CallInProgress,
        Sleep,
    }

    /**
     * 0 – not registered, ME is not currently searching a new operator to register to<br>
     * 1 – registered, home network<br>
     * 2 – not registered, but ME is currently searching a new operator to register to<br>
     * 3 – registration denied<br>
     * 5 – registered, roaming<br>
     */
    public enum Registration {
        /**
         * 0 – not registered, ME is not currently searching a new operator to register to
         */
        NotRegistered,
        /**
         * 1 – registered, home network
         */
        RegisteredHomeNetwork,
        /**
         * 2 – not registered, but ME is currently searching a new operator to register to
         */
        NotRegisteredAnsSearchingOperator,
        /**
         * 3 – registration denied
         */
        RegistrationDenied,
        /**
         * 5 – registered, roaming
         */
        RegisteredRoaming
    }
}
