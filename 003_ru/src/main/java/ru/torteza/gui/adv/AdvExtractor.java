/*
 * Picks banners for an interface, place and service id, and returns them one at a time as
 * descriptions that carry a content type and a file path. When the cached playlist for a key is
 * missing or used up, it filters the banners from ReferenceManager, expands them into a weighted
 * round-robin playlist and caches that list under "interface_place_service". All public calls
 * synchronize on the single shared instance, which owns the playlist map. Video banners are
 * dropped whenever the vlcj player class could not be loaded at construction.
 */
package ru.torteza.gui.adv;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.Banner;
import ru.torteza.system.util.PathUtils;

public class AdvExtractor {
	
	/**
	 * Set once in the constructor and read by getListByPlace to skip video banners.
	 */
	private boolean isVideoSupported;
	
	private static AdvExtractor instance = new AdvExtractor();

	private Logger log;
	
	private Map<String, List<Banner>> playlists = new HashMap<String, List<Banner>>();

	private AdvExtractor(){
		log = Logger.getLogger("adv");
		// Messages logged to "adv" do not also go to the parent loggers' appenders.
		log.setAdditivity(false);
		try {
			// video is available only when the vlcj player class can be loaded
			Class c = Class.forName("uk.co.caprica.vlcj.player.MediaPlayer");
			c.getConstructors();
			isVideoSupported = true;
		} catch (Throwable e) {
			isVideoSupported = false;
		}
	}
	
	public static AdvExtractor getInstance() {
		return instance;
	}
	
	public synchronized AdvDescription extract(String inteface, String place, Integer idService){
		return extract(inteface, place, idService, true);
	}
	
	public synchronized AdvDescription extract(String inteface, String place, Integer idService, boolean remove){
		Banner banner = null;
		if (inteface == null || place == null)
			return null;
		// A null idService becomes part of the key as "null", so "main_top_null" is cached apart
		// from "main_top_5".
		List<Banner> banners = playlists.get(inteface + "_" + place + "_" + idService);
		// A list emptied by earlier removals is rebuilt here, so the rotation starts over once
		// every entry has been shown.
		if (banners == null || banners.isEmpty()) {
			List<Banner> bs = getPlaylist(getListByPlace(inteface, place, idService));
			banners = bs;
			// A null result is cached too, so the next call finds null and tries to rebuild again.
			playlists.put(inteface + "_" + place + "_" + idService, bs);
		}
		
		// надыбали банер 
		if (banners != null && !banners.isEmpty()) {
			banner = 	banners.get(0);
			// With remove false the head is only peeked, and the same banner comes back on the
			// next call.
			if (remove)
				banners.remove(0);
		}
		else
			return null;
		
		return getDescription(banner);
	}

	/**
	 * Returns null when the URL has none of the known endings and the banner is not marked as
	 * video. In that case extract returns null after it has already taken the banner off the
	 * playlist.
	 */
	private static AdvDescription getDescription(Banner banner) {
        AdvDescription result = new AdvDescription();
        result.setBanner(banner);
        if (banner.getUrl().endsWith(".swf")){
            result.setContentType(ContentType.Flash);
        } else if (banner.getUrl().endsWith(".png")){
            result.setContentType(ContentType.Image);
        } else if (banner.getUrl().endsWith(".jpg")){
            result.setContentType(ContentType.Image);
        } else if (banner.getUrl().endsWith(".jpeg")){
            result.setContentType(ContentType.Image);
        } else if (banner.getUrl().endsWith(".gif")){
            result.setContentType(ContentType.Image);
        } else if (banner.isVideo() || banner.getUrl().endsWith(".mpg")){
            result.setContentType(ContentType.Video);
        } else {
        	return null;
		}
	    result.setPath(PathUtils.getAppHome() + File.separator + "banners" + File.separator + result.getBanner().getUrl());
        return result;
	}

	/**
	 * Sorts with BannerComparator, then makes passes that each add every banner with weight left
	 * and decrement it. For example, A with weight 2 and B with weight 1, sorted A, B, give A, B,
	 * A. Banners with weight 0 or less never appear, so an all-zero input yields an empty list
	 * rather than null.
	 */
	private List<Banner> getPlaylist(List<Banner> banners) {
		if (banners != null && !banners.isEmpty()) {
			Collections.sort(banners, new BannerComparator());
			Map<Banner, Integer> weights = new LinkedHashMap<Banner, Integer>();
			for (Banner banner : banners) {
				weights.put(banner, banner.getWeight());
			}

			List<Banner> result = new LinkedList<Banner>();

			boolean next;
			do {
				next = false;
				for (Banner banner : banners) {
					Integer w = weights.get(banner);
					if (w > 0) {
						next = true;
						result.add(banner);
						weights.put(banner, w-1);
					} 
				}
			} while (next);
			return result;
		}
		else
			return null;
	}
	
	/**
	 * Makes up to two passes over the reference banners. The first keeps only exclusive banners,
	 * and the second runs only when the first finds none, this time accepting any matching banner.
	 * Both passes require a matching iface and position, an id above 0, a current time strictly
	 * after begin and before end (a null bound is open), a matching service and a non-empty file.
	 */
	private List<Banner> getListByPlace(String inteface, String place, Integer idService) {
		if (inteface == null || place == null)
			return null;
		
		Banner[] banners = null;
		try {
			banners = ReferenceManager.getInstance().getBanners();
		} catch (ReferenceException e) {}
		
		if (banners == null || banners.length == 0)
			return null;
		else if (banners.length == 1 && banners[0].getId() == 0)
			return null;
		else {
			List<Banner> targets = new LinkedList<Banner>();
			for (Banner banner : banners) {
				if (banner.isVideo() && !isVideoSupported)
					continue;
				if (inteface.equals(banner.getIface()) 
						&& place.equals(banner.getPosition()) 
						&& banner.getId() > 0
						&& banner.isExclusive()){
					Date now = new Date();
					if ((banner.getBegin() == null || now.after(banner.getBegin()) )
							&& (banner.getEnd() == null || now.before(banner.getEnd()))){
						// Services is a comma-separated id list, and entries that fail to parse
						// are skipped. When it is blank or idService is null, the single idService
						// decides: a null value on the banner matches any request.
						if (idService != null && banner.getServices() != null && !banner.getServices().trim().isEmpty()){
							String[] ids = banner.getServices().split(",");
							for (String strId : ids){
								try{
									Integer id = Integer.parseInt(strId.trim());
									if (idService.equals(id)){
										addNotEmptyBanner(targets, banner);
										break;
									}
								} catch (Exception e){
									continue;
								}
							}
						} else if (banner.getIdService() == null || banner.getIdService().equals(idService)) {
							addNotEmptyBanner(targets, banner);
						}
					}
				}
			}
			if (targets.isEmpty()){
				for (Banner banner : banners) {
					if (banner.isVideo() && !isVideoSupported)
						continue;
					if (inteface.equals(banner.getIface()) 
							&& place.equals(banner.getPosition()) 
							&& banner.getId() > 0) {
						Date now = new Date();
						if ((banner.getBegin() == null || now.after(banner
								.getBegin()))
								&& (banner.getEnd() == null || now.before(banner
										.getEnd()))) {
							if (idService != null
									&& banner.getServices() != null
									&& !banner.getServices().trim().isEmpty()) {
								String[] ids = banner.getServices().split(",");
								for (String strId : ids) {
									try {
										Integer id = Integer.parseInt(strId.trim());
										if (idService.equals(id)) {
											addNotEmptyBanner(targets, banner);
											break;
										}
									} catch (Exception e) {
										continue;
									}
								}
							} else if (banner.getIdService() == null
									|| banner.getIdService().equals(idService)) {
								addNotEmptyBanner(targets, banner);
							}
						}
					}
				}
			}
			return targets;
		}
	}
	
	/**
	 * The file under "banners" in the app home must exist and have a nonzero length, so a listed
	 * banner without content is never queued.
	 */
	private void addNotEmptyBanner(List<Banner> targets, Banner banner){
		String fileName = PathUtils.getAppHome() + File.separator + "banners" + File.separator + banner.getUrl(); 
		if (new File(fileName).length() != 0
				&& new File(fileName).exists())
			targets.add(banner);
	}
}
