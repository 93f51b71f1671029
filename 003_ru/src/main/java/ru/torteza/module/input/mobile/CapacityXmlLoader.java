/*
 * Reads a capacity XML file with dom4j into a map from provider id to extra button, a list of
 * number ranges in file order, and an optional number length. The constructor only fixes the path,
 * and the getters return null until load has run. load reads the optional providers section first,
 * then the required capacity section. Every failure is logged to the pay logger and swallowed, so
 * callers see it only as null or partial results.
 */
package ru.torteza.module.input.mobile;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import ru.torteza.input.model.screen.ExtraButton;

public final class CapacityXmlLoader {
    
    
    private File file;
    
    private Map<Integer, ExtraButton> extraButtons;
    private List<NumberRange> ranges;
    private String mask;
    private Integer length;
    private Logger logger;

    /**
     * A null or empty path fails at once; an existing file is not required here, since load checks
     * for it.
     */
    public CapacityXmlLoader(String fileName) {
        
        if (fileName == null || fileName.isEmpty()) {
            
            throw new IllegalArgumentException("Нуждаюсь в пути до масок");
        }
        
        file = new File(fileName);
        logger = Logger.getLogger("pay");
        // With additivity off, events from the pay logger go only to its own appenders, not to the
        // root logger's.
        logger.setAdditivity(false);
    }

    public final void load() {
        
        // A missing file leaves every field with its previous value, which is null on the first
        // call.
        if (file.exists()) {
            
            try {
                
                // Cleared first so that a failure before the capacity section is parsed leaves
                // getRanges returning null.
                ranges = null;
                logger.info("Начинаю чтение базы c номерными емкостями");
                
                // прочитаем коллекции
                SAXReader reader = new SAXReader();
                // внешние сущности не загружаем
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document doc = reader.read(file);
                Element root = doc.getRootElement();
                
                // читаем настройки сервисов
                logger.info("Читаем настройки сервисов");

                Element settingsElement = root.element("providers");
                if (settingsElement != null) {
                    
                    // Replaced only when a providers element exists; without one, the map from an
                    // earlier load, or null, stays.
                    extraButtons = new HashMap<Integer, ExtraButton>();
                    
                    @SuppressWarnings("unchecked")
                    Iterator iterator = settingsElement.elementIterator();
                    
                    while (iterator.hasNext()) {
                        
                        Element element = (Element) iterator.next();
                        // Only providers with this attribute take part; others are skipped without
                        // parsing their id.
                        if (element.attributeValue("extra-button-service") != null) {
                            
                            try {
                            
                                // A missing or non-numeric id or service id makes parseInt throw,
                                // and the inner catch logs it and moves on to the next provider.
                                int id = Integer.parseInt(element.valueOf("@id"));
                                String extraServiceId = element.attributeValue("extra-button-service");

                                // если у сервиса есть доп-кнопка
                                if (extraServiceId != null && !extraServiceId.isEmpty()) {

                                    logger.info("Добавлена экстра-кнопка: " + id + "->"+extraServiceId);
                                    ExtraButton button = new ExtraButton(element.valueOf("@extra-button-name"),
                                            element.valueOf("@extra-button-image"), 
                                                           Integer.parseInt(extraServiceId));
                                    
                                    // добавляем в коллекцию исключений доп-кнопок
                                    extraButtons.put(id, button);
                                }
                            }
                            catch (Throwable ex) {
                                // Catching per element keeps one bad provider from stopping the
                                // rest or the capacity section.
                                logger.error("Ошибка при разборе элемента", ex);
                            }
                        }
                    }
                }
                
                logger.info("Читаем емкости");
                Element capacityElement = root.element("capacity");
                // The exception goes to the outer catch, so with no capacity section ranges stay
                // null and nothing else after this point is read.
                if (capacityElement == null) {

                    throw new IllegalArgumentException("Не найдены емкости");
                }

                // читаем маску
                mask = capacityElement.attributeValue("mask");
                logger.info("Маска мобильных номеров: " + mask);

                // читаем длину
                String lengthStr = capacityElement.attributeValue("lenght");
                // Only an all-digit value is used, e.g. "10" gives 10. Otherwise length keeps its
                // earlier value, and a digit string too large for int makes parseInt throw into
                // the outer catch.
                if (lengthStr != null && lengthStr.matches("^\\d+$")) {

                    length = Integer.parseInt(lengthStr);
                }
                logger.info("Максимальная длина номеров: " + length);

                // читаем номера
                ranges = new LinkedList<NumberRange>();
                
                @SuppressWarnings("unchecked")
                Iterator iterator = capacityElement.elementIterator();
                while (iterator.hasNext()) {
                    
                    Element element = (Element) iterator.next();
                    // Every child counts, whatever its name. A bad p attribute throws into the
                    // outer catch, leaving ranges holding only the entries read before it.
                    int service = Integer.parseInt(element.valueOf("@p"));
                    String begin = element.valueOf("@f");
                    String end = element.valueOf("@t");

                    // File order is kept, and findProvider returns the first matching range, so
                    // earlier entries win overlaps.
                    ranges.add(new NumberRange(begin, end, service));
                }
                logger.info("Прочитано записей: " + ranges.size());
            }
            catch (Throwable ex) {
                logger.error("Ошибка при чтении базы с номерами: ", ex);
            }
        }
    }

    public final List<NumberRange> getRanges() {
        return ranges;
    }

    public final Map<Integer, ExtraButton> getExtraButtons() {
        return extraButtons;
    }

    /**
     * The mask is read and logged, but this private getter is the only accessor.
     */
    private String getMask() {
        return mask;
    }

    public final Integer getLength() {
        return length;
    }
}
