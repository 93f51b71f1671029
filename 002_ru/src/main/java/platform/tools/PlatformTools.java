/*
 * Holds only an empty main method, so running it does nothing.
 */
package platform.tools;

public class PlatformTools
{
    public static void main(String[] args)
    {
    }
}
