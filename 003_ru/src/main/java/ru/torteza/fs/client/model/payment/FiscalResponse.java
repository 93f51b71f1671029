/*
 * Response envelope whose data payload is FiscalData; each constructor only forwards to the
 * matching Response constructor.
 */
package ru.torteza.fs.client.model.payment;

import ru.torteza.fs.client.model.Response;

public class FiscalResponse extends Response<FiscalData> {

  public FiscalResponse() {

    super();
  }

  public FiscalResponse(final short code, final String message) {
      super(code, message);
  }

  public FiscalResponse(final FiscalData data) {
      super(data);
  }
}
