package ru.torteza.parser.adv;

import java.io.File;

import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.v2.ScenarioParserW3C;

/**
 * Парсер сценариев для продвинутых сценариев.
 */
public class Parser {
    /**
     * One shared instance. ScenarioParserW3C keeps its options in a static field, so setParams
     * here changes options for every parse in the process.
     */
    private static final ScenarioParser advParser = new ScenarioParserW3C();

    /**
     * Установить набор параметров парсеру.
     * @param params набор параметров.
     */
    public static void setParams(int params) {
        advParser.setParams(params);
    }

    /**
     * Разбор сценария из файла
     * @param file файл с сценарием
     * @return дерево сценария
     * @throws ParseException если произошла ошибка разбора сценария
     */
    public static Scenario parse(File file) throws ParseException {
        return advParser.parse(file);
    }

    /**
     * Разбор сценария из строки
     * @param document текст в формате XML
     * @return дерево сценария
     * @throws ParseException если произошла ошибка разбора сценария
     */
    public static Scenario parse(String document) throws ParseException {
        return advParser.parse(document);
    }

}
