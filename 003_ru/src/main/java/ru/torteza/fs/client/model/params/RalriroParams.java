/*
 * Immutable set of five point values: server, agent ID, point number, point group and city code.
 * The field order matches the last five parameters of the FiscalRequest constructor, so the values
 * can be passed getter by getter in that order.
 */
package ru.torteza.fs.client.model.params;

public final class RalriroParams {

  /** Server. */
  private final String server;
  /** Agent ID. */
  private final int agentId;
  /** Point number. */
  private final int pointNum;
  /** Point group. */
  private final String pointGroup;
  /** Point city code. */
  private final String cityCode;

  public RalriroParams(final String server, final int agentId, final int pointNum,
      final String pointGroup, final String cityCode) {
    super();
    this.server = server;
    this.agentId = agentId;
    this.pointNum = pointNum;
    this.pointGroup = pointGroup;
    this.cityCode = cityCode;
  }

  public final String getServer() {

    return this.server;
  }

  public final int getAgentId() {

    return this.agentId;
  }

  public final int getPointNum() {

    return this.pointNum;
  }

  public final String getPointGroup() {

    return this.pointGroup;
  }

  public final String getCityCode() {

    return this.cityCode;
  }

  @Override
  public final String toString() {

    // Unlike AuthParams, nothing is masked; every field prints as stored, and nulls print as the
    // text null.
    return "RalriroParams{"
        + "server='" + this.server + '\''
        + ", agentId=" + this.agentId
        + ", pointNum=" + this.pointNum
        + ", pointGroup='" + this.pointGroup + '\''
        + ", cityCode='" + this.cityCode + '\''
        + '}';
  }
}
