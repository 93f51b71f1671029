/*
 * Builds fiscal server login data from the dealer properties held by the ReferenceManager
 * singleton. It returns null instead of throwing when the URL or key is missing, the key id is
 * absent or not a number, or the reference data raises ReferenceException. Callers must therefore
 * treat null as "not configured".
 */
package ru.torteza.hardware.device.print.queue.fiscal;

import ru.torteza.fs.client.model.params.AuthParams;
import ru.torteza.fs.client.model.provider.AuthParamsProvider;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Dealer;

public class AuthParamsProducerImpl implements AuthParamsProvider {

    @Override
    public AuthParams getAuthParams() {
        try {
            ReferenceManager rm = ReferenceManager.getInstance();
            Dealer dealer = rm.getDealer();
            String url = rm.getDealer().getProperties().get("fserver.g2.url");
            // A missing keyid property reaches parseInt as null and throws NumberFormatException,
            // so it lands in the catch below rather than the null check.
            int keyId = Integer.parseInt(dealer.getProperties().get("fserver.g2.keyid"));
            String password = dealer.getProperties().get("fserver.g2.key");
            if (url == null || password == null) {
                return null;
            }
            return new AuthParams(url, keyId, password);
        } catch (ReferenceException | NumberFormatException referenceException) {
            return null;
        }
    }

}
