/*
 * Response carrying a String payload; as with ListResponse, only the empty constructor is public.
 */
package ru.torteza.fs.client.model.response;

import ru.torteza.fs.client.model.Response;

public class StringResponse extends Response<String> {

  public StringResponse() {

    super();
  }

  private StringResponse(final short code, final String message) {
      super(code, message);
  }

  private StringResponse(final String data) {
      super(data);
  }
}
