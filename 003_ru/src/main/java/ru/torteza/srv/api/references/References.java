/*
 * Gathers the application's reference data sets in one mutable holder, and is the type that
 * ReferencesProvider.getReferences returns. Each field has a final getter and setter pair that
 * stores and returns the given object, array or list itself. Callers therefore share arrays and
 * lists with this holder, and changes made through either side are visible to the other. Nothing
 * is validated or defaulted: object, array and list fields start null, and version starts at 0.
 */
package ru.torteza.srv.api.references;

import java.util.List;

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
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.reference.weather.Weather;
import ru.torteza.srv.api.card.ServiceOptions;
import ru.torteza.srv.api.command.Command;
import ru.torteza.srv.connector.ServerAddress;
import ru.torteza.srv.connector.ws.stub.Encashment;

/**
 * No constructor is declared, so only the implicit no-argument one exists and an instance is
 * filled field by field through setters.
 */
public class References {
    /**
     * Single objects such as menu, dealer and point sit beside array-valued sets; a set never
     * supplied is null rather than an empty array.
     */
    private Menu menu;
    private MenuItemState[] menuItemStates;
    private Dealer dealer;
    private Point point;
    private PointOptions pointOptions;
    
    private PaymentSystem paymentSystem;
    private Bank bank;

    private ServiceOptions[] serviceOptions;
    private PersonalNumber[] personalNumbers;
    private Banner[] banners;
    private Movie[] movies;
    private Promo[] promos;
    private Bonus[] bonuses;
    private CheckAdv[] checkAdvs;
    private Command[] commands;

    private Auth auth;
    private UpdateOptions updateOptions;
    private ServerAddress[] serverAddresses;
    private ServerUser[] serverUsers;
    
    private CurrencyRate[] currencyRates;
    
    private Weather[] weather;
    private MenuItem[] menuItems;
    
    /**
     * A plain long defaulting to 0, so a holder whose version was never set reports 0; nothing
     * here compares or increments it.
     */
    private long version;
    private BINList binList;
    private ProviderCurrencyRate[] providerCurrencyRates;

    /**
     * The last two sets use List instead of arrays; their setters keep the list passed in, so a
     * caller still holding that list can change this holder's contents.
     */
    private List<FraudControlRule> fraudControlRules;

    private List<Encashment> encashments;

    /**
     * Every getter and setter is final, so a subclass cannot intercept reads or writes; each is a
     * direct field read or assignment with no copying or null check.
     */
    public final Dealer getDealer() {
        return dealer;
    }

    public final void setDealer(Dealer dealer) {
        this.dealer = dealer;
    }

    public final MenuItemState[] getMenuItemStates() {
        return menuItemStates;
    }

    /**
     * The array reference is stored as is; replacing an element in the caller's array also changes
     * what getMenuItemStates returns.
     */
    public final void setMenuItemStates(MenuItemState[] menuItemStates) {
        this.menuItemStates = menuItemStates;
    }

    public final Menu getMenu() {
        return menu;
    }

    public final void setMenu(Menu menu) {
        this.menu = menu;
    }

    public final Point getPoint() {
        return point;
    }

    public final void setPoint(Point point) {
        this.point = point;
    }

    public final PointOptions getPointOptions() {
        return pointOptions;
    }

    public final void setPointOptions(PointOptions pointOptions) {
        this.pointOptions = pointOptions;
    }

    public final ServiceOptions[] getServiceOptions() {
        return serviceOptions;
    }

    public final void setServiceOptions(ServiceOptions[] serviceOptions) {
        this.serviceOptions = serviceOptions;
    }

    public final PersonalNumber[] getPersonalNumbers() {
        return personalNumbers;
    }

    public final void setPersonalNumbers(PersonalNumber[] personalNumbers) {
        this.personalNumbers = personalNumbers;
    }

    public final long getVersion() {
        return version;
    }

    /**
     * Accepts any long, including negatives; no ordering against a previous version is enforced
     * here.
     */
    public final void setVersion(long version) {
        this.version = version;
    }

    public final Banner[] getBanners() {
        return banners;
    }

    public final void setBanners(Banner[] banners) {
        this.banners = banners;
    }

    public final CheckAdv[] getCheckAdvs() {
        return checkAdvs;
    }

    public final void setCheckAdvs(CheckAdv[] checkAdvs) {
        this.checkAdvs = checkAdvs;
    }

    public final Command[] getCommands() {
        return commands;
    }

    public final void setCommands(Command[] commands) {
        this.commands = commands;
    }

    public final Auth getAuth() {
        return auth;
    }

    public final void setAuth(Auth auth) {
        this.auth = auth;
    }

    public final UpdateOptions getUpdateOptions() {
        return updateOptions;
    }

    public final void setUpdateOptions(UpdateOptions updateOptions) {
        this.updateOptions = updateOptions;
    }

    public final Bank getBank() {
        return bank;
    }

    public final void setBank(Bank bank) {
        this.bank = bank;
    }

    public final PaymentSystem getPaymentSystem() {
        return paymentSystem;
    }

    public final void setPaymentSystem(PaymentSystem paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public final ServerAddress[] getServerAddresses() {
        return serverAddresses;
    }

    /**
     * Stores the array as given; null and empty arrays are both accepted, and telling them apart
     * is left to whoever calls getServerAddresses.
     */
    public final void setServerAddresses(ServerAddress[] serverAddresses) {
        this.serverAddresses = serverAddresses;
    }

    public final ServerUser[] getServerUsers() {
        return serverUsers;
    }

    public final void setServerUsers(ServerUser[] serverUsers) {
        this.serverUsers = serverUsers;
    }

    public final Movie[] getMovies() {
        return movies;
    }

    public final void setMovies(Movie[] movies) {
        this.movies = movies;
    }

    public final Promo[] getPromos() {
        return promos;
    }

    public final void setPromos(Promo[] promos) {
        this.promos = promos;
    }

    public final Bonus[] getBonuses() {
        return bonuses;
    }

    public final void setBonuses(Bonus[] bonuses) {
        this.bonuses = bonuses;
    }

    public final CurrencyRate[] getCurrencyRates() {
        return currencyRates;
    }

    public final void setCurrencyRates(CurrencyRate[] currencyRates) {
        this.currencyRates = currencyRates;
    }

    public final Weather[] getWeather() {
        return weather;
    }

    public final void setWeather(Weather[] weather) {
        this.weather = weather;
    }

    public final MenuItem[] getMenuItems() {
        return menuItems;
    }

    public final void setMenuItems(MenuItem[] menuItems) {
        this.menuItems = menuItems;
    }

    /**
     * ProviderCurrencyRate entries are held apart from the CurrencyRate array; the two are set and
     * read independently and nothing here keeps them consistent.
     */
    public final ProviderCurrencyRate[] getProviderCurrencyRates() {
        return providerCurrencyRates;
    }

    public final void setProviderCurrencyRates(ProviderCurrencyRate[] providerCurrencyRates) {
        this.providerCurrencyRates = providerCurrencyRates;
    }

    public final BINList getBinList() {
        return binList;
    }

    /**
     * BINList is held as a single object rather than an array, unlike most sets here, and
     * replacing it swaps the whole list at once.
     */
    public final void setBinList(BINList binList) {
        this.binList = binList;
    }

    public final List<FraudControlRule> getFraudControlRules() {
        return fraudControlRules;
    }

    public final void setFraudControlRules(List<FraudControlRule> fraudControlRules) {
        this.fraudControlRules = fraudControlRules;
    }

    public final List<Encashment> getEncashments() {
        return encashments;
    }

    /**
     * Stores the given list without copying; passing null clears the encashments set.
     */
    public final void setEncashments(List<Encashment> encashments) {
        this.encashments = encashments;
    }
}
