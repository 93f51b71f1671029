package ru.torteza.hardware.proto.essp;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.util.ByteUtils;

public final class StatusCommands {

    private Layer layer;
    private int slaveId;
    private Logger logger;
    private int proto;

    /**
     * Creates commands for status read.
     *
     * @param layer low level command processor
     * @param slaveId slave id of the device
     * @param proto version of protocol.
     */
    public StatusCommands(final Layer layer, final int slaveId, final int proto, final Logger log) {
        if (layer == null) {
            throw new NullPointerException("eSSPLayer");
        }
        this.layer = layer;
        this.slaveId = slaveId;
        this.logger = log;
    }

    /**
     * Returns unit status flags.
     *
     * @return unit status flags.
     * @throws IOException
     */
    public final int getUnitStatus() throws IOException {
        final byte[] res = layer.sendCommand(10, null, slaveId);
        return res[0] & 0xff;
    }

    /**
     * Read payout status flags.
     *
     * @return payout status flags.
     * @throws java.io.IOException If transport is error.
     */
    public final int getPayoutStatus() throws IOException {
        final byte[] res = layer.sendCommand(9, null, slaveId);
        return res[0] & 0xff;
    }

    /**
     * Returns stacking/dispensing status. If response error, then
     * {@link SSPException} raises.
     *
     * @return stacking/dispensing status.
     * @throws java.io.IOException If transport is error.
     * @throws SSPException On any device error.
     */
    public final int getSecondaryStatus() throws IOException, SSPException {
        final byte[] res = layer.sendCommand(23, null, slaveId);
        final int error;
        // return stacking/dispensing status.
        if ((error = res[0] & 0xff) == 0xf0) {
            return res[1] & 0xff;
        }
        throw new SSPException(error);
    }

    /**
     * Returns raw device status data. If response error, then
     * {@link SSPException} raises.
     *
     * @return raw device status data.
     * @throws java.io.IOException If transport is error.
     * @throws SSPException On any device errors.
     */
    public final byte[] getRawData() throws IOException, SSPException {
        final byte[] res = layer.sendCommand(7, null, slaveId);
        final int error;
        if ((error = res[0] & 0xff) == 0xf0) {
            final byte[] data = new byte[res.length - 1];
            System.arraycopy(res, 1, data, 0, data.length);
            return data;
        }
        throw new SSPException(error);
    }

    /**
     * Sets enabled holder(channels).
     *
     * @param channels flags of enabled channels, bit 1 - enabled.
     * @return status code, {@code 0xf0} if command OK.
     * @throws IOException
     */
    public final int setEnabledChannels(final int channels) throws IOException {
        final byte[] res = layer.sendCommand(2, new byte[]{(byte) channels}, slaveId);
        return res[0] & 0xff;
    }

    /**
     * Return valuator status code.
     *
     * @return valuator status code, {@code 0xf0} if command OK.
     * @throws IOException
     */
    private int getStatusCode() throws IOException {
        final byte[] res = layer.sendCommand(3, null, slaveId);
        return res[0] & 0xff;
    }

    /**
     * Returns setup of the note validator.
     *
     * @return setup of the note validator.
     * @throws java.io.IOException If transport is error.
     * @throws ru.torteza.hardware.proto.essp.SSPException
     */
    public final ValidatorSetup getSetup() throws IOException, SSPException {
        // request data from the validator.
        final byte[] res = layer.sendCommand(5, null, slaveId);
        logger.info(ByteUtils.bytesToHexSpaced(res));
        final int unitType;
        final String firmvare;
        final String countryCode;
        final int notesCount;
        final int multiplier;
        final int proto;
        final int[] cssKeys;
        final Banknote[] banknotes;

        final int error;
        if ((error = res[0] & 0xff) == 0xf0) {
            // read unit type.
            if ((unitType = res[1]) != 6 && unitType != 0) {
                throw new IOException("Wrong device type: " + unitType + ", must be 6(SMART Payout)");
            }
            // read firmvare type.
            firmvare = new String(res, 2, 2) + '.' + new String(res, 4, 2);
            // read country code.
            countryCode = new String(res, 6, 3);
            // read notes count.
            notesCount = res[12] & 0xff;
            // read base protocol.
            proto = res[16 + (notesCount << 1)] & 0xff;
            // read notes css keys.
            cssKeys = new int[notesCount];
            for (int i = 0; i < notesCount; i++) {
                cssKeys[i] = res[13 + notesCount + i] & 0xff;
            }
            banknotes = new Banknote[notesCount];
            if (proto >= 6) {
                // read multiplier.
                multiplier = ProtocolCodec.readBigEndian(res, 13 + (notesCount << 1), 3);
                for (int i = 0; i < notesCount; i++) {
                    // read banknote value and country.
                    banknotes[i] = new Banknote(ProtocolCodec.readBigEndian(res, 17 + (notesCount * 5) + (i << 2), 4),
                                                new String(res, 17 + (notesCount << 1) + i * 3, 3));
                }
            }
            else {
                // read multiplier.
                multiplier = res[11] & 0xff;
                // read each banknote value as m * multiplier.
                for (int i = 0; i < notesCount; i++) {
                    banknotes[i] = new Banknote((res[13 + i] & 0xff) * multiplier, countryCode);
                }
            }
            return new ValidatorSetup(unitType, firmvare, countryCode, banknotes, cssKeys, multiplier, proto);
        }
        throw new SSPException(error);
    }
}
