package ru.torteza.parser.uni;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.input.model.advanced.configuration.RuntimeConfiguration;
import ru.torteza.input.model.form.Form;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ParserUtility;
import ru.torteza.parser.Store;

/**
 * Хранилище форм s-l. Производится их чтение, кэширование, поиск.
 * Форма предварительно разбирается.
 */
public class FormStore implements Store {

    private static final Logger log = LoggerFactory.getLogger("pay"); // логгер для вывода отладочной информации в файл шлюза
    /**
     * Каталог где хранятся формы.
     * Не может бытьт null.
     */
    private final File formDir;
    /**
     * Каталог где находится ресурсы, используемые формами.
     * Не может бытьт null.
     */
    private final File dsDir;
    /**
     * Кэш разобранных форм
     */
    private final Map<String, SoftReference<Form>> forms = new HashMap<String, SoftReference<Form>>();
    /**
     * Пароль, используемый в шифрованых формах
     * может быть null
     */
    private String password;

    /**
     * Основной конструктор
     *
     * @param formDir    каталог где хранятся формы. Не может бытьт null
     * @param dsDir      каталог где находятся файлы источников данных, используемые формами.
     * @throws NullPointerException может сгенерировать при нулевом формДир/дсДир/логгере
     */
    public FormStore(File formDir, File dsDir) {
        if (formDir == null) {
            throw new NullPointerException("Form dir is not set");
        } else if (dsDir == null) {
            throw new NullPointerException("Data source dir is not set");
        } else if (log == null) {
            throw new NullPointerException("Logger is null");
        }

        this.formDir = formDir;
        this.dsDir = dsDir;
    }

    /**
     * Получение формы s-l по коду услуги, учитывая локаль
     * и предполагаемую локализованность формы.
     *
     * @param serviceID код искомой услуги (форма искомая для услуги)
     * @return форма
     * @throws FormNotFoundException если форма не найдена
     */
    public synchronized Form getForm(short serviceID, Locale identificator, String password) throws FormNotFoundException {
        this.password = password;
        return getForm(serviceID, identificator);
    }

    /**
     * Получение формы s-l по коду услуги, учитывая локаль
     * и предполагаемую локализованность формы.
     *
     * @param serviceID код искомой услуги (форма искомая для услуги)
     * @return форма
     * @throws FormNotFoundException если форма не найдена
     */
    public synchronized Form getForm(short serviceID, Locale simpleID) throws FormNotFoundException {
        if (simpleID == null) {
            // Если локаль null то берем локаль по умолчанию
            simpleID = Locale.getDefault();
        }
        log.debug("Cache: {}", forms);
        if (password != null) {
            Form get = getForm(serviceID, "_" + simpleID.getLanguage() + ".enc");
            if (get != null)
                return get;
            get = getForm(serviceID, ".enc");
            if (get != null)
                return get;
        }
        // Получаем локализованную форму, если получим null - нелокализованную
        Form get = getForm(serviceID, "_" + simpleID.getLanguage() + ".xml");
        if (get != null)
            return get; // получение локализованной формы
        get = getForm(serviceID, ".xml");
        if (get != null)
            return get; // получение нелокализованной формы
        throw new FormNotFoundException("Form for service " + serviceID + " is not found");
    }

    @Override
    public synchronized void clear() {
        forms.clear();
    }

    /**
     * A cache key is the service id plus the postfix, e.g. "1234_ru.xml". A key mapped to null
     * records a failed lookup, so later calls return null without reading files until the cache is
     * cleared.
     */
    private Form getForm(short serviceID, String postFix) {
        String id = Short.toString(serviceID) + postFix;
        log.debug("Search: {}", id);
        // With caching off, the map is emptied on every lookup, so every call parses the file
        // again.
        if (!ParserUtility.isUniCacheUse()) {
            // Если не установлен признак использования кэша - очищаем таблицу хранилища
            forms.clear();
        }
        if (forms.containsKey(id)) { // если такой ид уже доступен
            // Получаем из хранилища по ключу
            SoftReference<Form> srf = forms.get(id);
            if (srf != null) {
                // При наличии валидной ссылки распарсенной формы, то
                // получаем ее
                Form f = srf.get();
                // The soft reference was cleared by the garbage collector under memory pressure.
                // If rereading fails, a reference to null is stored, so the next call reads again.
                if (f == null) {
                    // Если ссылка была возрващена пустой, (GC)
                    // то парсим форму еще раз и добавляем в хранилище
                    log.debug("SoftReference go out: {}", serviceID + postFix);
                    f = readFormRes(serviceID, postFix);
                    forms.put(id, new SoftReference<Form>(f));
                }
                // Возвращаем обработанную форму
                return f;
            }
        } else {
            // при первом обращении, если форма валидна - возвращаем ее
            log.debug("Create form : {}", id);
            Form f = readFormRes(serviceID, postFix);
            if (f != null) {
                // если форма распаршена - добавляем в хранилище
                forms.put(id, new SoftReference<Form>(f));
                return f;
            }
            // если форма не распаршена, значит такой ид отсутствует ВООБЩЕ
            forms.put(id, null);
        }
        return null;
    }

    /**
     * Формат формы:
     * 1) Единая форма xml : <serviceid>.xml (например 0012.xml).
     * 2) Формы по группам услуг: <group>.xml (например 23xx.xml)
     * 3) Общий файл форм: forms.xml
     *
     * @param serviceID код услуги искомой формы
     * @param postFix   постфикс: локаль и расширение (например: ".xml" или "_ru.xml")
     * @return распаршенная форма. Может вернуть null (при неудачном парсинге)
     */
    private Form readFormRes(short serviceID, String postFix) {
        log.info("Getting form for service id: {}", serviceID);
        // Попытка чтения формы, например, 1234.xml
        Form form = tryLoad(new File(formDir, serviceID + postFix), serviceID);
        if (form != null) {
            return form;
        }
        // Попытка чтения формы, например, 12xx.xml
        form = tryLoad(new File(formDir, serviceID / 100 + "xx" + postFix), serviceID);
        if (form != null) {
            return form;
        }
        // Попытка чтения формы, например, forms.xml
        return tryLoad(new File(formDir, "/forms" + postFix), serviceID);
    }

    /**
     * Returns null when the path is not a regular file or the form fails to parse. Parse errors
     * are logged, not rethrown, so the next candidate is tried. The resource directory is
     * dsDir/<service id>.
     */
    private Form tryLoad(File file, short serviceID) {
        if (file.isFile()) {
            try {
                log.info("Load form from: {}", file.getAbsolutePath());
                // The parser takes the password of ".enc" files from the global configuration.
                RuntimeConfiguration.getInstance().setPassword(password);
                File sdDir = new File(dsDir, Short.toString(serviceID) + "/");
                return Parser.getForm(file, serviceID, sdDir);
            } catch (ParseException ex) {
                log.error("Error on parsing form", ex);
            }
        }
        return null;
    }
}
