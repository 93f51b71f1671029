package ru.torteza.srv.connector;

import java.util.HashSet;
import java.util.Set;

import ru.torteza.reference.adv.Banner;
import ru.torteza.srv.api.adv.BannerObserver;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RefVersionObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

/**
 * Основной интерфейс для связи с сервером (как онлайнового, так и оффлайнового)
 * 
 */
public abstract class ServerInterface implements OnlineInterface, OfflineInterface {

	/**
	 * Observers are kept in HashSets. Adding the same observer twice returns false, notification
	 * order is not defined, and the sets are not synchronized.
	 */
	private Set<NetObserver> netObservers = new HashSet<NetObserver>();
	private Set<RemoteStatusObserver> remoteStatusObservers = new HashSet<RemoteStatusObserver>();
	private Set<RefVersionObserver> refVersionObservers = new HashSet<RefVersionObserver>();
	private Set<BannerObserver> bannerObservers = new HashSet<BannerObserver>();

	/**
	 * Добавление наблюдателя за состоянием онлайн/оффлайн стоянием клиента
	 */
	public boolean addNetObserver(NetObserver no) {
		// A null observer is refused with false rather than an exception. The same applies to the
		// other add methods.
		if (no == null)
			return false;
		return netObservers.add(no);
	}
   
	/**
	 * Уведомление наблюдателей о смене состояния
	 * @param offline
	 */
	protected void notifyStatus(boolean offline) {
		// The loop runs over the live set, so an observer must not register another observer from
		// inside update.
		for (NetObserver no : netObservers)
			no.update(offline);
	}

	/**
	 * Добавление наблюдателя за удаленным статусом 
	 */
	public boolean addRemoteStatusObserver(RemoteStatusObserver rso) {
		if (rso == null)
			return false;
		return remoteStatusObservers.add(rso);
	}
	
	/**
	 * Уведомление наблюдателей об изменении удаленного статуса
	 * @param status
	 */
	protected void notifyRemoteStatus(int status) {
		for (RemoteStatusObserver obs : remoteStatusObservers)
			obs.update(status);
	}

	/**
	 * Добавление наблюдателя за версией оффлайновых справочников
	 */
	public boolean addRefVersionObserver(RefVersionObserver rvo) {
		if (rvo == null)
			return false;
		return refVersionObservers.add(rvo);
	}
	
	/**
	 * Уведомление наблюдателей об изменении версии справочников
	 * @param version
	 */
	protected void notifyRefVersion(long version) {
		for (RefVersionObserver obs : refVersionObservers)
			obs.update(version);
	}

	/**
	 * Добавление наблюдателя за рекламой
	 */
	public boolean addBannerObserver(BannerObserver obs) {
		if (obs == null)
			return false;
		return bannerObservers.add(obs);
	}

	/**
	 * Уведомление наблюдателей о полученной рекламе
	 * 
	 * @param banners 
	 */
	protected void notifyBanners(Banner[] banners) {
		for (BannerObserver o : bannerObservers)
			o.update(banners);	
	}

	/**
	 * Subclasses must provide this; the base class never calls it itself.
	 */
	public abstract void checkServerAddresses();
}
