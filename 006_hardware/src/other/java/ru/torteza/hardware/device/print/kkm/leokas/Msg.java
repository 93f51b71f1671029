package ru.torteza.hardware.device.print.kkm.leokas;

import java.util.ResourceBundle;

/**
 * RU: Сообщения<br>
 * EN: Messages<br>
 */
public final class Msg {

    /**
     * The bundle is loaded once at class init, so a missing messages bundle makes the whole class
     * unusable.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(Msg.class.getPackage().getName() + ".messages");

    /**
     * RU: Возвращает сообщение по коду результата<br>
     * EN: Returns result message by error code
     * @param error error code
     * @return error message (if error not found result contains key)
     */
    public static String getResult(int error){
        // An unknown code returns the key itself, e.g. "result.5".
        String key = "result."+error;
        try{
            return BUNDLE.getString(key);
        }catch(Exception ex){
            return key;
        }
    }

    /**
     * RU: Возвращает сообщение по коду ответа<br>
     * EN: Returns result message by answer code
     * @param type answer code
     * @return answer message (if answer not found result contains key)
     */
    public static String getAnswerType(int type){
        String key = "ans."+type;
        try{
            return BUNDLE.getString(key);
        }catch(Exception ex){
            return key;
        }
    }

    /**
     * RU: Возвращает строку со списком установленых флагов "статус"<br>
     * EN: Returns line with set flags of "status"<br>
     * @param flags 16bit flags mask<br>
     * @return found flag names or empty string (the whole mask is added at the end of the line as hex value)
     */
    public static String getStatus(int flags){
        return getAttributes("status.flag.", flags);
    }

    public static String getStatusEx(int flags){
        return getAttributes("exstatus.flag.", flags);
    }

    /**
     * Only bits 0-15 are named; higher bits show only in the hex suffix. For example, 0x0005 gives
     * "<bit 0 name>,<bit 2 name>|0x0005". A bit with no bundle entry still adds an empty name and
     * its comma.
     */
    private static String getAttributes(String prefix, int flags){
        int mask = 1;
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < 16; i++){
            if ((flags & mask) != 0){
                if (sb.length()!=0)
                    sb.append(",");
                sb.append(getFlagName(prefix,i));
            }
            mask <<= 1;
        }
        sb.append(String.format("|0x%04X", flags));

        return sb.toString();
    }

    private static String getFlagName(String prefix, int bitNum){
        try{
            return BUNDLE.getString(prefix+bitNum);
        }catch(Exception ex){
            return "";
        }
    }

}
