package ru.torteza.fs.client.model.payment;

import ru.torteza.fs.client.model.Response;

/**
 * The concrete type argument lets Gson bind data to FiscalData.
 */
public class FiscalResponse extends Response<FiscalData> {

  public FiscalResponse() {

    super();
  }

  public FiscalResponse(final short code, final String message) {
      super((short) -10, message);
  }

  public FiscalResponse(final FiscalData data) {
      super(data);
  }
}
