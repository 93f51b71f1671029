/*
 * Serializable container for one terminal's reference data: dealer and point settings, menu,
 * advertising, currency rates, weather, server addresses and users, fraud rules, and a data
 * version and lock flag. It has no logic of its own; each field is read and written through a
 * plain getter and setter. ReferenceManager keeps one instance in memory and writes the whole
 * object to a single file with Java serialization after each change, then reads it back at
 * startup. For that write to succeed, every object held in these fields must itself be
 * serializable.
 */
package ru.torteza.reference;

import java.io.Serializable;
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
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.point.BINList;
import ru.torteza.reference.point.Bank;
import ru.torteza.reference.point.Contact;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.reference.weather.Weather;
import ru.torteza.srv.api.card.ServiceOptions;
import ru.torteza.srv.connector.ServerAddress;
import ru.torteza.statistic.CashAcceptorStatus;

public class ReferenceData  implements Serializable{
	/**
	 * The serial id is fixed, so stored files stay readable. If it changes, or the fields change
	 * incompatibly, the stored file can no longer be read, and ReferenceManager logs the failure
	 * and starts from an empty instance.
	 */
	final static long serialVersionUID = 6023329021953575168L;
	
	/**
	 * Program version that last wrote this object. ReferenceManager stamps it before every write.
	 * At load, if it differs from the running version, ReferenceManager resets version to 0.
	 */
	private String software;

	/**
	 * Every object field starts as null in a new instance, so callers must handle missing values;
	 * ReferenceManager.getPointOptions, for example, substitutes a default.
	 */
	private Dealer dealer;
	private Point point;
	private PointOptions pointOptions;
	private PaymentSystem paymentSystem;
	private Bank bank;
	private Menu menu;
	/**
	 * Array and list setters keep the passed object itself, and getters hand back that same
	 * object. A caller that edits a returned array changes the held data in place, and the file
	 * only catches up on the next ReferenceManager write.
	 */
	private MenuItemState[] menuItemStates;
	private ServiceOptions serviceOptions[];
	private PersonalNumber personalNumbers[];
	private Banner banners[];
	private CheckAdv checkAdvs[];
	private Auth auth;
	private UpdateOptions updateOptions;
	private ServerAddress serverAddresses[];
	private ServerUser[] serverUsers;
	private Movie movies[];
	private Promo promos[];
	private Bonus bonuses[];
	private CurrencyRate currencyRates[];
	private Weather[] weather;	
	/**
	 * Data version. ReferenceManager sets it to 0 when the stored software version does not match
	 * the running one, and its log then asks for a full reference request.
	 */
	private long version;
	/**
	 * Lock flag, false in a new instance. ReferenceManager.updateLockedStatus rewrites the file
	 * only when this value actually changes.
	 */
	private boolean locked;
	private ProviderCurrencyRate[] providerCurrencyRates;
	private CashAcceptorStatus cashAcceptorStatus;
	private BINList binList;
	private List<String> paymentSources;
	private List<FraudControlRule> fraudControlRules;
	/**
	 * Contacts that ReferenceManager.setDealer derives from the dealer's support string. Setting
	 * the dealer directly on this object leaves this list unchanged.
	 */
	private List<Contact> contacts;


	public Auth getAuth() {
		return auth;
	}

	public void setAuth(Auth auth) {
		this.auth = auth;
	}

	public Bank getBank() {
		return bank;
	}

	public void setBank(Bank bank) {
		this.bank = bank;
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

	public Menu getMenu() {
		return menu;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	public PaymentSystem getPaymentSystem() {
		return paymentSystem;
	}

	public void setPaymentSystem(PaymentSystem paymentSystem) {
		this.paymentSystem = paymentSystem;
	}

	public PersonalNumber[] getPersonalNumbers() {
		return personalNumbers;
	}

	public void setPersonalNumbers(PersonalNumber[] personalNumbers) {
		this.personalNumbers = personalNumbers;
	}

	public Point getPoint() {
		return point;
	}

	public void setPoint(Point point) {
		this.point = point;
	}

	public PointOptions getPointOptions() {
		return pointOptions;
	}

	public void setPointOptions(PointOptions pointOptions) {
		this.pointOptions = pointOptions;
	}

	public ServerAddress[] getServerAddresses() {
		return serverAddresses;
	}

	public void setServerAddresses(ServerAddress[] serverAddresses) {
		this.serverAddresses = serverAddresses;
	}

	public ServiceOptions[] getServiceOptions() {
		return serviceOptions;
	}

	public void setServiceOptions(ServiceOptions[] serviceOptions) {
		this.serviceOptions = serviceOptions;
	}

	public UpdateOptions getUpdateOptions() {
		return updateOptions;
	}

	public void setUpdateOptions(UpdateOptions updateOptions) {
		this.updateOptions = updateOptions;
	}

	public long getVersion() {
		return version;
	}

	/**
	 * Stored as given; the only value given meaning elsewhere is 0, which ReferenceManager uses to
	 * mark data needing a full reload.
	 */
	public void setVersion(long version) {
		this.version = version;
	}

	public String getSoftware() {
		return software;
	}

	/**
	 * ReferenceManager overwrites this with the running program version on every save, so a value
	 * set here only lasts until the next write.
	 */
	public void setSoftware(String software) {
		this.software = software;
	}

	public ServerUser[] getServerUsers() {
		return serverUsers;
	}

	public void setServerUsers(ServerUser[] serverUsers) {
		this.serverUsers = serverUsers;
	}

	public Movie[] getMovies() {
		return movies;
	}

	public void setMovies(Movie[] movies) {
		this.movies = movies;
	}

	public Promo[] getPromos() {
		return promos;
	}

	public void setPromos(Promo[] promos) {
		this.promos = promos;
	}

	public Bonus[] getBonuses() {
		return bonuses;
	}

	public void setBonuses(Bonus[] bonuses) {
		this.bonuses = bonuses;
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

	public boolean isLocked() {
		return locked;
	}

	/**
	 * Changes only memory; the flag reaches the file when ReferenceManager saves the whole object.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public ProviderCurrencyRate[] getProviderCurrencyRates() {
		return providerCurrencyRates;
	}

	public void setProviderCurrencyRates(ProviderCurrencyRate[] providerCurrencyRates) {
		this.providerCurrencyRates = providerCurrencyRates;
	}

	public void setCashAcceptorStatus(CashAcceptorStatus cashAcceptorStatus) {
		this.cashAcceptorStatus = cashAcceptorStatus;
	}

	public CashAcceptorStatus getCashAcceptorStatus() {
		return cashAcceptorStatus;
	}

	public BINList getBinList() {
		return binList;
	}

	public void setBinList(BINList binList) {
		this.binList = binList;
	}

	public List<String> getPaymentSources() {
		return paymentSources;
	}

	public void setPaymentSources(List<String> paymentSources) {
		this.paymentSources = paymentSources;
	}

	public List<FraudControlRule> getFraudControlRules() {
		return fraudControlRules;
	}

	public void setFraudControlRules(List<FraudControlRule> fraudControlRules) {
		this.fraudControlRules = fraudControlRules;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	/**
	 * Replaces the list as given, without parsing; ReferenceManager fills it from U.parseContacts
	 * when the dealer is set.
	 */
	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}

}
