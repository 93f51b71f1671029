/*
 * Maps single code bytes from the device reply to machine-setting and option enums; each lookup
 * scans the values and returns null for an unknown code.
 */
package ru.torteza.hardware.device.cdm.f56.response.data;

/**
 * Дополнительная информация о настройках устройства
 */
public class SettingsInfo {
    public enum MachineSetting {
        Front(0x30),Rear(0x31),Dual(0x32);
        int code;

        MachineSetting(int code) {
            this.code = code;
        }

        /**
         * Codes 0x30-0x32 are the ASCII digits '0'-'2'; any other value, including a negative one
         * from a widened signed byte, gives null.
         */
        public static MachineSetting toMachineSetting(int b) {
            for (MachineSetting op: values()) {
                if (op.code == b) {
                    return op;
                }
            }
            return null;
        }
    }

    public enum Option {
        NotAvailable(0x30),Shutter(0x31),CaptureBox(0x32);
        int code;

        Option(int code) {
            this.code = code;
        }

        /**
         * Same scan as toMachineSetting, so callers must handle a null result.
         */
        public static Option toOption(int b) {
            for (Option op: values()) {
                if (op.code == b) {
                    return op;
                }
            }
            return null;
        }
    }
}
