/*
 * Routes scenario loading through one statically created DOM-based parser that every caller
 * shares, so a params change affects every later parse.
 */
package ru.torteza.parser.adv;

import java.io.File;

import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.v2.ScenarioParserW3C;

public final class ScenarioLoader {

  private static final ScenarioParser parser;

  static {
    parser = new ScenarioParserW3C();
  }

  private ScenarioLoader() {}

  private static void setParserParams(int params) {
    parser.setParams(params);
  }

  public static Scenario load(File file) throws ParseException {
    return parser.parse(file);
  }

  private static Scenario loadString(final String string) throws ParseException {
    return parser.parse(string);
  }

}
