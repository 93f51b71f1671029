/*
 * Collects risk factors through RiskScanner and prints their string form to standard output.
 * printRegistryKey separately dumps the values stored under a given HKEY_LOCAL_MACHINE key.
 */
package platform.tools;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.Map;

import ru.torteza.environment.RiskFactors;
import ru.torteza.environment.RiskScanner;

public class TestRegistry {
    public static void main(String[] args) {
        RiskFactors rf = RiskScanner.collect();
        System.out.println(rf);
    }

    /**
     * Prints a separator and the key path, then each value as name->value, or a second separator
     * line when the key does not exist.
     */
    private static void printRegistryKey(String name) {
        System.out.println("----");
        System.out.println(name);
        if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, name)) {
            for (Map.Entry<String, Object> entry : Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, name).entrySet()) {
                System.out.println(entry.getKey() + "->" + entry.getValue());
            }
        } else {
            System.out.println("---");
        }
    }
}
