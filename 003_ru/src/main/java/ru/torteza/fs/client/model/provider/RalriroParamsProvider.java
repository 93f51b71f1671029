package ru.torteza.fs.client.model.provider;

import ru.torteza.fs.client.model.params.RalriroParams;

/**
 * Supplies RalriroParams, the point values that go into FiscalRequest.
 */
public interface RalriroParamsProvider {

  /** Get data for create point data.
   *
   * @return point params
   */
  RalriroParams getRalriroParams();
}
