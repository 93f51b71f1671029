package ru.torteza.parser.uni;

import java.io.File;
import java.io.InputStream;

import ru.torteza.input.model.form.Form;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.uni.v2.FormParserW3C;

/**
 * Парсер универсальной формы S-логика.
 * Разобранная форма упаковывается в соответствии с заданными параметрами.
 */
public class Parser {

    /**
     * One parser is shared by all callers, and its parameters are static too, so setParams affects
     * every parse.
     */
    private static final FormParser formParser = new FormParserW3C();
    /**
     * Starts at 0, so packing stays off until setParams is called.
     */
    private static int params;

    /**
     * One value feeds both users. FormPacker reads bits 1, 2 and 4, and the parser reads 0x100, so
     * a new flag must not reuse a bit already taken by the other.
     */
    public static void setParams(int params) {
        Parser.params = params;
        formParser.setParams(params);
    }

    /**
     * Метод чтения единой формы из переданного файла.
     *
     * @param file      файл единой формы
     * @param serviceId сервис искомой формы
     * @param resourceDir каталог ресурсов
     * @return полностью распарсенная форма
     * @throws ParseException при ошибках
     */
    public static Form getForm(File file, short serviceId, File resourceDir) throws ParseException {
        Form form = formParser.getForm(file, Short.toString(serviceId), resourceDir);
        return packForm(form);
    }

    /**
     * Метод чтения единой формы из переданного источника.
     *
     * @param stream    источник единой формы
     * @param serviceId сервис искомой формы
     * @param resourceDir каталог ресурсов
     * @return полностью распарсенная форма
     * @throws ParseException при ошибках
     */
    public static Form getForm(InputStream stream, short serviceId, File resourceDir) throws ParseException {
        Form form = formParser.getForm(stream, Short.toString(serviceId), resourceDir);
        return packForm(form);
    }

    /**
     * Метод чтения единой формы из переданной строки.
     *
     * @param bodyForm строка с формой
     * @param serviceId сервис
     * @param resourceDir каталог ресурсов
     * @return полностью распарсенная форма
     * @throws ParseException при ошибках
     */
    public static Form getForm(String bodyForm, String serviceId, File resourceDir) throws ParseException {
        Form form = formParser.getForm(bodyForm, serviceId, resourceDir);
        return packForm(form);
    }

    /**
     * Every getForm overload goes through here, so with flag 1 set callers never see the unpacked
     * screen layout.
     */
    private static Form packForm(Form form) {
        return FormPacker.pack(form, params);
    }
}
