/*
 * Holds all terminal reference data in one ReferenceData object, shared through a lazily created
 * singleton. The object is loaded once from data/references.obj under the terminal directory, and
 * most setters replace one field and then serialize the whole object back through updateData. Most
 * accessors are synchronized on the single instance. On load, a mismatch between the stored
 * software version and the running daemon version resets the reference version to 0. Setting
 * movies also rewrites the ad playlist file next to the movies. The active server address is kept
 * only in memory.
 */
package ru.torteza.reference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.app.DaemonVersion;
import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.reference.adv.Banner;
import ru.torteza.reference.adv.Bonus;
import ru.torteza.reference.adv.CheckAdv;
import ru.torteza.reference.adv.Movie;
import ru.torteza.reference.adv.Promo;
import ru.torteza.reference.bwlist.PersonalNumber;
import ru.torteza.reference.currency.CurrencyRate;
import ru.torteza.reference.currency.ProviderCurrencyRate;
import ru.torteza.reference.email.Auth;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.point.BINList;
import ru.torteza.reference.point.Bank;
import ru.torteza.reference.point.Contact;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.reference.weather.Weather;
import ru.torteza.srv.api.card.ServiceOptions;
import ru.torteza.srv.connector.ServerAddress;
import ru.torteza.statistic.CashAcceptorStatus;
import ru.torteza.system.util.FileUtil;

/** Управление справочниками. */
public class ReferenceManager {
    /** Инстанс для реализации singleton. */
    private static ReferenceManager instance;
    /** Лог работы с данными. */
    private Logger log = Logger.getLogger("app");
    /** Файл с данными. */
    private File dataFile;
    /** Данные справочников. */
    private ReferenceData data;
    /** Файл с плейлистом рекламных роликов. */
    private File moviesListFile;
    /** Активный адрес взаимодействия с сервером. */
    private String activeAddress;

    /** Закрытый конструктор для реализации singleton.
     * @throws ReferenceException */
    private ReferenceManager() throws ReferenceException {
        // With additivity off, events on the "app" logger go only to its own appenders and are not
        // repeated by ancestor loggers.
        log.setAdditivity(false);
        // No data path can be built without the terminal directory, so construction fails;
        // getInstance then leaves instance null, and a later call tries again.
        if (SystemProperties.getTerminalDir() == null)
            throw new ReferenceException("Не найдено системное свойство terminal.dir");

        try {
            // A failure to resolve the data file is fatal and is rethrown as ReferenceException,
            // keeping the original cause.
            dataFile = FileUtil.ensureFile(SystemProperties.getTerminalDir() + File.separator + "data" + File.separator + "references.obj");
        } catch (Exception ex) {
            log.error(ex, ex);
            throw new ReferenceException(ex.getMessage(), ex);
        }

        try {
            // A failure here is only logged and leaves moviesListFile null. The replace call
            // removes every "./" in the path, so "./term/ad/playlist" becomes "term/ad/playlist".
            moviesListFile = FileUtil.ensureFile((SystemProperties.getTerminalDir() + File.separator + "ad" + File.separator + "playlist").replace("./", ""));
        } catch (Exception ex) {
            log.error(ex, ex);
        }
        // Must run last, because it reads from dataFile set above.
        readData();
    }

    /** @return текущий инстанс
     * @throws ReferenceException */
    public static synchronized ReferenceManager getInstance() throws ReferenceException {
        // Creation happens under the class lock, so concurrent first calls build at most one
        // instance; if the constructor throws, the exception reaches the caller and instance stays
        // null.
        if (instance == null)
            instance = new ReferenceManager();
        return instance;
    }

    /** @return дилер */
    public synchronized Dealer getDealer() {
        return data.getDealer();
    }

    public synchronized boolean isLocked() {
        return data.isLocked();
    }

    /** @param dealer дилер; контакты поддержки разбираются из его строки support */
    public synchronized void setDealer(Dealer dealer) {
        // The dealer is stored first and must not be null, since getSupport is called on it next.
        // Contacts are rebuilt with the same rules as ContactParser.parseContacts.
        data.setDealer(dealer);
        List<Contact> contacts;
        String support = dealer.getSupport();
        if (support != null && !support.isEmpty()) {
            contacts = new ArrayList<Contact>();
            String[] cs = support.split(";");
            for (String c : cs) {
                // Limit 2 keeps colons inside the value: "mail:a:b" gives type "mail" and value
                // "a:b".
                String[] c1 = c.trim().split(":", 2);
                Contact contact = new Contact();
                if (c1.length == 2) {
                    contact.setType(c1[0]);
                    contact.setValue(c1[1]);
                    contacts.add(contact);
                } else if (c1.length == 0 || c1[0].trim().isEmpty()) {} else {
                    contact.setType("");
                    contact.setValue(c1[0]);
                    contacts.add(contact);
                }
            }
        } else {
            // A null or empty support string replaces any earlier contacts with an empty list
            // rather than keeping them.
            contacts = new ArrayList<Contact>();
        }
        // Dealer and contacts reach the file in a single updateData write.
        data.setContacts(contacts);
        updateData();
    }

    /** @return текущий терминал */
    public synchronized Point getPoint() {
        return data.getPoint();
    }

    /** @param point текущий терминал */
    public synchronized void setPoint(Point point) {
        data.setPoint(point);
        updateData();
    }

    /** @return настройки терминала, либо пустые настройки, если их нет */
    public synchronized PointOptions getPointOptions() {
        // The fallback PointOptions is not stored, so changes made to it are lost unless it is
        // passed to setPointOptions.
        PointOptions pointOptions = data.getPointOptions();
        if (pointOptions != null)
            return pointOptions;
        else
            return new PointOptions();
    }

    /** @param pointOptions настройки терминала */
    public synchronized void setPointOptions(PointOptions pointOptions) {
        data.setPointOptions(pointOptions);
        updateData();
    }

    /** @return дерево меню */
    public synchronized Menu getMenu() {
        return data.getMenu();
    }

    /** @param menu дерево меню */
    public synchronized void setMenu(Menu menu) {
        data.setMenu(menu);
        updateData();
    }

    /** @return опции сервисов */
    public synchronized ServiceOptions[] getServiceOptions() {
        return data.getServiceOptions();
    }

    /** @param serviceOptions опции сервисов */
    public synchronized void setServiceOptions(ServiceOptions[] serviceOptions) {
        data.setServiceOptions(serviceOptions);
        updateData();
    }

    public synchronized MenuItemState[] getMenuItemStates() {
        return data.getMenuItemStates();
    }

    public synchronized void setMenuItemStates(MenuItemState[] menuItemStates) {
        data.setMenuItemStates(menuItemStates);
        updateData();
    }

    public synchronized PersonalNumber[] getPersonalNumbers() {
        return data.getPersonalNumbers();
    }

    /**
     * Номера для сервиса; если нет привязанных к нему, берётся первый общий
     * номер для его типа или без типа.
     */
    public PersonalNumber[] getPersonalNumbers(Service service) {
        // A null or empty array is returned as is, so callers may get null here; otherwise the
        // result is always a new array.
        if (data.getPersonalNumbers() == null || data.getPersonalNumbers().length == 0)
            return data.getPersonalNumbers();

        List<PersonalNumber> result = new ArrayList<PersonalNumber>();
        // First pass: collect every number whose service equals the service id.
        for (PersonalNumber pn : data.getPersonalNumbers())
            if (pn.getService() == service.getId())
                result.add(pn);

        if (result.isEmpty()) {
            // Fallback runs only when the first pass found nothing. It takes the first number in
            // array order that has service 0 and either the same service type or no type, then
            // stops, so at most one entry is returned. Example: [A(service 5), B(service 0, type
            // 2), C(service 0, no type)] with a service of id 7 and type 2 gives [B]; with type 3,
            // B fails and the result is [C].
            for (PersonalNumber pn : data.getPersonalNumbers())
                if (pn.getService() == 0 && pn.getServiceTypeId() != null && pn.getServiceTypeId().equals(service.getServiceTypeId())
                        || pn.getService() == 0 && pn.getServiceTypeId() == null) {
                    result.add(pn);
                    break;
                }
        }

        // Can be an empty array when neither pass matches.
        return result.toArray(new PersonalNumber[result.size()]);
    }

    public synchronized void setPersonalNumbers(PersonalNumber[] personalNumbers) {
        data.setPersonalNumbers(personalNumbers);
        updateData();
    }

    /** @return баннеры рекламы */
    public synchronized Banner[] getBanners() {
        return data.getBanners();
    }

    /** @return рекламные ролики */
    public synchronized Movie[] getMovies() {
        return data.getMovies();
    }

    /**
     * @param movies рекламные ролики
     */
    public synchronized void setMovies(Movie[] movies) {
        data.setMovies(movies);
        updateData();
        // Runs after the movies are stored, because generateMoviesList reads them back through
        // getMovies.
        generateMoviesList();
    }

    /**
     * @param banners баннеры рекламы
     */
    public synchronized void setBanners(Banner[] banners) {
        data.setBanners(banners);
        updateData();
    }

    /**
     * @return the checkAdvs
     */
    public synchronized CheckAdv[] getCheckAdvs() {
        return data.getCheckAdvs();
    }

    /**
     * @param checkAdvs the checkAdvs to set
     */
    public synchronized void setCheckAdvs(CheckAdv[] checkAdvs) {
        data.setCheckAdvs(checkAdvs);
        updateData();
    }

    /** @return версия справочников с сервера */
    public synchronized long getVersion() {
        return data.getVersion();
    }

    /** @param version версия справочников с сервера */
    public synchronized void setVersion(long version) {
        data.setVersion(version);
        updateData();
    }

    /** @return данные авторизации */
    public synchronized Auth getAuth() {
        return data.getAuth();
    }

    /** @param auth данные авторизации */
    public synchronized void setAuth(Auth auth) {
        data.setAuth(auth);
        updateData();
    }

    /** @return опции обновления версий */
    public synchronized UpdateOptions getUpdateOptions() {
        return data.getUpdateOptions();
    }

    /** @param updateOptions опции обновления версий */
    public synchronized void setUpdateOptions(UpdateOptions updateOptions) {
        data.setUpdateOptions(updateOptions);
        updateData();
    }

    /** @return параметры банка */
    public synchronized Bank getBank() {
        return data.getBank();
    }

    /** @param bank параметры банка */
    public synchronized void setBank(Bank bank) {
        data.setBank(bank);
        updateData();
    }

    /** @return параметры платежной системы */
    public synchronized PaymentSystem getPaymentSystem() {
        return data.getPaymentSystem();
    }

    /** @param paymentSystem параметры платежной системы */
    public synchronized void setPaymentSystem(PaymentSystem paymentSystem) {
        data.setPaymentSystem(paymentSystem);
        updateData();
    }

    public synchronized ServerAddress[] getServerAddresses() {
        return data.getServerAddresses();
    }

    public synchronized void setServerAddresses(ServerAddress[] serverAddresses) {
        data.setServerAddresses(serverAddresses);
        updateData();
    }

    public synchronized ServerUser[] getServerUsers() {
        return data.getServerUsers();
    }

    public synchronized void setServerUsers(ServerUser[] secretMenuUsers) {
        data.setServerUsers(secretMenuUsers);
        updateData();
    }

    /** @return акции */
    public synchronized Promo[] getPromos() {
        return data.getPromos();
    }

    /** @param promo акции */
    public synchronized void setPromos(Promo[] promo) {
        data.setPromos(promo);
        updateData();
    }

    /** @return бонусы */
    public synchronized Bonus[] getBonuses() {
        return data.getBonuses();
    }

    /** @param bonuses бонусы */
    public synchronized void setBonuses(Bonus[] bonuses) {
        data.setBonuses(bonuses);
        updateData();
    }

    /**
     * @return the currencyRates
     */
    public synchronized CurrencyRate[] getCurrencyRates() {
        return data.getCurrencyRates();
    }

    /**
     * @param rates the currencyRates to set
     */
    public synchronized void setCurrencyRates(CurrencyRate[] rates) {
        data.setCurrencyRates(rates);
        updateData();
    }

    /**
     * @return the providerCurrencyRates
     */
    public synchronized ProviderCurrencyRate[] getProviderCurrencyRates() {
        return data.getProviderCurrencyRates();
    }

    /**
     * @param providerCurrencyRates the providerCurrencyRates to set
     */
    public synchronized void setProviderCurrencyRates(ProviderCurrencyRate[] providerCurrencyRates) {
        data.setProviderCurrencyRates(providerCurrencyRates);
        updateData();
    }

    /**
     * Замена изменённых пунктов меню во всём дереве
     * @param changed изменённые пункты меню
     */
    public synchronized void updateChangedMenuItems(MenuItem[] changed) {
        Menu menu = data.getMenu();
        // A null menu, null type list or null changed array skips the walk, but the data file is
        // still rewritten below.
        if (menu != null && changed != null && menu.getTypes() != null)
            for (ServiceType st : menu.getTypes())
                updateChangedMenuItems(st, changed);
        updateData();
    }

    public synchronized void updateLockedStatus(boolean locked) {
        // The file is written only when the lock state actually changes, so repeated calls with
        // the same value cause no disk write.
        if (data.isLocked() != locked) {
            data.setLocked(locked);
            updateData();
        }
    }

    public synchronized Weather[] getWeakWeather() {
        // A null or empty forecast array is returned unchanged.
        if (data.getWeather() == null || data.getWeather().length == 0)
            return data.getWeather();
        ArrayList<Weather> result = new ArrayList<Weather>();
        Weather[] list = data.getWeather();

        // prevDay 0 makes the first forecast always accepted. A later forecast is accepted when
        // its day of month differs from the last accepted one and its hour h satisfies currHour -
        // 3 < h <= currHour. Example at 14:00 with forecasts every 3 hours: the first entry is
        // taken whatever its hour; on each following day only the 12:00 entry passes, since 12 + 3
        // > 14 and 12 <= 14, while 15:00 fails.
        int prevDay = 0;
        // One Calendar is reused: first it reads the current hour, then each forecast date in the
        // loop.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int currHour = calendar.get(Calendar.HOUR_OF_DAY);

        if (list != null && list.length > 0)
            for (Weather w : list) {
                // A forecast without a date is treated as the current moment.
                calendar.setTime(w.getForecastDate() == null ? new Date() : w.getForecastDate());
                if (prevDay == 0
                        || prevDay != calendar.get(Calendar.DAY_OF_MONTH) && (calendar.get(Calendar.HOUR_OF_DAY) + 3) > currHour
                                && calendar.get(Calendar.HOUR_OF_DAY) <= currHour) {
                    prevDay = calendar.get(Calendar.DAY_OF_MONTH);
                    result.add(w);
                }
            }

        return result.toArray(new Weather[result.size()]);
    }

    public synchronized Weather[] getWeather() {
        return data.getWeather();
    }

    /**
     * @param weather прогноз погоды
     */
    public synchronized void setWeather(Weather[] weather) {
        data.setWeather(weather);
        updateData();
    }

    /**
     * @return статус купюроприемника
     */
    public CashAcceptorStatus getCashAcceptorStatus() {
        return data.getCashAcceptorStatus();
    }

    /**
     * Обновление статуса купюроприемника
     * @param cashAcceptorStatus
     */
    public synchronized void setCashAcceptorStatus(CashAcceptorStatus cashAcceptorStatus) {
        data.setCashAcceptorStatus(cashAcceptorStatus);
        updateData();
    }

    /**
     * @return список BIN
     */
    public BINList getBinList() {
        return data.getBinList();
    }

    /**
     * @param binList список BIN
     */
    public void setBinList(BINList binList) {
        data.setBinList(binList);
        updateData();
    }

    /**
     * @return источники платежей
     */
    public List<String> getPaymentSources() {
        return data.getPaymentSources();
    }

    /**
     * @param paymentSources источники платежей
     */
    public void setPaymentSources(List<String> paymentSources) {
        data.setPaymentSources(paymentSources);
        updateData();
    }

    public List<FraudControlRule> getFraudControlRules() {
        return data.getFraudControlRules();
    }

    public void setFraudControlRules(List<FraudControlRule> fraudControlRules) {
        data.setFraudControlRules(fraudControlRules);
        updateData();
    }

    public String getActiveAddress() {
        // Held only in this field and not in ReferenceData, so it is never written to the file and
        // starts as null after each restart.
        return activeAddress;
    }

    public void setActiveAddress(String activeAddress) {
        this.activeAddress = activeAddress;
    }

    /**
     * Замена изменённых пунктов меню в типе сервиса и его подтипах
     * @param st
     * @param changed
     */
    private void updateChangedMenuItems(ServiceType st, MenuItem[] changed) {
        // Each menu item array is changed in place, so the shared Menu tree itself is modified.
        // Matching relies on MenuItem.equals. The inner loop runs over all of changed, so if
        // several changed items equal one entry, the last of them wins.
        if (st == null)
            return;
        if (st.getMenuItems() != null)
            for (int m = 0; m < st.getMenuItems().length; m++)
                for (MenuItem mi : changed)
                    if (st.getMenuItems()[m].equals(mi))
                        st.getMenuItems()[m] = mi;
        // Recurses into subtypes, so items at any depth of the tree are replaced.
        if (st.getTypes() != null)
            for (ServiceType st1 : st.getTypes())
                updateChangedMenuItems(st1, changed);
    }

    /**
     * Очистка справочников
     */
    public synchronized void clear() {
        // The fresh object is written out at once, so the file on disk is emptied as well.
        data = new ReferenceData();
        updateData();
    }

    public synchronized List<Contact> getContacts() {
        return data.getContacts();
    }

    /** Считывание данных из файла. */
    private void readData() {
        log.info("*************** Начинаю чтение справочников ***************");
        try {
            // Try-with-resources closes the stream. Content that is not a ReferenceData leaves
            // data null, and the fresh object below is used instead.
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(dataFile))) {
                Object obj = ois.readObject();
                if (obj instanceof ReferenceData)
                    data = (ReferenceData) obj;
            }
        } catch (Exception ex) {
            // A missing, empty or unreadable file is logged only at info level; the empty case
            // fails with EOFException from ObjectInputStream.
            log.info(ex.getMessage());
        }

        if (data == null)
            data = new ReferenceData();
        // equals is called on DaemonVersion.version, so that value must not be null. A stored
        // software value of null, as in fresh data, also counts as a mismatch. The version reset
        // to 0 stays in memory until the next updateData write.
        if (!DaemonVersion.version.equals(data.getSoftware())) {
            log.info("Версия ПО отличается сохраненной. Требуется полный запрос справочников. daemon=" + DaemonVersion.version + ", сохр=" + data.getSoftware());
            data.setVersion(0);
        }

        log.info("********************* Закончил чтение *********************");
    }

    /** Запись данных в файл. */
    private void updateData() {
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(dataFile))) {
            // The software version is stamped before every write, so the next readData sees a
            // match and keeps the reference version. Write failures are only logged and never
            // reach callers, so the in-memory change stands even if the file was not written.
            data.setSoftware(DaemonVersion.version);
            oos.writeObject(data);
        } catch (Exception ex) {
            log.error(ex, ex);
        }
    }

    /** Генерация плейлиста рекламных роликов. */
    private void generateMoviesList() {
        PrintWriter pw = null;
        try {
            Movie[] movies = getMovies();
            // Writes one absolute path per movie that has a non-null URL, built from the
            // playlist's parent directory: a playlist at /t/ad/playlist and a URL "a.mp4" give
            // "/t/ad/a.mp4". A null movie array still opens the file, which leaves an empty
            // playlist.
            if (movies != null) {
                pw = new PrintWriter(moviesListFile);
                for (Movie m : movies)
                    if (m.getUrl() != null)
                        pw.println(moviesListFile.getParentFile().getAbsolutePath() + File.separator + m.getUrl());
            } else
                pw = new PrintWriter(moviesListFile);
        } catch (Exception ex) {
            log.error(ex, ex);
        } finally {
            // Errors while closing are ignored, so only errors from opening or writing are logged.
            try {
                if (pw != null)
                    pw.close();
            } catch (Exception ex1) {}
        }
    }
}
