/*
 * Response whose data is a list of integers. Only the no-argument constructor is public, so
 * outside code obtains instances through it or through Gson.
 */
package ru.torteza.fs.client.model.response;

import java.util.List;

import ru.torteza.fs.client.model.Response;

public class ListResponse extends Response<List<Integer>> {

  public ListResponse() {

    super();
  }

  private ListResponse(final short code, final String message) {
      super(code, message);
  }

  private ListResponse(final List<Integer> data) {
      super(data);
  }
}
