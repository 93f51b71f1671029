/*
 * Chooses the next advertising banner for an interface, position and service code, and describes
 * how to show it. Callers use the single shared instance. extract looks up a cached playlist for
 * the key and rebuilds it when it is missing or used up: getListByPlace filters the reference
 * banners, getPlaylist expands them by weight, and getDescription turns the head banner into a
 * content type and a file path. The playlist map is the shared state, and both public methods are
 * synchronized on the instance.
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
   * Set once in the constructor; when false, banners flagged as video are never selected.
   */
  private boolean isVideoSupported;

  private Logger log;

  /**
   * Created eagerly when the class loads, so the logger setup and the video probe run once.
   */
  private static AdvExtractor instance = new AdvExtractor();

  /**
   * The key is interfaceCode + "_" + position + "_" + serviceCode, so a null serviceCode becomes
   * the text "null". A value may be null or empty, and either one makes the next call rebuild it.
   */
  private Map<String, List<Banner>> playlists = new HashMap<String, List<Banner>>();

  public static AdvExtractor getInstance(){
    return instance;
  }

  private AdvExtractor() {
    log = Logger.getLogger("adv");
    // With additivity off, "adv" messages go only to this logger's own appenders and do not also
    // reach the parent's.
    log.setAdditivity(false);

    // Проверка поддержки видео, если поддерживатеся будем запускать видео
    try {
      // Probes for the vlcj player class. Catching Throwable means any loading error, not only a
      // missing class, leaves video off.
      Class movie = Class.forName("uk.co.caprica.vlcj.player.MediaPlayer");
      movie.getConstructors();
      isVideoSupported = true;
    } catch (Throwable e) {
      isVideoSupported = false;
    }
  }

  /**
   * Always removes the returned banner, so each call moves one step through the playlist.
   */
  public synchronized AdvDescription extract(String interfaceCode, String position, Integer serviceCode) {
    return extract(interfaceCode, position, serviceCode, true);
  }

  public synchronized AdvDescription extract(String interfaceCode, String position, Integer serviceCode, boolean removeFromPlaylist) {
    if (interfaceCode == null || position == null) {
      return null;
    }
    List<Banner> playlist = playlists.get(interfaceCode + "_" + position + "_" + serviceCode);
    // A playlist is rebuilt only when it is absent or exhausted, so changes in the reference
    // banners take effect at the end of the current cycle.
    if (playlist == null || playlist.isEmpty()) {
      playlist = getPlaylist(getListByPlace(interfaceCode, position, serviceCode));
      playlists.put(interfaceCode + "_" + position + "_" + serviceCode, playlist);
    }
    if (playlist != null && !playlist.isEmpty()) {
      Banner banner = playlist.get(0);
      // With removal off the head stays in place, so repeated calls return the same banner.
      if(removeFromPlaylist) {
        playlist.remove(0);
      }
      // The banner is removed before its type is checked, so a banner with an unsupported type
      // uses up a slot and this call returns null.
      AdvDescription result = getDescription(banner);
      return result;
    }
    return null;
  }

  private static AdvDescription getDescription(Banner banner) {

    AdvDescription result = new AdvDescription();
    result.setBanner(banner);
    // The suffix checks are case-sensitive and run in this order. A video-flagged banner whose url
    // ends in an image suffix becomes Image, and "a.JPG" matches nothing and gives null.
    if (banner.getUrl().endsWith(".swf")) {
      result.setContentType(ContentType.Flash);
    } else if (banner.getUrl().endsWith(".png")) {
      result.setContentType(ContentType.Image);
    } else if (banner.getUrl().endsWith(".jpg")) {
      result.setContentType(ContentType.Image);
    } else if (banner.getUrl().endsWith(".jpeg")) {
      result.setContentType(ContentType.Image);
    } else if (banner.getUrl().endsWith(".gif")) {
      result.setContentType(ContentType.Image);
    } else if (banner.isVideo() || banner.getUrl().endsWith(".mpg")) {
      result.setContentType(ContentType.Video);
    } else {
      return null;
    }
    result.setPath(PathUtils.getAppHome() + File.separator + "banners" + File.separator + result.getBanner().getUrl());

    return result;
  }

  private List<Banner> getPlaylist(List<Banner> inputList) {

    if (inputList == null || inputList.isEmpty()) {
      return null;
    }

    // Sorting heaviest first fixes the order within each round of the expansion below.
    Collections.sort(inputList, new BannerComparator());

    Map<Banner, Integer> weightMap = new LinkedHashMap<Banner, Integer>();

    for (Banner b : inputList) {
      weightMap.put(b, b.getWeight());
    }

    List<Banner> result = new LinkedList<Banner>();

    // Expands the banners round-robin: each pass appends every banner that has weight left and
    // decrements it, until a pass adds nothing. For example, A with weight 3 and B with weight 1
    // give A, B, A, A. Banners with weight 0 or below never appear, and if all weights are like
    // that the result is empty.
    boolean containsElements;
    do {
      containsElements = false;
      for (Banner b : inputList) {
        int weight = weightMap.get(b);
        if (weight > 0) {
          containsElements = true;
          result.add(b);
          weightMap.put(b, weight - 1);
        }
      }

    } while (containsElements);
    return result;
  }

  private List<Banner> getListByPlace(String interfaceCode, String position, Integer serviceCode) {

    if (interfaceCode == null || position == null) {
      return null;
    }

    Banner[] banners = null;
    // A failed reference lookup is treated like an empty banner set.
    try {
      banners = ReferenceManager.getInstance().getBanners();
    } catch (ReferenceException ignore) {
    }
    if (banners == null || banners.length == 0) {
      return null;
    }
    // A lone banner with id 0 is treated as no banners at all.
    if (banners.length == 1 && banners[0].getId() == 0) {
      return null;
    }

    // The first pass accepts only exclusive banners. If none qualify, the second pass repeats the
    // same filters without requiring exclusivity.
    List<Banner> targetList = new LinkedList<Banner>();
    for (Banner banner : banners) {
      if (banner.isVideo() && !isVideoSupported) {
        continue;
      }
      if (!interfaceCode.equals(banner.getIface())) {
        continue;
      }
      if (!position.equals(banner.getPosition())) {
        continue;
      }
      int bannerId = banner.getId();
      if (bannerId <= 0 || !banner.isExclusive()) {
        continue;
      }
      Date now = new Date();
      // Both bounds are strict: a banner is live only strictly after begin and strictly before
      // end, and a null bound is open.
      if ((banner.getBegin() == null || now.after(banner.getBegin())) && (banner.getEnd() == null || now.before(banner.getEnd()))) {
        // When a service code is given and the services list is not blank, the banner matches if
        // any comma-separated entry parses to that code, and entries that don't parse are skipped.
        // For example, "12, x,7" with serviceCode 7 matches on the last entry.
        if (serviceCode != null && banner.getServices() != null && !banner.getServices().trim().isEmpty()) {
          String[] list = banner.getServices().split(",");
          for (String s : list) {
            try {
              Integer sCode = Integer.parseInt(s.trim());
              if (serviceCode.equals(sCode)) {
                addNotEmptyBanner(targetList, banner);
                break;
              }
            } catch (Exception ignore) {
            }

          }
        } else {
          // Here a banner with no idService fits any code, and one with an idService fits only an
          // equal code. So a null serviceCode matches only banners without an idService.
          if (banner.getIdService() == null || banner.getIdService().equals(serviceCode)) {
            addNotEmptyBanner(targetList, banner);
          }
        }
      }
    }

    if (targetList.isEmpty()) {
      for (Banner banner : banners) {
        if (banner.isVideo() && !isVideoSupported) {
          continue;
        }
        if (!interfaceCode.equals(banner.getIface())) {
          continue;
        }
        if (!position.equals(banner.getPosition())) {
          continue;
        }
        int bannerId = banner.getId();
        if (bannerId <= 0) {
          continue;
        }
        Date now = new Date();
        if ((banner.getBegin() == null || now.after(banner.getBegin())) && (banner.getEnd() == null || now.before(banner.getEnd()))) {
          if (serviceCode != null && banner.getServices() != null && !banner.getServices().trim().isEmpty()) {
            String[] list = banner.getServices().split(",");
            for (String s : list) {
              try {
                Integer sCode = Integer.parseInt(s.trim());
                if (serviceCode.equals(sCode)) {
                  addNotEmptyBanner(targetList, banner);
                  break;
                }
              } catch (Exception ignore) {
              }

            }
          } else {
            if (banner.getIdService() == null || banner.getIdService().equals(serviceCode)) {
              addNotEmptyBanner(targetList, banner);
            }
          }
        }
      }
    }

    // The result may be empty but is never null here; getPlaylist turns an empty list into null.
    return targetList;
  }

  private void addNotEmptyBanner(List<Banner> targetList, Banner banner) {
    String filePath = PathUtils.getAppHome() + File.separator + "banners" + File.separator + banner.getUrl();
    File rf = new File(filePath);
    // File.length is 0 for a missing file, so this check drops both missing and empty banner
    // files. The path is built the same way as in getDescription.
    if (rf.length() != 0 && rf.exists()) {
      targetList.add(banner);
    }
  }
}
