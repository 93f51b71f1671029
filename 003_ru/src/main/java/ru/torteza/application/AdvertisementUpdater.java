/*
 * Runs as a background thread that keeps local banner and advertising video files in line with the
 * reference lists, downloading any file that is missing or whose CRC32 differs. The run loop wakes
 * every five minutes. It checks only when the ads flag set through update() is on, no
 * higher-priority update lock is held, and the check interval has passed or reset() was called. It
 * then fetches banners and after them videos over HTTP, with up to five attempts each.
 * findBadBanners and findBadMovies build the download lists from ReferenceManager data, using
 * isInsideDir to keep each target inside its folder and computeCrc32 to compare contents. Progress
 * goes through setState, which queues a state to the connector only when it changes, and failed
 * downloads also queue an UpdateFault event.
 */
package ru.torteza.application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppConfiguration;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.Banner;
import ru.torteza.reference.adv.Movie;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.system.util.net.IntListener;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.srv.api.event.Event;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;
import ru.torteza.system.util.ThreadUtil;
import ru.torteza.srv.api.adv.Resettable;
import ru.torteza.update.updater.HttpStore;
import ru.torteza.update.updater.UpdateItem;
import ru.torteza.update.updater.UpdateLockState;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

/**
 * Демон проверки и обновления файлов рекламы
 * 
 */
public final class AdvertisementUpdater implements Runnable, IntListener, Resettable {

    private Logger log;

    /**
     * Внешний интерфейс
     */
    private QueuedServerConnector connector;

    /**
     * Время в миллисекундах последней проверки обновления
     */
    private long lastCheckTime;

    /**
     * Флаг принудительной проверки
     */
    private boolean forceCheck;

    /**
     * Последнее отправленное состояние обновления
     */
    private Short lastState;
    
    /**
     * Признак, что на этой точке есть реклама
     */
    private boolean adsEnabled;
    
    /**
     * Конструктор класса
     */
    public AdvertisementUpdater(QueuedServerConnector clientInterface) {
        // The connector is required because every state change and fault event is queued through
        // it, so a null one is rejected at construction.
        if (clientInterface == null)
            throw new NullPointerException("ClientInteface is null");

        this.connector = clientInterface;

        log = Logger.getLogger("update");
        // Stops messages from also reaching the parent loggers' appenders, so update logging stays
        // in the appenders of the "update" logger.
        log.setAdditivity(false);
    }

    /**
     * Сброс задержки до следующей проверки; обновление будет выполнено при следующей проверке
     */
    @Override
    public final void reset() {
        // Only sets the flag; the run loop sees it on its next pass, which can be up to five
        // minutes later because of the sleep at the end of each pass, and clears it after the
        // attempt.
        forceCheck = true;
    }

    /**
     * Точка входа потока
     */
    @Override
    public final void run() {
        log.info("Start thread");
        // The initial state 0 is queued at once, since lastState is still null and setState always
        // sends its first value.
        setState((short) 0);

        //пауза при старте программы
        ThreadUtil.sleep(60000);

        // Hours between checks; lowered to 1 after a failed download so the next check comes
        // sooner, and set back to 3 after a success. Three hours is 10,800,000 ms, which still
        // fits in an int.
        int checkInterval = 3;//в часах
        
        while (!Thread.currentThread().isInterrupted()) {
            // A check runs only when update() has enabled ads and either nothing has been checked
            // yet (lastCheckTime is 0), reset() was called, or more than checkInterval hours have
            // passed; with checkInterval 3 and a last check at time T, it runs on the first pass
            // after T + 10,800,000 ms.
            if (adsEnabled && 
                    (lastCheckTime == 0 ||        //при первом запуске программы
                            forceCheck ||         //при принудительной проверке
                            (System.currentTimeMillis() - lastCheckTime) > (checkInterval * 60 * 60 * 1000) //прошло больше часов с последней проверки
                    )){
           
                // When either lock is held the whole check is skipped and lastCheckTime is left
                // unchanged, so the check is tried again on the next five-minute pass.
                if(!UpdateLockState.getInstance().isSoftwareLocked() && !UpdateLockState.getInstance().isBdpnLocked()) {
                    try {
                                                    
                        File bannerDir = new File(AppConfiguration.getInstance().getAppDirPath() + "/banners");
                        FileUtil.ensureDirectory(bannerDir.getAbsolutePath());
                        File moviesDir = new File(AppConfiguration.getInstance().getAppDirPath() + "/ad");
                        FileUtil.ensureDirectory(moviesDir.getAbsolutePath());

                        UpdateOptions uo = ReferenceManager.getInstance().getUpdateOptions();
                        Point place = ReferenceManager.getInstance().getPoint();
                        // Without a point, 0 is passed to HttpStore as the point id.
                        int pointId = place == null ? 0 : place.getId();                        
                        // Nothing is downloaded unless the options carry a non-empty update URL;
                        // otherwise the else branch only logs the options and the state is not
                        // changed.
                        if (uo != null && uo.getUpdateUrl() != null && uo.getUpdateUrl().length() > 0) {
                            String vPath = "banners/";
                            // Joins the folder to the base URL with one slash when the base lacks
                            // a trailing one: a base ending in "upd" and one ending in "upd/" both
                            // become "upd/banners/".
                            if (!uo.getUpdateUrl().endsWith("/"))
                                vPath = "/" + vPath;

                            // Shared by the banner and video phases, so a failure in either makes
                            // the final state 3 even if the other phase succeeds.
                            boolean isErrorStatus=false;
                            
                            List<UpdateItem> downloadList = findBadBanners(bannerDir);
                            // An empty list means every banner already matches its CRC, so no
                            // HttpStore is created and no state 1 is sent for banners.
                            if (downloadList.size() > 0) {                                    
                                HttpStore httpStore = new HttpStore(uo.getUpdateUrl() + vPath, uo.getUpdateLogin(), uo.getUpdatePassword(), pointId, AppDefaults.getInstance().getIntegerValue("system.update.socket.timeout"));
                                setState((short) 1);
                                int number = 1;
                                // True only during the first attempt: existing files are deleted
                                // before that fetch, while later retries keep whatever the earlier
                                // attempt wrote.
                                boolean firstTime=true;
                                // Holds the message of the last RemoteFileNotFoundException for
                                // the fault event; it stays empty if all failures were other IO
                                // errors.
                                String fileName="";
                                do {
                                    log.info("Попытка " + number + ", необходимо скачать: " + downloadList);
                                    for (UpdateItem item : downloadList) {
                                        File file = new File(bannerDir, item.getFileName());
                                        // Entries that would resolve outside the banner folder,
                                        // for example through "..", are skipped and never fetched.
                                        if (!isInsideDir(bannerDir, file)) {
                                            log.error("Invalid file name: " + item.getFileName());
                                            continue;
                                        }
                                        try {
                                            if (!file.exists()) {
                                                FileUtil.ensureFile(file.getPath());                                            
                                            }
                                            else if(firstTime){
                                                boolean res=file.delete();
                                                log.info("Delete file result: "+res);
                                            }
                                        }
                                        catch(FileUtilException fue){
                                            // If the file cannot be prepared the item is skipped
                                            // for this attempt; it stays in the bad list and is
                                            // tried again on the next one.
                                            log.error(fue.getMessage(), fue);
                                            continue;
                                        }
                                            
                                        log.info("Скачиваем файл " + item.getFileName());
                                        boolean res = true;
                                        try {
                                            file.setLastModified(0);
                                            // A failed fetch is only logged here; success is
                                            // judged afterwards by recomputing CRCs in
                                            // findBadBanners, not by res.
                                            httpStore.fetch(item, file, null, null);
                                        } 
                                        catch (RemoteFileNotFoundException ex) {
                                            log.error("Error: remote file not found, " + ex.getMessage());
                                            fileName=ex.getMessage();
                                            res = false;
                                        } catch (IOException ex) {
                                            log.error(ex);
                                            res = false;
                                        }
                                        log.info("Результат: " + res);

                                    }
                                    firstTime=false;
                                    // Rebuilding the list after each attempt means the next
                                    // attempt fetches only the files still missing or mismatched.
                                    downloadList = findBadBanners(bannerDir);
                                    if (downloadList.size() > 0) {
                                        log.info("Неудачная попытка " + number + ". Спим 20 секунд");
                                        ThreadUtil.sleep(20000); //спим 20 секунд
                                    }
                                } while (downloadList.size() > 0 && number++ < 5);
                                    
                                // At most five attempts are made: number is tested and then
                                // incremented, so after a fifth failed attempt the test 5 < 5 ends
                                // the loop with number at 6, and --number reports 5 in the event.
                                if (downloadList.size() > 0) {
                                    log.error("Обновление не успешно");                                       
                                    connector.enqueueEvent(new Event(EventType.UpdateFault, "Advertisement: failed to download the file " + fileName + " for " + --number + " attempts"));
                                    // A failure shortens the wait before the next full check to
                                    // one hour.
                                    checkInterval = 1;
                                    isErrorStatus=true;
                                }
                                else {
                                    log.info("Обновление прошло успешно");
                                        
                                    checkInterval = 3;
                                }
                            }
                                
                            // Videos are checked after banners whatever the banner result was, and
                            // the outcome of this phase sets checkInterval last.
                            vPath = "ad/";
                            if (!uo.getUpdateUrl().endsWith("/"))
                                vPath = "/" + vPath;
                                
                            downloadList = findBadMovies(moviesDir);
                            if (downloadList.size() > 0) {
                                HttpStore httpStore = new HttpStore(uo.getUpdateUrl() + vPath, uo.getUpdateLogin(), uo.getUpdatePassword(), pointId, AppDefaults.getInstance().getIntegerValue("system.update.socket.timeout"));
                                    
                                setState((short) 1);
                                int number = 1;
                                boolean firstTime=true;
                                String fileName="";
                                    
                                do {
                                    log.info("Попытка " + number + ", необходимо скачать ролики: " + downloadList);
                                    for (UpdateItem item : downloadList) {
                                        File file = new File(moviesDir, item.getFileName());
                                        if (!isInsideDir(moviesDir, file)) {
                                            log.error("Invalid file name: " + item.getFileName());
                                            continue;
                                        }
                                        try {
                                            if (!file.exists()) {
                                                FileUtil.ensureFile(file.getPath());
                                            } else if (firstTime)
                                                file.delete();
                                        } catch (FileUtilException fue) {
                                            log.error(fue.getMessage(), fue);
                                            continue;
                                        }
                                        log.info("Скачиваем ролик " + item.getFileName());
                                        boolean res = true;
                                        try {
                                            file.setLastModified(0);
                                            httpStore.fetch(item, file, null, null);
                                        }   
                                        catch(RemoteFileNotFoundException ex){
                                            log.error("Error: remote file not found, " + ex.getMessage());
                                            fileName=ex.getMessage();
                                            res=false;
                                        }
                                        catch (IOException ex) {
                                            log.error(ex);
                                            res = false;
                                        }
                                        log.info("Результат: " + res);
                                    }
                                    firstTime=false;                                    
                                    downloadList = findBadMovies(moviesDir);
                                    if (downloadList.size() > 0) {
                                        log.info("Неудачная попытка " + number + ". Спим 20 секунд");
                                        log.info("Осталось скачать ролики:" + downloadList);
                                        UpdateLockState locks = UpdateLockState.getInstance();
                                        // Unlike the banner phase, video retries stop early when a
                                        // higher-priority update takes a lock; the remaining list
                                        // is still non-empty, so the code below reports a fault.
                                        if (locks.isSoftwareLocked() || locks.isBdpnLocked()) {
                                            log.info("Запущен более приоритетный поток обновления. Прерываю обновление баннеров.");
                                            break;
                                        }
                                        ThreadUtil.sleep(20000); //спим 20 секунд
                                    }
                                }
                                while (downloadList.size() > 0 && number++ < 5);
                                    
                                if (downloadList.size() > 0) {
                                    log.error("Обновление не успешно");
                                    connector.enqueueEvent(new Event(EventType.UpdateFault, "Advertisement: failed to download the video " + fileName + " for " + --number + " attempts"));
                                    checkInterval = 1;
                                    isErrorStatus=true;
                                }
                                else {
                                    log.info("Обновление прошло успешно");
                                    checkInterval = 3;
                                }
                            }                                    
                            // Reached only when the options are usable: 2 if neither phase failed,
                            // 3 if either did; when both lists were empty the state moves to 2
                            // without passing through 1.
                            setState(isErrorStatus ? (short) 3 : (short) 2);
                        }
                        else
                            log.error("Необходимо обновляться, но не хватает опций: " + uo);
                    }                                
                    catch (Exception e) {
                        log.error("Произошло исключение при обновлении", e);
                    
                        // Any unexpected exception in either phase ends this check with error
                        // state 3.
                        setState((short) 3);
                    }
                        
                    // Set even after an exception or missing options, so the next attempt waits
                    // the full interval unless reset() is called.
                    lastCheckTime = System.currentTimeMillis();
                    // Clearing the flag after the attempt means a reset() that arrives during a
                    // long download is absorbed by this attempt.
                    forceCheck = false;
                }
            }
            else { // реклама не нужна, возвращаем исходное состояние
                // When ads are off the state returns to 0; setState sends it only if it differs
                // from the last one, so repeated passes do not flood the connector.
                setState((short) 0);                            
            }
            //одна проверка в пять минут
            ThreadUtil.sleep(300000);
        }
        log.info("Stop thread");
    }

    /**
     * Запоминаем состояние и отсылаем его на сервер, если новое состояние 
     * отличается от предыдущего
     */
    private void setState(short state) {
        // The Short is unboxed for the comparison, so an equal value counts as unchanged, while
        // null means nothing has been sent yet.
        if(lastState == null || lastState != state){
            lastState = state;
            
            this.connector.enqueueUpdateState(new UpdateState(state, (short) 1));
        }
    }

    /**
     * Поиск битых и неустановленных файлов рекламы
     */
    private List<UpdateItem> findBadBanners(File bannerDir){
        // Never returns null: no banners gives an empty list, and an exception stops the scan and
        // returns whatever was collected so far.
        List<UpdateItem> result = new ArrayList<UpdateItem>();
        try {
            Banner[] banners = ReferenceManager.getInstance().getBanners();
            if (banners != null){
                for (Banner banner : banners) {
                    // Only banners with a positive id are checked; the main file and, when
                    // present, the popup file are each compared against a CRC.
                    if (banner.getId() > 0) {                                        
                        File file = new File(bannerDir, banner.getUrl());
                        UpdateItem item = new UpdateItem(banner.getUrl(), banner.getCrc(), 0, 0);
                        // A missing file or one whose CRC32 differs is listed once; computeCrc32
                        // returns 0 for an unreadable file, which mismatches any non-zero expected
                        // CRC.
                        if (!isInsideDir(bannerDir, file))
                            log.error("Invalid file name: " + banner.getUrl());
                        else if ((!file.exists() || banner.getCrc() != computeCrc32(file)) && (!result.contains(item)) )
                            result.add(item);
                                        
                        item = new UpdateItem(banner.getPopupUrl(), banner.getCrc(), 0, 0);
                        // The popup file is considered only when a popup URL is set and its CRC is
                        // non-zero.
                        if (banner.getPopupUrl() != null && banner.getPopupCrc() != 0) {
                            file = new File(bannerDir, banner.getPopupUrl());
                            if (!isInsideDir(bannerDir, file))
                                log.error("Invalid file name: " + banner.getPopupUrl());
                            else if ((!file.exists() || banner.getPopupCrc() != computeCrc32(file)) && !result.contains(item))
                                result.add(item);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            log.error("Ошибка при чтении списка файлов", e);
        }
        return result;
    }

    /**
     * Поиск битых или неустановленных роликов рекламы.
     */
    private List<UpdateItem> findBadMovies(File moviesDir){
        // Like findBadBanners, an exception ends the scan and returns the items found before it.
        List<UpdateItem> result = new ArrayList<UpdateItem>();
        try {

            //проверяем, что ролик соответствует по crc
            Movie[] movies = ReferenceManager.getInstance().getMovies();
            if (movies != null){
                for (Movie movie : movies) {
                    // Videos with an id of 0 or below, or with CRC 0, are skipped, so a CRC of 0
                    // never causes a download.
                    if (movie.getId() > 0 && movie.getCrc() != 0) {
                        File file = new File(moviesDir, movie.getUrl());
                        if (!isInsideDir(moviesDir, file)) {
                            log.error("Invalid file name: " + movie.getUrl());
                            continue;
                        }
                        long bCrc = movie.getCrc(),
                        crcFile = computeCrc32(file);
                        UpdateItem item = new UpdateItem(movie.getUrl(), bCrc, 0, 0);
                        if ((!file.exists() || bCrc != crcFile) && (!result.contains(item))) {
                            log.info("Bad file: " + movie.getUrl() + ". References crc=" + bCrc + ", download file crc=" + crcFile);
                            result.add(item);
                        }
                    	
                    }
                }
            }                        
        }
        catch (Exception e) {
            log.error("Ошибка при чтении списка роликов", e);
        }
        return result;
    }

    /**
     * Проверка, что файл находится внутри каталога
     */
    private boolean isInsideDir(File dir, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links, so a name like "../x" ends up
            // outside the base and is rejected.
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator))
                base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
        catch (IOException ex) {
            log.error("Ошибка при проверке пути, " + ex.getMessage());
            // A path error is treated as outside, so callers skip the file.
            return false;
        }
    }

    /**
     * Вычисление crc32 файла
     */
    private long computeCrc32(File file){
        // Reads the file in 1024-byte blocks into CRC32 and returns the 32-bit value as a
        // non-negative long; any failure returns 0, which callers compare like any other CRC.
        FileInputStream fis = null;
        try {
            CRC32 cs = new CRC32();
            cs.reset();
            fis = new FileInputStream(file);
            int l;
            byte buf[] = new byte[1024];
            // read returns -1 at end of file, which ends the loop; a zero-length read adds nothing
            // to the checksum.
            while((l = fis.read(buf)) >= 0) {
                cs.update(buf, 0, l);
            }
            fis.close();
            return cs.getValue();
        }
        catch(FileNotFoundException ex){
            log.error("Ошибка при подсчете crc32, " + ex.getMessage());
            return 0;
        }
        catch(Exception ex){
            log.error("Ошибка при подсчете crc32", ex);
            return 0;
        }
        finally {
            // Closes the stream on the error paths; after the explicit close above it has no
            // further effect.
            IOUtils.closeQuietly(fis);
        }
    }

    @Override
    public final void update(int statusFlags) {
        // Bit 0x80 of the status flags turns ads on: 0x81 gives true and 0x01 gives false, other
        // bits are ignored here, and run() reads the flag on its next pass.
        adsEnabled             = (statusFlags & 0x80) > 0;        
    }
}
