/*
 * Builds a KKM printer over serial port /dev/ttyS2 at 9600 baud, eight data bits, one stop bit and
 * no parity, then opens and closes its connection and prints its renderer.
 */
package ru.torteza.hardware.device.print.kkm.atol;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.Printer2;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.KkmStatusQuery;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class Test 
{
    public static void main(String[] args) throws IOException 
    {
        Printer2 printer = PrinterFactory.createKkmPrinter(
            DeviceType.ComepayKkm,
            new SerialPort("/dev/ttyS2",
            new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)),
            false,
            new KkmOptions(),
            new KkmStatusQuery() {

                @Override
                public final boolean isAvailable() 
                {
                    return false;
                }

                @Override
                public final boolean hasError() 
                {
                    return false;
                }
                
            }
        );
        
        // The connection is opened and closed straight away, and the renderer is only read after
        // the disconnect.
        printer.connect();  
        printer.disconnect();
        
         // String concatenation uses the renderer's toString, or the text "null" if the printer
         // returns none.
         System.out.println(""+printer.getRenderer());
    }
}
