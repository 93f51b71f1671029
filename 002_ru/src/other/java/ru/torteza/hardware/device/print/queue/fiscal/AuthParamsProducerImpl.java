/*
 * Builds AuthParams from three dealer properties in the ReferenceManager singleton. It returns
 * null when a value is missing or cannot be parsed, so callers must handle null.
 */
package ru.torteza.hardware.device.print.queue.fiscal;

import ru.torteza.fs.client.model.params.AuthParams;
import ru.torteza.fs.client.model.producers.AuthParamsProducer;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Dealer;

/**
 * AuthParamsProducerImpl - служит для получения типизированных параметров
 * авторизации. Возвращает {@link AuthParams}
 *
 */
public class AuthParamsProducerImpl implements AuthParamsProducer {

  @Override
  public AuthParams getParams() {
    try {
      ReferenceManager rm = ReferenceManager.getInstance();

      Dealer dealer = rm.getDealer();
      String url = (String) rm.getDealer().getProperties().get("fserver.g2.url");
      // keyid must parse as an int: a missing value or text like "abc" throws
      // NumberFormatException, which the catch below turns into null.
      int keyId = Integer.parseInt((String) dealer.getProperties().get("fserver.g2.keyid"));
      String password = (String) dealer.getProperties().get("fserver.g2.key");

      // keyId is already parsed by this point, so only url and password are checked for null.
      if (url != null && password != null) {
        return new AuthParams(url, keyId, password);
      }
    } catch (ReferenceException | NumberFormatException referenceException) {
      return null;
    }

    return null;
  }

}
