/*
 * Wraps the ID003 command set of a bill acceptor over one Id003Transport built on the given port,
 * turning command codes and raw reply bytes into Status, ModelInfo2, Note arrays and strings.
 * Plain commands go through sendCommand. The country and note queries use exchange, where
 * WrongCommandException is mapped to a neutral result such as 0, false, null or an empty array.
 * connect opens the transport and reset closes it. Country names and currency codes are looked up
 * in the package resource bundle, with currency codes cached per instance.
 */
package ru.torteza.hardware.bvr.id003;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

import ru.torteza.hdw.WrongCommandException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

/**
 * Класс представляет собой API взаимодействия с купюроприемниками по
 * протоколу ID003. Основной задачей является инкапсуляция
 * взаимодействия с физическим устройством и работа с
 * классами вместо непосредственной работы с массивами байтов.
 *
 */
public class Id003Api {

    private static byte commandE0              = (byte) 0xE0;
    private static byte command27              = (byte) 0x27;
    private static byte protocolVersion        = (byte) 0x01;
    
    /**
     * ResourceBoundle компонента.
     */
    private static final ResourceBundle resources = ResourceBundle.getBundle(Id003Api.class.getPackage().getName() + ".resource");
    
    /**
     * Объект транспортного уровня порта.
     */
    private Id003Transport transport;
    
    /**
     * Переменная определякющая на каком SerialPort происходит операция.
     */
    private SerialPort port;

    /**
     * Logger компонента.
     */
    private Logger log;
    
    /**
     * Колекция кодов для валют.
     */
    private final Map<String, Byte> currencyCodes = new HashMap<>();

    /**
     * Конструктор.
     *
     * @param port порт, на котором происходит взаимодействие. Null не
     * допускается.
     */
    public Id003Api(SerialPort port, Logger log) {
        if (port == null) {
            throw new IllegalArgumentException("Port is null");
        }
        if(log == null) {
            throw new IllegalArgumentException("Logger is null");
        }
        this.port = port;
        transport = new Id003Transport(port, log);
    }
    
    /**
     * Возвращает порт устройства.
     * @return serial порт.
     */
    private SerialPort getPort() {
        return port;
    }
    
    /**
     * Открывает соединение с устройством.
     * @throws IOException 
     */
    public final void connect() throws IOException {
        transport.open();
    }
    
    /**
     * Закрывает транспорт.
     */
    public final void reset() {    
        transport.close();
    }
    
    /**
     * Команда возвращает статус байт.
     * 
     * @return статус.
     * @throws IOException 
     */
    public final Status readStatus() throws IOException {
        byte[] data = transport.sendCommand((byte)0x11, null);
        // Only the first two reply bytes are used, masked to 0..255; a missing byte counts as 0,
        // so a one-byte reply {0x1A} yields Status(0x1A, 0).
        return new Status(data.length > 0 ? data[0] & 0xFF : 0, data.length > 1 ? data[1] & 0xFF : 0);
    }
    
    /**
     * Посылает команду 0x40 и проверяет, что ответ равен 0x50.
     *
     * @throws IOException исключения связанные с ошибкой взаимодействия.
     */
    public final void enable() throws IOException {
        byte[] response;
        // The reply must be exactly one byte; a reply of {0x50, 0x00}, or an empty one, still
        // throws.
        if ((response = transport.sendCommand((byte)0x40, null)).length == 1 && response[0] == 0x50) {
            return;
        }
        throw new IOException("Wrong answer format");
    }
    /**
     * Читает и разбирает информацию об устройстве.
     * 
     * @return полученная информация об устройстве.
     * @throws IOException исключения связанные с ошибкой взаимодействия.
     */
    public final ModelInfo2 readDeviceInfo() throws IOException {
        int i;
        byte[] data = transport.sendCommand((byte)0x88, null);
        char intermediate;
       StringBuilder sb = new StringBuilder();

        // Each byte becomes a char, and any char that ByteUtils.isPrintable rejects is replaced
        // with '?' before parsing.
        for (i = 0; i < data.length; i++) {
	    intermediate = (char) data[i];
            sb.append(ByteUtils.isPrintable(intermediate) ? intermediate : '?');
        }

        ModelInfo2 info = new ModelInfo2();
        // Splits on spaces that are not followed by v or V, which keeps a version such as "ID003
        // V1.23" in one part; any count other than four parts returns info without setting any
        // field.
        String[] sw = sb.toString().split(" (?![Vv])");
        
        if (sw.length == 4) {
            // In the first part, the text inside the parentheses becomes the country, and the
            // rest, after an optional hyphen, is split on '-' into the model number and, when
            // there are two pieces, the stacker type.
            Matcher m = Pattern.compile(".*\\((.*{3})\\)-?(.*)").matcher(sw[0]);
            if (m.find()) {
                info.setCountry(m.group(1));
                String tp[] = m.group(2).split("-");
                if (tp.length == 2) {
                    info.setModelNo(tp[0]);
                    info.setStackerType(tp[1]);
                } else {
                    info.setModelNo(tp[0]);
                }
            }

            // "ID003 V1.23" splits into "ID003" and "1.23"; any other piece count leaves the
            // interface type and version unset.
            String v[] = sw[1].split(" ?(v|V)");
            if (v.length == 2) {
                info.setInterfaceType(v[0]);
                info.setSoftwareVersion(v[1]);
            }
            info.setSoftwareBuild(sw[2]);
        }

        return info;

    }
    
    
/* Чтение серийного номера */    
 
    public final String readSerial() throws IOException {
        int i;
        byte[] data = transport.sendCommand((byte)0x89, null);
        char intermediate;
        String s = "";

        // Starts at index 1, so the first reply byte is not part of the serial.
        for (i = 1; i < data.length; i++) {
	    intermediate = (char) data[i];
            s += ByteUtils.isPrintable(intermediate) ? intermediate : '?';
        }
        return s;
    }
    
/* Команда 0xC3 с параметром 0x01 */  
    public final void readFirmware() throws IOException {
        transport.sendCommand((byte) 0xC3, new byte[]{0x01});
    }

/* Команда 0xC3 с параметром 0x00 */  
     public final void initialize() throws IOException {
        transport.sendCommand((byte) 0xC3, new byte[]{0x00});
    }
/* Команда 0x43 */  
     public final void halt() throws IOException {
        transport.sendCommand((byte) 0x43, null);
    }     
/* Команда 0x41 */    
     public final void disable() throws IOException {
        transport.sendCommand((byte) 0x41, null);
    }      
/* Команда 0xC0 с нулевой маской */    
    public final void setInhibit() throws IOException {
        byte[] b = new byte[]{0x00, 0x00};
        transport.sendCommand((byte) 0xC0, b);
    }    
/* Команда 0xC1 с нулевой маской */    
    public final void setEnableMask() throws IOException {
        byte[] b = new byte[]{0x00, 0x00};
        transport.sendCommand((byte) 0xC1, b);
    }

/* Чтение счетчика стран */    
    public final byte getCountryCount() throws IOException {
        try {
            // The count is read from the third reply byte, after the same two-byte prefix that
            // getRawInfo strips; a device that rejects the command reports 0 countries.
            byte[] res = transport.exchange((byte) 0x8B, new byte[]{(byte) 0x01});
            return res[2];
        } catch (WrongCommandException e) {
            return 0;
        }              
    }  
    
/* Проверка работы со страной */    
    public final boolean isCountrySupported(byte countryCode)
        throws IOException {
        try {
            // true means the exchange finished; only WrongCommandException means unsupported, and
            // other IOExceptions propagate.
            transport.exchange((byte) 0xCB, new byte[]{
                            (byte) 0x01,
                            countryCode});
            return true;
        } catch (WrongCommandException ex) {
            return false;
        }
    }
    

/* Чтение параметров страны */
    public final Note[] getNotes(byte countryCode)
            throws IOException {
        try {
            byte res[] = transport.exchange((byte) 0x8B, new byte[]{
                (byte) 0x03,
                countryCode});
            List<Note> nts = new LinkedList<>();
            int i, id, cc, nm;

            // After the two-byte prefix the reply holds 4-byte records: id, country code, mantissa
            // and power of ten. Bytes 05 01 0A 02 give new Note(5, 1, 10*10^2 = 1000); a record
            // with a zero among its first three bytes is skipped.
            for (i = 0; i < res.length / 4; i++) {
                id = res[(i << 2) + 2] & 0xFF;
                cc = res[(i << 2) + 3] & 0xff;
                nm = res[(i << 2) + 4] & 0xff;
                if (id > 0 && cc > 0 && nm > 0) {
                    nts.add(new Note(id, cc, (int) (nm
                                                        * Math.pow(10, (res[(i << 2) + 5] & 0xff)))));
                }
            }

            return nts.toArray(new Note[nts.size()]);
        } catch (WrongCommandException ex) {
            // Returns null, not an empty array, when the command is rejected, so callers must
            // check for it.
            return null;
        }
        
    }    
    
/* Запросить данные (команда 0x8B, параметр 0x02) без двух первых байтов */    
    public final byte[] getRawInfo()
        throws IOException {
    try {
            byte[] res = transport.exchange((byte) 0x8B, new byte[]{(byte) 0x02});
            // Copies everything after the first two reply bytes; a rejected command yields an
            // empty array instead.
            byte[] b = new byte[res.length - 2];
            System.arraycopy(res, 2, b, 0, b.length);
            return b;

    	} catch (WrongCommandException ex) {
        	return new byte[0];
    	}
    }
    
    public static String getCountryName(byte countryCode)
    {
    	try
    	{
    		// %02x on a Byte prints its unsigned value, so code 0x1A looks up key country.1a and
    		// (byte)0xE0 looks up country.e0.
    		return resources.getString("country." + String.format("%02x", countryCode));
    		
    	} 
    	catch (MissingResourceException ex)
    	{
    		return "UNK";
    	}
    }

    public final byte getCurrencyCode(String currency)
    {
    	Byte code;
		// Each currency is resolved from the bundle once per instance and cached, including a
		// missing entry, which is stored as 0. The value is read as hex, so an entry of 1A gives
		// (byte)0x1A.
		if ((code = currencyCodes.get(currency)) == null)
		{
			try
			{
				code = (byte)Integer.parseInt(resources.getString("curr." + currency), 16);
			}
			catch (MissingResourceException ex1)
			{
				code = 0;
			}
			currencyCodes.put(currency, code);
		}
		return code;
    }
            
    private String formatCountries(byte[] countryes)
    {
        StringBuilder sb = new StringBuilder();
        // Joins the names with commas and no spaces; an empty array yields an empty string.
        for (int i = 0; i < countryes.length; i++)
        {
            byte code = countryes[i];
            if (i != 0)
            {
                sb.append(",");
            }
            sb.append(getCountryName(code));
        }
        return sb.toString();
    }
     

    /**
     * Gives callers the shared transport for commands this class does not wrap.
     */
    public final Id003Transport getTransport() {
        return transport;
    }    
}
