/*
 * Collects feature bit flags during one scenario parse; each screen parser receives it, and the
 * total is ORed into the scenario's features.
 */
package ru.torteza.parser.adv.v2;

public final class ParserContext {

  private int features;

  public final void addFeature(int feature) {
    this.features |= feature;
  }

  public final int getFeatures() {
    return features;
  }

  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder("ParserContext{");
    sb.append("features=").append(features);
    sb.append('}');
    return sb.toString();
  }

}
