/*
 * Identifies printers over a bidirectional port: getModelId combines up to three queries into a
 * numeric id, getModel maps that id to a name, and getFirmware reads a four-byte version. getModel
 * repeats the whole id exchange on every call.
 */
package ru.torteza.hardware.pos;

import java.io.IOException;

import ru.torteza.io.BidirectionPort;
import ru.torteza.io.util.ByteUtils;

public class CustomBdInfoExtractor implements InfoExtractor {
    
    private final BidirectionPort port;

    public CustomBdInfoExtractor(BidirectionPort port) {
        this.port = port;
    }

    /* Check VKP80II-SX
        1d 49 05
      1d 49 01
         answ:
      020519
     */
    @Override
    public int getModelId() throws IOException {
        port.write(new byte[]{0x1D, 0x49, 0x01});
        int oneByte = port.readByte();
        // A first reply of 0x5D triggers a second query; the two bytes 02 19 mean id 0x0219, and
        // any other answer falls through so 0x5D itself is returned.
        if(oneByte == 0x5D) {
            //like a VKP80
            port.write(new byte[]{0x1D, 0x49, 0x05});
            byte[] sx = port.tryRead(2);
            if (sx != null && sx.length == 2 && sx[0] == 0x02 && sx[1] == 0x19) {
                return 0x0219;
            }
        }
        // Only a reply whose low byte is 0xFF moves on to the extended query.
        if((oneByte & 0xFF) != 0xFF) {
            return oneByte;
        }
        port.write(new byte[]{0x1D, 0x49, (byte)0xFF});
        byte[] bytes = port.read(2);
        // The two reply bytes form the id high byte first, e.g. 02 05 gives 0x0205, "VKP80II".
        return (bytes[0] << 8) | ByteUtils.toUnsigned(bytes[1]);

    }

    @Override
    public String getModel() throws IOException {
        int id = getModelId();
        switch (id) {
            case 0x5D:
                return "VKP80";
            case 0x0205:
                return "VKP80II";
            case 0x0219:
                return "VKP80II-SX";
            case 0x0095:
                return "VKP80II-EE";
            case 0x00A7:
                return "TG2460";
            case 0x0093:
                return "TG2480";
            case 0x00AC:
                return "TL80";
            case 0x00AD:
                return "TL60";
            case 0x00A8:
                return "TG2480H";
            default:
                return "UNK " + ByteUtils.intToHexByte(id);
        }
    }

    @Override
    public String getFirmware() throws IOException {
        port.write(new byte[]{0x1D, 0x49, 0x03});
        return new String(port.read(4));
    }
    
    
    
    

}
