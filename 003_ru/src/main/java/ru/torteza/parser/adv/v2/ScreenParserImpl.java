/*
 * Loads, on request, the slave screens that belong to a scenario from a companion file next to the
 * scenario file. It holds the scenario parser and the original file, replaces ".xml" with
 * "_slave.xml" in the path, parses that file and returns only its screen map. Parse failures are
 * wrapped in SlaveScenarioException.
 */
package ru.torteza.parser.adv.v2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.SlaveScenarioException;
import ru.torteza.input.model.advanced.SlaveScenarioParser;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.ScenarioParser;

@SuppressWarnings("unused")
class ScreenParserImpl implements SlaveScenarioParser {

  public static final long serialVersionUID = 0L;

  private final File file;
  private final ScenarioParser parser;

  @SuppressWarnings("unused")
  public ScreenParserImpl(ScenarioParser parser, File file) {
    this.file = file;
    this.parser = parser;
  }

  @Override
  public Map<String, AdvancedScreenDescription> parse() throws SlaveScenarioException {
    // Without a source file, as with string input, or when that file no longer exists, an empty
    // map is returned instead of an error. Only the main file is checked here, so a missing slave
    // file surfaces as a SlaveScenarioException.
    if (file != null && file.exists()) {
      try {
        Scenario scenario;

        // String.replace changes every ".xml" in the absolute path, so /data/42_ru.xml becomes
        // /data/42_ru_slave.xml.
        scenario = parser.parse(new File(file.getAbsolutePath().replace(".xml", "_slave.xml")));
        return scenario.getScreens();
      } catch (ParseException ex) {
        throw new SlaveScenarioException("Slave scenario parsing error", ex);
      }
    } else {
      return new HashMap<>();
    }
  }

}
