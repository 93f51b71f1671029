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

/**
 * Класс обёртка. Возвращает пустой набор экранов, если файл сценария не задан или не существует.
 */
class ScreenParserImpl implements SlaveScenarioParser {

    public static final long serialVersionUID = 0L;
    private final File file;
    private final ScenarioParser parser;

    /**
     * Создаёт экземпляр.
     * @param parser парсер сценария
     * @param file файл сценария
     */
    public ScreenParserImpl(final ScenarioParser parser, final File file) {
        this.file = file;
        this.parser = parser;
    }

    /**
     * Разбирает подчинённый сценарий
     * @throws SlaveScenarioException если произошла ошибка разбора
     */
    @Override
    public Map<String, AdvancedScreenDescription> parse() throws SlaveScenarioException {
        // The slave file is looked for only when the main file exists. Every ".xml" in the
        // absolute path is replaced, e.g. /s/a.xml becomes /s/a_slave.xml. The slave file itself
        // is not checked first, so a missing one ends in SlaveScenarioException. Only the slave's
        // screens are returned.
        if (file != null && file.exists()) {
            final Scenario scenario;
            try {
                scenario = parser.parse(new File(file.getAbsolutePath().replace(".xml", "_slave.xml")));
                return scenario.getScreens();
            } catch (ParseException ex) {
                throw new SlaveScenarioException("Slave scenario parsing error", ex);
            }

        }
        return new HashMap<String, AdvancedScreenDescription>();
    }
}
