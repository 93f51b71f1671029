/*
 * Supplies the identifier built for the "bdpn" chain id.
 */
package ru.torteza.services.identify.bdpn;

import java.io.File;

import ru.torteza.services.identify.MobileIdentifier;

public class BdpnFactory {


    public static MobileIdentifier createValidator(File file) {
        return new BdpnPlainValidator(file);
    }


}
