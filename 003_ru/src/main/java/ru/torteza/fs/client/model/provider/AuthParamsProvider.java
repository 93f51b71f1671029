package ru.torteza.fs.client.model.provider;

import ru.torteza.fs.client.model.params.AuthParams;

/**
 * Supplies AuthParams. Each call may return a new instance or the same one.
 */
public interface AuthParamsProvider {

  /** Get data for create auth params.
   *
   * @return auth params
   */
  AuthParams getAuthParams();
}
