/*
 * Gathers the reference data sent in one message (dealer, point, menu state, advertising, currency
 * rates, server addresses, fraud rules and more) into a single JAXB-bound object. Each field is
 * read and written by JAXB directly because access is FIELD, so the getters and setters serve only
 * Java callers. Single values become one element, arrays become repeated sibling elements, and the
 * two lists are grouped under wrapper elements. Every accessor passes the stored array, list or
 * object through as is, so callers share it and no defensive copy is made.
 */
package ru.torteza.srv.connector.ws.stub;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.reference.adv.Banner;
import ru.torteza.reference.adv.Bonus;
import ru.torteza.reference.adv.CheckAdv;
import ru.torteza.reference.adv.Movie;
import ru.torteza.reference.adv.Promo;
import ru.torteza.reference.bwlist.PersonalNumber;
import ru.torteza.reference.currency.CurrencyRate;
import ru.torteza.reference.currency.ProviderCurrencyRate;
import ru.torteza.reference.email.Auth;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.point.Bank;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.reference.weather.Weather;
import ru.torteza.srv.api.card.ServiceOptions;
import ru.torteza.srv.api.command.Command;
import ru.torteza.srv.connector.ServerAddress;

/**
 * Any field left null is omitted when marshalling and stays null after unmarshalling if its
 * element is absent, so readers must check each field for null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "References")
public class ReferencesStub {

    /**
     * A primitive long, so an absent "ver" element unmarshals as 0 rather than null.
     */
    @XmlElement(name = "ver")
    private long version;
    @XmlElement(name = "miStates")
    private MenuItemState[] menuItemStates;
    @XmlElement(name = "dealer")
    private Dealer dealer;
    @XmlElement(name = "point")
    private Point point;
    @XmlElement(name = "pointOpt")
    private PointOptionsStub pointOptions;
    /**
     * Each ServiceOptions entry becomes its own "serviceOpt" element; reading them back gives an
     * array in document order.
     */
    @XmlElement(name = "serviceOpt")
    private ServiceOptions[] serviceOptions;
    /**
     * Unlike the other menu-related fields, this is one MenuStub object, not an array, so at most
     * one "mi" element is written.
     */
    @XmlElement(name = "mi")
    private MenuStub menuItems;
    @XmlElement(name = "personalNum")
    private PersonalNumber[] personalNumbers;
    @XmlElement(name = "banners")
    private Banner[] banners;
    @XmlElement(name = "checkAdvs")
    private CheckAdv[] checkAdvs;
    @XmlElement(name = "commands")
    private Command[] commands;
    @XmlElement(name = "auth")
    private Auth auth;
    @XmlElement(name = "update")
    private UpdateOptions updateOptions;
    @XmlElement(name = "psystem")
    private PaymentSystem paymentSystem;
    @XmlElement(name = "bank")
    private Bank bank;
    @XmlElement(name = "address")
    private ServerAddress[] serverAddresses;
    @XmlElement(name = "smusers")
    private ServerUser[] secretMenuUsers;
    @XmlElement(name = "movies")
    private Movie[] movies;
    @XmlElement(name = "promo")
    private Promo[] promo;
    @XmlElement(name = "bonus")
    private Bonus[] bonus;
    @XmlElement(name = "rates")
    private CurrencyRate[] currencyRates;
    @XmlElement(name = "weather")
    private Weather[] weather;
    /**
     * The Java name changed differs from the element name only in meaning to callers; on the wire
     * each MenuItemStub is a separate "changed" element.
     */
    @XmlElement(name = "changed")
    private MenuItemStub[] changed;
    @XmlElement(name = "prates")
    private ProviderCurrencyRate[] providerCurrencyRates;
    @XmlElement(name = "bins")
    private BINListStub binList;
    @XmlElementWrapper(name = "fraudControlRules")
    @XmlElement(name = "fraudControlRule")
    private List<FraudControlRuleStub> fraudControlRules;
    /**
     * Same wrapper pattern: each Encashment becomes an "encashment" child inside a single
     * "encashments" element. A null list writes no wrapper at all.
     */
    @XmlElementWrapper(name = "encashments")
    @XmlElement(name = "encashment")
    private List<Encashment> encashments;

    /**
     * Returns the array stored under the "smusers" element.
     */
    public ServerUser[] getSecretMenuUsers() {
        return secretMenuUsers;
    }

    public void setSecretMenuUsers(ServerUser[] secretMenuUsers) {
        this.secretMenuUsers = secretMenuUsers;
    }

    public Dealer getDealer() {
        return dealer;
    }

    public void setDealer(Dealer dealer) {
        this.dealer = dealer;
    }

    public MenuItemState[] getMenuItemStates() {
        return menuItemStates;
    }

    public void setMenuItemStates(MenuItemState[] menuItemStates) {
        this.menuItemStates = menuItemStates;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public PointOptionsStub getPointOptions() {
        return pointOptions;
    }

    public void setPointOptions(PointOptionsStub pointOptions) {
        this.pointOptions = pointOptions;
    }

    public ServiceOptions[] getServiceOptions() {
        return serviceOptions;
    }

    public void setServiceOptions(ServiceOptions[] serviceOptions) {
        this.serviceOptions = serviceOptions;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public MenuStub getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(MenuStub menuItems) {
        this.menuItems = menuItems;
    }

    public PersonalNumber[] getPersonalNumbers() {
        return personalNumbers;
    }

    public void setPersonalNumbers(PersonalNumber[] personalNumbers) {
        this.personalNumbers = personalNumbers;
    }

    public Banner[] getBanners() {
        return banners;
    }

    public void setBanners(Banner[] banners) {
        this.banners = banners;
    }

    public CheckAdv[] getCheckAdvs() {
        return checkAdvs;
    }

    public void setCheckAdvs(CheckAdv[] checkAdvs) {
        this.checkAdvs = checkAdvs;
    }

    public Command[] getCommands() {
        return commands;
    }

    public void setCommands(Command[] commands) {
        this.commands = commands;
    }

    public Auth getAuth() {
        return auth;
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }

    public UpdateOptions getUpdateOptions() {
        return updateOptions;
    }

    public void setUpdateOptions(UpdateOptions updateOptions) {
        this.updateOptions = updateOptions;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }
    
    /**
     * Read by JAXB from the "psystem" element.
     */
    public PaymentSystem getPaymentSystem() {
		return paymentSystem;
	}
    
    public void setPaymentSystem(PaymentSystem paymentSystem) {
		this.paymentSystem = paymentSystem;
	}

    public ServerAddress[] getServerAddresses() {
        return serverAddresses;
    }

    public void setServerAddresses(ServerAddress[] serverAddresses) {
        this.serverAddresses = serverAddresses;
    }

    public Movie[] getMovies() {
        return movies;
    }

    public void setMovies(Movie[] movies) {
        this.movies = movies;
    }

    public Promo[] getPromo() {
        return promo;
    }

    public void setPromo(Promo[] promo) {
        this.promo = promo;
    }

    public Bonus[] getBonus() {
        return bonus;
    }

    public void setBonus(Bonus[] bonus) {
        this.bonus = bonus;
    }

    public CurrencyRate[] getCurrencyRates() {
        return currencyRates;
    }

    public void setCurrencyRates(CurrencyRate[] currencyRates) {
        this.currencyRates = currencyRates;
    }

    public Weather[] getWeather() {
        return weather;
    }

    public void setWeather(Weather[] weather) {
        this.weather = weather;
    }

    public MenuItemStub[] getChanged() {
        return changed;
    }

    public void setChanged(MenuItemStub[] changed) {
        this.changed = changed;
    }

    public ProviderCurrencyRate[] getProviderCurrencyRates() {
        return providerCurrencyRates;
    }

    public void setProviderCurrencyRates(ProviderCurrencyRate[] providerCurrencyRates) {
        this.providerCurrencyRates = providerCurrencyRates;
    }

    public BINListStub getBinList() {
        return binList;
    }

    public void setBinList(BINListStub binList) {
        this.binList = binList;
    }

    public List<FraudControlRuleStub> getFraudControlRules() {
        return fraudControlRules;
    }

    public void setFraudControlRules(List<FraudControlRuleStub> fraudControlRules) {
        this.fraudControlRules = fraudControlRules;
    }

    /**
     * The list is filled by JAXB writing the field directly through FIELD access, so reads through
     * this getter see whatever was unmarshalled, or null.
     */
    public List<Encashment> getEncashments() {
        return encashments;
    }

    /**
     * Builds a one-line text from a subset of the fields. String concatenation calls toString on
     * each referenced object and prints "null" for null fields.
     */
    @Override
    public String toString() {
        return "ReferencesStub{" + "version=" + version + ",menuItemStates=" + menuItemStates + ",dealer=" + dealer + ",point=" + point + ",pointOptions=" + pointOptions + ",serviceOptions=" + serviceOptions + ",menuItems=" + menuItems + ",personalNumbers=" + personalNumbers + ",banners=" + banners + ",checkAdvs=" + checkAdvs + ",commands=" + commands + ",auth=" + auth + ",updateOptions=" + updateOptions + ",paymentSystem=" + paymentSystem + ",bank=" + bank + ",serverAddresses=" + serverAddresses + ",secretMenuUsers=" + secretMenuUsers + ",fraudControlRules=" + fraudControlRules + ",encashments=" + encashments + '}';
    }
}
