/*
 * Looks up display names for operation codes, type codes and feature flags in this package's
 * messages resource bundle. Each lookup falls back to the key itself when the bundle has no entry
 * for it.
 */
package ru.torteza.storage.cash;

import java.util.ResourceBundle;

public class Messages
{
    private static final ResourceBundle bundle = ResourceBundle.getBundle(Messages.class.getPackage().getName() + ".messages");

    private static String operationName(int type)
    {
        String key = "operation." + type;
        try
        {
            return bundle.getString(key);
        }
        catch (Exception ex)
        {
            return key;
        }
    }

    public static String typeName(int type)
    {
        String key = "type." + type;
        try
        {
            return bundle.getString(key);
        }
        catch (Exception ex)
        {
            return key;
        }
    }

    /**
     * Joins the names of the set bits among the lowest seven flags with commas; higher bits are
     * ignored and 0 gives an empty string. Example: 36 has flags 4 and 32 set and gives the names
     * under feature.0x0004 and feature.0x0020.
     */
    public static String featureNames(int features)
    {
        if (features == 0)
            return "";

        StringBuilder res = new StringBuilder();
        for (int i = 0; i < 7; i++)
        {
            int flag = 1 << i;
            if ((features & flag) > 0)
            {
                if (res.length() > 0)
                    res.append(", ");
                res.append(featureName(flag));
            }
        }
        return res.toString();
    }

    private static String featureName(int flag)
    {
        String key = "feature." + String.format("0x%04x", flag);
        try
        {
            return bundle.getString(key);
        }
        catch (Exception ex)
        {
            return key;
        }
    }

}
