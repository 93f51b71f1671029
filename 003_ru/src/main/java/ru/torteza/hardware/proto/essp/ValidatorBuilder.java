/*
 * Holds fields for a layer, a slave id, a protocol version and a logger; its only constructor is
 * private and throws NullPointerException when the layer is null.
 */
package ru.torteza.hardware.proto.essp;

import org.apache.log4j.Logger;

public final class ValidatorBuilder {

    @SuppressWarnings("FieldCanBeLocal")
    private EsspLayer layer;
    @SuppressWarnings("FieldCanBeLocal")
    private int slaveId;
    @SuppressWarnings("FieldCanBeLocal")
    private int protocolVersion;
    @SuppressWarnings("FieldCanBeLocal")
    private Logger logger;

    private ValidatorBuilder(EsspLayer layer, int slaveId, int protocolVersion, Logger logger) {
        if (layer == null) {
            throw new NullPointerException("eSSPLayer");
        }
    }

}
