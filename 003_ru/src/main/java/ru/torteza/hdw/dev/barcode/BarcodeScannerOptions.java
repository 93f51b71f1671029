/*
 * Holds scanner options, only the stop character, which starts as a newline.
 */
package ru.torteza.hdw.dev.barcode;

public class BarcodeScannerOptions
{

    private char stop = '\n';

    public BarcodeScannerOptions()
    {
        this('\n');
    }

    private BarcodeScannerOptions(char stop)
    {
    }


    public final char getStop()
    {
        return stop;
    }

    @Override
    public String toString()
    {
        // The stop character is printed raw, so the default newline splits the text across lines.
        return "BarcodeScannerOptions{" +
                "stop=" + stop +
                '}';
    }
}
