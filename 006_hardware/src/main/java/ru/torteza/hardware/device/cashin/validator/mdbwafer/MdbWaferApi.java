package ru.torteza.hardware.device.cashin.validator.mdbwafer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.FirmwareInfo;
import ru.torteza.hardware.device.cashin.validator.ValidatorDevice;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayConcat;

/**
 * Basic API for bill validator. Implements a high level abstraction for
 * accessing bill validator on MDB interface.
 */
public class MdbWaferApi implements ValidatorDevice {

    /**
     * Keyed by preference. True holds the preferred parameter sets and false the fallback sets
     * that look tries.
     */
    private final Map<Boolean, SerialParams[]> serialParams;
    private final SerialPort port;
    private final MdbWaferConnection conn;

    public MdbWaferApi(SerialPort serialPort) {
        if (serialPort == null) {
            throw new IllegalArgumentException("SerialPort cannot be null");
        }
        this.port = serialPort;
        this.conn = new MdbWaferConnection(serialPort);
        this.serialParams = new HashMap<>();
        // 9600 baud, 8 data bits, 1 stop bit, no parity. The same set is used for both lists.
        SerialParams defaultParams = new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None);

        serialParams.put(true, new SerialParams[]{defaultParams});
        serialParams.put(false, new SerialParams[]{defaultParams});
    }

    @Override
    public SerialParams[] getSerialParams() {
        // Preferred sets come first in the merged array.
        return ArrayConcat.concatenate(new SerialParams[][]{serialParams.get(true),
                serialParams.get(false)});
    }

    @Override
    public DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
        // Each candidate is tried in turn. The first one that opens and answers reset is used.
        for (SerialParams params : serialParams.get(preferred)) {
            try {
                port.putParams(params);
                conn.open();
                reset();
                return getType();
            } catch (Exception ex) {
                // try the next parameters
            } finally {
                // The connection is closed even on success. look only detects the device, so open
                // must be called afterwards.
                conn.close();
            }
        }
        // Reached only when every candidate failed.
        throw new NoSuchDeviceException("Device on port " + port.getName() + " is not a " + getType());
    }

    @Override
    public DeviceType getType() {
        return DeviceType.MdbWafer;
    }

    @Override
    public void open() throws IOException {
        if (getSerialParams().length == 1) {
            port.putParams(getSerialParams()[0]);
        }
        conn.open();
    }

    @Override
    public void close() {
        conn.close();
    }

    /**
     * Send data for bill reset
     *
     * @return data from bill response
     * @throws IOException in case of protocol errors
     */
    public int reset() throws IOException {
        // An empty response throws ArrayIndexOutOfBoundsException rather than IOException.
        byte[] data = conn.sendData(0x30, 400, 2000);
        return MdbWaferConnection.toUnsignedByte(data[0]);
    }

    /**
     * Send data for for receive bill table
     *
     * @return Collection of bill types and nominals
     * @throws IOException
     */
    public final BillType[] billTable() throws IOException {
        // A response of fewer than 11 bytes is rejected. Exactly 11 bytes yields an empty table.
        byte[] data = conn.sendData(0x31, 250, 750);

        // Ensure the response contains at least 11 bytes
        if (data.length < 11) {
            throw new IOException("Response too short, minimum 11 bytes required.");
        }

        // Parse currency code (Bytes 1 and 2)
        int currencyCode = ((data[1] << 8) | (data[2] & 0xFF));

        // Parse scaling factor
        int scalingFactor = ((data[3] << 8) | (data[4] & 0xFF));

        // Decimal places (Byte 5)
        int decimalPlaces = (data[5] & 0xFF);

        // Stacker capacity (Bytes 6 and 7)
        int stackerCapacity = ((data[6] << 8) | (data[7] & 0xFF));

        // Security levels (Bytes 8 and 9)
        int securityLevels = ((data[8] << 8) | (data[9] & 0xFF));

        // Escrow status (Byte 10)
        boolean hasEscrow = (data[10] & 0xFF) == 0xFF;

        // Initialize list for bill types
        List<BillType> table = new ArrayList<>();

        // Bill types start from Byte 11
        int billTypeStartIndex = 11;
        // Every byte after index 10 is one bill type, so a 27-byte response gives 16 types.
        int billTypeCount = data.length - billTypeStartIndex; // Number of bill types supported

        // Parse bill types (Bytes 11 to N)
        for (int i = 0; i < billTypeCount; i++) {
            // Nominal is the unsigned raw byte times the scaling factor, e.g. 5 with factor 100
            // gives 500. The index i stays the bill id even when entries are skipped.
            int value = Byte.toUnsignedInt(data[billTypeStartIndex + i]) * scalingFactor;
            // Zero entries mark unused slots and are left out, so the returned ids can have gaps.
            if (value > 0) {
                table.add(new BillType(i, currencyCode, value));
            }
        }

        // Return as an array
        return table.toArray(new BillType[0]);
    }

    /**
     * Poll bill
     *
     * @return data from bill responce
     * @throws IOException
     */
    public final MdbWaferStatus poll() throws IOException {
        // A null read returns the status object as constructed.
        byte[] data = conn.readAsync();
        MdbWaferStatus result = new MdbWaferStatus();

        if (data != null) {
            byte firstByte = data[0];
            byte secondByte = data[1];

            // A first byte of 0x30 with the high bit of the second byte set is a bill event.
            if (firstByte == 0x30 && (secondByte & 0b10000000) == 0b10000000) {
                String binaryString = String.format("%8s", Integer.toBinaryString(secondByte & 0xFF)).replace(' ', '0');
                System.out.println("Second Byte in Binary: " + binaryString);

                boolean isFirstBitSet = binaryString.charAt(0) == '1';
                // Bill routing event
                if (isFirstBitSet == true) {
                    // Bits 6..4 of byte 1: bill routing
                    int billRouting = Integer.parseInt(binaryString.substring(1, 4), 2);
                    
                    // Bits 3..0 of byte 1: bill type index in the bill table
                    int billType = Integer.parseInt(binaryString.substring(4), 2);

                    // Set the value to MdbWaferStatus object
                    result.setStatus(0x80);
                    // Example: second byte 0x91 (1001 0001) gives routing 1 and bill type 1, which
                    // Driver treats as an escrow request. Routing is at most 7 and bill type at
                    // most 15.
                    result.setSubStatus(billRouting);
                    result.setBillType(billType);

                    System.out.println("setStatus: 128, setSubStatus: " + billRouting + ", setBillType: " + billType);
                   
                }

            } else {
                // Not Acceptor`s ACK
                result.setStatus(secondByte & 0xFF);
                // -1 marks that no routing or bill type applies.
                result.setSubStatus(-1);
                result.setBillType(-1);
            }
        }

        return result;
    }

    /**
     * Enable acceptor
     *
     * @throws IOException
     */
    public void enable() throws IOException {
        // 0x1f sets the low five bits, which enables bill types 0 to 4. Both escrow bytes are
        // zero, so no type is held.
        conn.sendData(0x34, new byte[]{(byte) 0x00, (byte) 0x1f, (byte) 0x00, (byte) 0x00}, 250, 750);
        // Data1, Data2 (high/low) indicated bill type to enable: bill ID option
        //Data3 and Data4 (high/low) also bill types to enable: hold capability - bill will be held in escrow position
    }

    /**
     * Disable acceptor
     *
     * @throws IOException
     */
    public void disable() throws IOException {
        // All-zero masks disable every bill type.
        conn.sendData(0x34, new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}, 250, 750);
    }
    
    /**
     * Enable escrow
     * @throws IOException
     */
    public void enableEscrow() throws IOException {
        // Uses the same enable mask as enable and also lets the same five types be held in escrow.
        conn.sendData(0x34, new byte[]{(byte) 0x00, (byte) 0x1f, (byte) 0x00, (byte) 0x1f}, 250, 750);
        
    }

    /**
     * Accept the note (escrow)
     *
     * @throws IOException
     */
    public final void stackCash() throws IOException {
        // Accept the bill and send it to the stacker or holding it
        conn.sendData(0x35, new byte[]{(byte) 0x01}, 250, 750);
    }

    /**
     * Reject the note (escrow)
     *
     * @throws IOException
     */
    public final void returnCash() throws IOException {
        // Reject the bill and returns it to the bill receptacle
        conn.sendData(0x35, new byte[]{(byte) 0x00}, 250, 750);
    }

    /**
     * Method to initiate a Vend Request.
     * Sends the price of the item and the item number to the peripheral device.
     *
     * @param priceInCents price of the item.
     * @param itemNumber item number.
     */
    public void vendRequest(int priceInCents, int itemNumber) {
        // Ensure the price and item number are within valid ranges
        if (priceInCents < 0 || priceInCents > 0xFFFF) {
            // Ranges are checked before any I/O, so an out-of-range value never reaches the
            // device.
            throw new IllegalArgumentException("Price must be between 0 and 65535 cents.");
        }
        if (itemNumber < 0 || itemNumber > 0xFFFF) {
            throw new IllegalArgumentException("Item number must be between 0 and 65535.");
        }

        // Construct the data payload
        byte priceHigh = (byte) ((priceInCents >> 8) & 0xFF); // High byte of the price
        // Example: 1234 cents is 0x04D2, which gives high byte 0x04 and low byte 0xD2.
        byte priceLow = (byte) (priceInCents & 0xFF);         // Low byte of the price
        byte itemHigh = (byte) ((itemNumber >> 8) & 0xFF);    // High byte of the item number
        byte itemLow = (byte) (itemNumber & 0xFF);            // Low byte of the item number

        // Command ID and data array
        byte[] data = {0x05, priceHigh, priceLow, itemHigh, itemLow};

        // I/O failures are printed and not rethrown, so callers cannot tell whether the request
        // was sent.
        try {
            // Send the Vend Request command with the data payload
            conn.sendData(0x13, data, 250, 750);
            System.out.println("Vend request sent successfully: Price = " + priceInCents + " cents, Item = " + itemNumber);
        } catch (IOException e) {
            System.err.println("Failed to send vend request: " + e.getMessage());
        }
    }

    /**
     * Returns identification data
     *
     * @return data from bill response
     * @throws IOException
     */
    public MdbWaferInfo identification() throws IOException {
        // Send the identification command
        byte[] data = conn.sendData(0x37, new byte[]{0x00}, 250, 750);

        // Extract and clean manufacturer, serial, model, and software version strings
        String m = new String(data, 0, 3).trim();   // Manufacturer
        // Fixed offsets: manufacturer 0 to 2, serial 3 to 14, model 15 to 26, version bytes 27 and
        // 28. A response shorter than 29 bytes throws an index exception. Text is decoded with the
        // platform default charset.
        String s = new String(data, 3, 12).trim();  // Serial number

        String mo = new String(data, 15, 12).trim(); // Model
        // Each byte is printed in hex, e.g. 0x01 and 0x0a give "1.a".
        String sv = String.format("%x.%x", data[27], data[28]); // Software version

        // Combine model and software version into the firmware field
        String firmware = mo + " V" + sv;

        // Create and return the MdbWaferInfo object
        return new MdbWaferInfo(m, s, mo, sv, firmware);

    }

    @Override
    public void resetDevice() throws IOException {
        // Any reset response counts as a pass. Only an exception fails the test.
        reset();
    }

    @Override
    public FirmwareInfo readFirmware() throws IOException {
        MdbWaferInfo info = identification();
        // FirmwareInfo receives only the combined firmware string.
        return new FirmwareInfo(info.getFirmware());
    }

}
