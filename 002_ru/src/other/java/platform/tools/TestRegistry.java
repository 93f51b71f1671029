/*
 * Runs SystemChecker.check from the command line and prints the RiskFactors it returns. The print
 * helper uses JNA to dump every value under a named HKEY_LOCAL_MACHINE key.
 */
package platform.tools;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.Map;

import ru.torteza.security.RiskFactors;
import ru.torteza.security.SystemChecker;

public class TestRegistry
{

    public static void main(String[] args)
    {
        RiskFactors rf = SystemChecker.check();
        System.out.println(rf);
    }

    private static void print(String name)
    {
        System.out.println("----");
        System.out.println(name);
        // Existence is checked first, so registryGetValues is called only for a key that is
        // present; a missing key prints a dashed line instead.
        if (Advapi32Util.registryKeyExists(
            WinReg.HKEY_LOCAL_MACHINE,
            name
            ))
        {
            Map<String, Object> values
                = Advapi32Util.registryGetValues(
                    WinReg.HKEY_LOCAL_MACHINE,
                    name);
            for (Map.Entry<String, Object> entry : values.entrySet())
            {
                System.out.println(entry.getKey() + "->" + entry.getValue());
            }
        }
        else
        {
            System.out.println("---");
        }
    }
}
