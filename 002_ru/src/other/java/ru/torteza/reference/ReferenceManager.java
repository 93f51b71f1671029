/*
 * Process-wide singleton that owns the terminal's ReferenceData and persists it to
 * terminal.dir/data/references.obj. The constructor resolves the data file and the advertising
 * playlist file, then loads the stored object. After that, each setter changes one field and
 * immediately rewrites the whole file through updateData, while getters return the held objects
 * directly. The synchronized methods lock the instance, so those reads and writes do not
 * interleave. setMovies also regenerates the playlist file, and setDealer derives the contact list
 * from the dealer's support string.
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
import ru.torteza.app.configuration.SystemProp;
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

public class ReferenceManager {
    
    /**
     * Created lazily by getInstance. It stays null if construction throws, so a later call tries
     * again.
     */
    private static ReferenceManager instance;
    private Logger log = Logger.getLogger("app");
    private File dataFile;
    /**
     * The single in-memory copy. It is never null after readData and is replaced wholesale only by
     * clear.
     */
    private ReferenceData data;
    /**
     * Advertising playlist file. It stays null if it could not be resolved, because that failure
     * is only logged.
     */
    private File moviesListFile;

	/**
	 * Not part of ReferenceData, so it is never written to the file and is lost on restart.
	 */
	private String activeAddress;

    private ReferenceManager() throws ReferenceException {
        // Keeps this logger's events from also reaching the parent loggers' appenders.
        log.setAdditivity(false);
        
        // Without terminal.dir neither file path can be built, so construction fails and
        // getInstance throws.
        if(SystemProp.getTerminalDir() == null){
            throw new ReferenceException("Не найдено системное свойство terminal.dir");
        }
        try {
			// Failure to resolve the data file is fatal: the cause is logged and then wrapped in a
			// ReferenceException.
			dataFile = FileUtil.checkFile(SystemProp.getTerminalDir() + File.separator + "data"
			+ File.separator + "references.obj");
        } catch (Exception ex) {
            log.error(ex, ex);
            throw new ReferenceException(ex.getMessage(), ex);
        }

        try {
            // Every "./" in the path is removed before resolving, so "./t/ad/playlist" becomes
            // "t/ad/playlist". A failure here is logged but does not stop construction.
            moviesListFile = FileUtil.checkFile((SystemProp.getTerminalDir()+File.separator +
                "ad"+File.separator+"playlist").replace("./", ""));
        }catch(Exception ex){
            log.error(ex, ex);
        }
        // Runs last because readData reads from dataFile, which must already be set.
        readData();
    }
    
    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized ReferenceManager getInstance() throws ReferenceException {
        if (instance == null)
            instance = new ReferenceManager();
        return instance;
    }
    
    public synchronized Dealer getDealer() {
        return data.getDealer();
    }

	public synchronized boolean isLocked(){
	    return data.isLocked();
	}
    
    public synchronized void setDealer(Dealer dealer) {
        data.setDealer(dealer);
		// Contacts are recomputed from the dealer's support string on every dealer change, and
		// both are saved in the same write.
		data.setContacts(U.parseContacts(dealer.getSupport()));
        updateData();
    }
        
    public synchronized Point getPoint() {
        return data.getPoint();
    }
    
    public synchronized void setPoint(Point point) {
        data.setPoint(point);
        updateData();
    }
    
    /**
     * When nothing is stored, returns a fresh default PointOptions. That default is neither kept
     * nor saved, so edits to it are lost.
     */
    public synchronized PointOptions getPointOptions() {
        PointOptions pointOptions = data.getPointOptions();
        if (pointOptions != null) {
            return pointOptions;
            
        } else {
            return new PointOptions();
        }
    }
    
    public synchronized void setPointOptions(PointOptions pointOptions) {
        data.setPointOptions(pointOptions);
        updateData();
    }
    
    public synchronized Menu getMenu() {
        return data.getMenu();
    }
    
    public synchronized void setMenu(Menu menu) {
        data.setMenu(menu);
        updateData();
    }
    
    public synchronized ServiceOptions[] getServiceOptions() {
        return data.getServiceOptions();
    }
    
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
     * Picks numbers for one service: all numbers whose service id equals the service's id. If none
     * match, it takes the first number in stored order with service 0 and either the service's
     * type id or no type id. For example, for service 7 of type "A", the stored list [(0,"A"),
     * (7,null), (0,null)] gives [(7,null)]; without (7,null) it gives [(0,"A")]. A null or empty
     * stored array is returned as is.
     */
    public PersonalNumber[] getPersonalNumbers(Service service){
        if (data.getPersonalNumbers() != null &&
        (data.getPersonalNumbers() == null || data.getPersonalNumbers().length != 0)){
                List <PersonalNumber> numbers = new ArrayList<PersonalNumber>();
                for (PersonalNumber pn  : data.getPersonalNumbers()){
                    if (pn.getService() == service.getId()){
                        numbers.add(pn);
                    }
                }
                // No number bound to the service itself: fall back to the first one for its type or a general one
                if (numbers.isEmpty()){
                    for (PersonalNumber pn  : data.getPersonalNumbers()){
                        if ((pn.getService() == 0 && pn.getServiceTypeId() != null && pn.getServiceTypeId().equals(service.getServiceTypeId()))
                            || (pn.getService() == 0 && pn.getServiceTypeId() == null)){
                            numbers.add(pn);
                            break;
                        }
                    }
                }
            // When nothing matches, the result is an empty array, not null.
            PersonalNumber pns[] = new PersonalNumber[numbers.size()];
            return numbers.toArray(pns);
        }else{
            return data.getPersonalNumbers();
        }
    }

    public synchronized void setPersonalNumbers(PersonalNumber[] personalNumbers) {
        data.setPersonalNumbers(personalNumbers);
        updateData();
    }
    
    public synchronized Banner[] getBanners() {
        return data.getBanners();
    }

    public synchronized Movie[] getMovies() {
        return data.getMovies();
    }

    public synchronized void setMovies(Movie[] movies) {
        data.setMovies(movies);
        updateData();
        // The playlist is rebuilt after the save, from the movies just stored. It is rebuilt even
        // if the save failed, because updateData only logs errors.
        generateMoviesList();
    }
    
    public synchronized void setBanners(Banner[] banners) {
        data.setBanners(banners);
        updateData();
    }
    
    public synchronized CheckAdv[] getCheckAdvs() {
        return data.getCheckAdvs();
    }
    
    public synchronized void setCheckAdvs(CheckAdv[] checkAdvs) {
        data.setCheckAdvs(checkAdvs);
        updateData();
    }
    
    public synchronized long getVersion() {
        return data.getVersion();
    }
    
    public synchronized void setVersion(long version) {
        data.setVersion(version);
        updateData();
    }

    public synchronized Auth getAuth() {
        return data.getAuth();
    }
    
    public synchronized void setAuth(Auth auth) {
        data.setAuth(auth);
        updateData();
    }

    public synchronized UpdateOptions getUpdateOptions() {
        return data.getUpdateOptions();
    }
    
    public synchronized void setUpdateOptions(UpdateOptions updateOptions) {
        data.setUpdateOptions(updateOptions);
        updateData();
    }

    public synchronized Bank getBank() {
        return data.getBank();
    }
    
    public synchronized void setBank(Bank bank) {
        data.setBank(bank);
        updateData();
    }

    public synchronized PaymentSystem getPaymentSystem() {
        return data.getPaymentSystem();
    }
    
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
    
    public synchronized Promo[] getPromos() {
        return data.getPromos();
    }

    public synchronized void setPromos(Promo[] promo) {
        data.setPromos(promo);
        updateData();
    }

    public synchronized Bonus[] getBonuses() {
        return data.getBonuses();
    }
    
    public synchronized void setBonuses(Bonus[] bonuses) {
        data.setBonuses(bonuses);
        updateData();
    }
    
    public synchronized CurrencyRate[] getCurrencyRates() {
        return data.getCurrencyRates();
    }

    public synchronized void setCurrencyRates(CurrencyRate[] rates) {
        data.setCurrencyRates(rates);
        updateData();
    }

    public synchronized ProviderCurrencyRate[] getProviderCurrencyRates(){
        return data.getProviderCurrencyRates();
    }

    public synchronized void setProviderCurrencyRates(
            ProviderCurrencyRate[] providerCurrencyRates) {
        data.setProviderCurrencyRates(providerCurrencyRates);
        updateData();
    }
    
    
    /**
     * Replaces, in place throughout the stored menu tree, every item equal to one of the changed
     * items. The file is rewritten even when the menu, its types or the input are null and nothing
     * changed.
     */
    public synchronized void updateChangedMenuItems(MenuItem changed[]){
    	Menu menu = data.getMenu();
      if ((menu == null) || (changed == null) || (menu.getTypes() == null)){
      } else {
    		for (ServiceType st : menu.getTypes())
    			updateChangedMenuItems(st, changed);
      }
      updateData();

    }

    /**
     * Unlike the plain setters, this writes to disk only when the flag actually changes.
     */
    public synchronized void updateLockedStatus(boolean locked){
    	if(data.isLocked()!=locked){
    		data.setLocked(locked);
    		updateData();
    	}

    }

    
    /**
     * Builds a short forecast list. It takes the first entry, then scans the rest in stored order
     * and adds each entry whose day of month differs from the last one taken and whose hour lies
     * in the three hours ending at the current hour. For example, at 14:00, entries on a new day
     * at 12, 13 or 14 o'clock qualify, but 11 or 15 do not. A null forecast date counts as now. A
     * null or empty array is returned unchanged.
     */
    public synchronized Weather[] getWeakWeather() {
        if (data.getWeather() == null || data.getWeather().length == 0) {
            return data.getWeather();
        }
		ArrayList<Weather> result = new ArrayList<Weather>();
        
        Weather [] list = data.getWeather();
        int	lastDay = 0;		
		Calendar	calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		int	currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		if(list != null && list.length>0){
			for(Weather w : list){
	                calendar.setTime(w.getForecastDate()==null? new Date():w.getForecastDate());
                // lastDay is 0 only before the first entry is taken, since day of month is never
                // 0; this is why the first entry is always accepted.
                if(lastDay==0 || (lastDay != calendar.get(Calendar.DAY_OF_MONTH)
                && calendar.get(Calendar.HOUR_OF_DAY)+3>currentHour && calendar.get(Calendar.HOUR_OF_DAY)<=currentHour)){
								// Only the day of month is remembered, so of several qualifying
								// entries on one day just the first is kept.
								lastDay = calendar.get(Calendar.DAY_OF_MONTH);
					result.add(w);
				}
			}
		}						
		return result.toArray(new Weather[result.size()]);
	}
	
	public synchronized Weather [] getWeather() {
		return data.getWeather();
	}	
	
	public synchronized void setWeather(Weather[] weather) {
		data.setWeather(weather);
		updateData();
    }

	public CashAcceptorStatus getCashAcceptorStatus() {
		return data.getCashAcceptorStatus();
	}

	public synchronized void setCashAcceptorStatus(CashAcceptorStatus cashAcceptorStatus) {
		data.setCashAcceptorStatus(cashAcceptorStatus);
        updateData();
	}

    public BINList getBinList() {
        return data.getBinList();
    }

    public void setBinList(BINList binList) {
        data.setBinList(binList);
        updateData();
    }

    public List<String> getPaymentSources() {
        return data.getPaymentSources();
    }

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
		return activeAddress;
	}

	public void setActiveAddress(String activeAddress) {
		this.activeAddress = activeAddress;
	}

	/**
	 * Walks the service-type tree depth first. Each item slot is overwritten by the last changed
	 * item that MenuItem.equals reports equal to it. The public overload has already checked that
	 * changed is not null.
	 */
	private void updateChangedMenuItems(ServiceType st, MenuItem[] changed){
		if (st != null){
			if (st.getMenuItems() != null){
				for (int i = 0; i < st.getMenuItems().length; i++)
					for (MenuItem mi : changed)
						if (st.getMenuItems()[i].equals(mi))
							st.getMenuItems()[i] = mi;
			}
			if (st.getTypes() != null){
				for (ServiceType st1 : st.getTypes())
					updateChangedMenuItems(st1, changed);
			}
		}
    }

    /**
     * Drops all reference data, version included, and saves the empty object, so getVersion then
     * returns 0.
     */
    public synchronized void clear(){
    	data = new ReferenceData();
    	updateData();
    }

	public synchronized List<Contact> getContacts() {
		return data.getContacts();
	}


	private void readData(){
        
        log.info("*************** Начинаю чтение справочников ***************");

		// Reads a single object. Any failure, such as a missing file or an incompatible class, is
		// logged only at info level and leaves data unset.
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(dataFile))){
			Object obj = ois.readObject();
			// Any other object type found in the file is ignored, as if no file existed.
			if(obj instanceof ReferenceData){
				data = (ReferenceData)obj;
			}
		}catch(Exception ex){
			log.info(ex.getMessage());
		}

        // data is still null here on a first run or after a failed read, so the manager starts
        // with empty reference data.
        if (data == null) {
            data = new ReferenceData();
        }

			// Data saved by another program version, or never saved (software null), gets version
			// 0, and the log asks for a full reference request. The running version is recorded
			// only on the next write.
			if(!DaemonVersion.version.equals(data.getSoftware())){
				log.info("Версия ПО отличается сохраненной. Требуется полный запрос справочников. daemon="+DaemonVersion.version+", сохр="+data.getSoftware());
				data.setVersion(0);
			}
        
        log.info("********************* Закончил чтение *********************");

    }    
    
    private void updateData(){
				// Overwrites the whole file on each call. The running version is stamped first, so
				// the next readData keeps the data version. Errors are only logged, which leaves
				// the in-memory change in place while the file may not hold it.
				try(ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(dataFile))){
					data.setSoftware(DaemonVersion.version);
					oos.writeObject(data);
				} catch (Exception ex) {
					 log.error(ex, ex);
				}
    }

    /**
     * Writes one absolute path per movie that has a URL, built from the playlist's directory plus
     * the URL. For example, with the playlist at /t/ad/playlist and URL a.mp4, the line is
     * /t/ad/a.mp4. With no movies, the file is truncated to empty.
     */
    private void generateMoviesList(){
        PrintWriter pw = null;
        try{
            Movie m[] = getMovies();
            if (m != null) {
                pw = new PrintWriter(moviesListFile);
                for (Movie movie : m) {
                    if (movie.getUrl() != null) {
                        pw.println(moviesListFile.getParentFile().getAbsolutePath() + File.separator + movie.getUrl());
                    }
                }
            } else {
                pw = new PrintWriter(moviesListFile);
            }

        }catch(Exception e){
            log.error(e, e);
        } finally {
            try{
                // Closing in finally releases the file even when writing fails; errors from close
                // are ignored.
                if (pw != null) pw.close();
            }catch(Exception ex){}
        }
    }

}
