/*
 * Drives an external ad player over a TCP socket: a single background loop connects, picks the
 * playlist active now, sends each track as a serialized object after a PLAY code, and waits for
 * the player to report the end or an error before choosing the next track. Listener callbacks on
 * other threads only set stateFlag (and idService). Between polls the loop consumes these flags to
 * switch to a service playlist, return to the main one, or ask the player for its status on behalf
 * of getStatus. Reference data are re-read before every track, and a changed set of playlists
 * forces a new choice. An I/O failure closes the connection and the loop reconnects.
 */
package ru.torteza.module.utils.managerpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.adv.Movie;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ThreadUtil;

public class ManagerPL
        implements Serializable, Runnable, ModuleTypeListener, ServiceIdListener {

    /**
     * Application home with backslashes turned into forward slashes, followed by /ad.
     */
    public static final String TRACKS_DIR = PathUtils.getAppHome().replace("\\", "/") + "/ad";
    public static final String DEFAULT_TRACK_NAME = "default.mp4";
    public static final String PLAYER_HOST_NAME = "advplayer.hostname";
    public static final String PLAYER_PORT = "advplayer.port";
    /**
     * Player port used when advplayer.port is not configured.
     */
    public static final int SOCKET_PORT = 8189;
    /**
     * These codes are sent to or read from the player as ints, and are also the values stateFlag
     * takes; MANAGERPL means no request is pending.
     */
    public static final int UNKNOWN = 0;
    public static final int PLAY = 1;
    public static final int STOP = 2;
    public static final int EXIT = 3;
    public static final int PLAYING = 4;
    public static final int ENDPLAY = 5;
    public static final int ERROR = 6;
    public static final int MANAGERPL = 7;
    public static final int MENU = 8;
    public static final int SERVICE = 9;
    public static final int PAYMENT = 10;
    public static final int GET_STATUS = 11;
    private static ManagerPL instance;
    /**
     * Rebuilt as a whole by initMovies whenever the reference data change.
     */
    private ArrayList<PlayList> playLists;
    private PlayList currPL;
    private Track currTrack;
    /**
     * Last accepted reference array; compared by reference to detect that nothing changed.
     */
    private Movie[] movies;
    /**
     * Hand-off between listener threads and run(): listeners set a request code, and run() puts it
     * back to MANAGERPL once it has acted.
     */
    private volatile int stateFlag;
    /**
     * Written before stateFlag in onServiceIdChange, so run() reads the matching id after it sees
     * SERVICE.
     */
    private volatile int idService;
    /**
     * Answer to the last GET_STATUS request, or -1 while none has arrived.
     */
    private volatile int playerStatus;
    private Logger log;
    private Socket socket;
    /**
     * Kept as a field so onExit can send EXIT from outside the loop.
     */
    private ObjectOutputStream objOut;

    private ManagerPL() {
        this.log = Logger.getLogger("adv");
        // Additivity off keeps these messages out of the parent loggers' appenders.
        this.log.setAdditivity(false);
    }

    public static ManagerPL getInstance() {
        if (ManagerPL.instance == null) {
            ManagerPL.instance = new ManagerPL();
        }
        return ManagerPL.instance;
    }

    @Override
    public void run() {
        this.log.info("Запущен менеджер плейлистов");
        try {
            ReferenceManager rm = ReferenceManager.getInstance();
            this.movies = null;
            this.currPL = null;
            PlayList mainPL = null;
            // Start idle so that listener events and getStatus requests can be recognised.
            this.stateFlag = MANAGERPL;
            // One pass per connection; playlist state and the playing position survive reconnects.
            while (true) {
                this.connectToPlayer();
                this.objOut = null;
                try {
                    InputStream inStream = this.socket.getInputStream();
                    OutputStream outStream = this.socket.getOutputStream();
                    // ObjectInputStream's constructor blocks until the peer's stream header
                    // arrives, so the output stream, whose header goes out on creation, is made
                    // first.
                    this.objOut = new ObjectOutputStream(outStream);
                    ObjectInputStream objIn = new ObjectInputStream(inStream);
                    // Plays left for currTrack; while it is above zero the same track is sent
                    // again.
                    int numRepeats = 0;
                    while (true) {
                        this.log.debug("Проверка справочников на обновление");
                        this.initMovies(rm.getMovies());
                        // Pick a new active playlist when initMovies has set currPL to null because
                        // the playlists changed (any service playlist is dropped), or when no
                        // service playlist is in use and the current one is not active now.
                        if (this.currPL == null || mainPL == null && !PlaylistBuilder.isActiveNow(this.currPL)) {
                            mainPL = null;
                            this.currPL = PlaylistBuilder.getActivePlaylist(this.playLists);
                            this.currPL.rewind();
                            numRepeats = 0;
                        }
                        this.log.info("Выбираю слледующий трек");
                        // Example: a track with numRepeats 3 that ends normally each time is sent
                        // three times before the next one is picked; zero or less picks a new
                        // track at once.
                        if (numRepeats <= 0) {
                            // Keeps trying until some playlist yields a playable track, refreshing
                            // the reference data between attempts.
                            while ((this.currTrack = PlaylistBuilder.getPlayableTrack(this.currPL)) == null) {
                                if (this.currPL.isDefault()) {
                                    this.log.info("В текущий момент нет ни одной рекламной компании, а стандартный плейлист пуст. Спим 30 секунд..");
                                    ThreadUtil.sleep(30000L);
                                    this.log.debug("Проверка справочников на обновление");
                                    this.initMovies(rm.getMovies());
                                }
                                final PlayList next;
                                // If the active playlist is still the one that had nothing
                                // playable, wait 5 s, refresh and choose again rather than spin.
                                if ((next = PlaylistBuilder.getActivePlaylist(this.playLists)).equals(this.currPL)) {
                                    ThreadUtil.sleep(5000L);
                                    this.log.debug("Проверка справочников на обновление");
                                    this.initMovies(rm.getMovies());
                                    this.currPL = PlaylistBuilder.getActivePlaylist(this.playLists);
                                } else {
                                    this.currPL = next;
                                }
                                // Start the newly chosen playlist from its first track.
                                this.currPL.rewind();
                            }
                            numRepeats = this.currTrack.getNumRepeats();
                        }
                        this.log.info("Передаю на воспроизведение трек " + this.currTrack.getFilePath());
                        // Protocol: an int code followed by the serialized Track.
                        this.objOut.writeInt(PLAY);
                        this.objOut.writeObject(this.currTrack);
                        this.objOut.flush();
                        // Wait for the player's answer while reacting to state changes
                        while (true) {
                            // available() keeps this loop from blocking, so state flags are
                            // checked about every 100 ms while the track plays.
                            if (objIn.available() > 0) {
                                final int res;
                                if ((res = objIn.readInt()) == ENDPLAY) {
                                    this.log.info("Трек воспроизведен");
                                    // The statistic type depends on whether a service playlist is
                                    // in use.
                                    if (mainPL == null) {
                                        AppEnvironment.getInstance().addAdvEvent(this.currTrack.getId(), AdvStatisticType.MovieShowInMenu);
                                    } else {
                                        AppEnvironment.getInstance().addAdvEvent(this.currTrack.getId(), AdvStatisticType.MovieShowInService);
                                    }
                                    --numRepeats;
                                    break;
                                }
                                if (res == ERROR) {
                                    this.log.error("Произошла ошибка при воспроизведении " + this.currTrack.getFilePath());
                                    // A failed track is not repeated.
                                    numRepeats = 0;
                                    break;
                                }
                                // Any other code ends the wait without decrementing numRepeats, so
                                // the same track is sent again.
                                this.log.error("Получен статус: " + res + ". Ожидался статус: 5" + " или 6");
                                break;
                            } else if (this.setFlag(MENU, MANAGERPL)) {
                                // Without a service playlist the event only clears the flag and
                                // playback goes on.
                                if (mainPL != null) {
                                    AppEnvironment.getInstance().addAdvEvent(this.currTrack.getId(), AdvStatisticType.UncompletedMovieShow);
                                    this.log.info("Меняю текущий плейлист на основной");
                                    this.currPL = mainPL;
                                    // Moves the main playlist's position one place back, wrapping
                                    // from the first to the last track.
                                    this.currPL.stepBack();
                                    numRepeats = 0;
                                    // With mainPL cleared, the next pass again checks whether the
                                    // main playlist is still active.
                                    mainPL = null;
                                    break;
                                }
                            } else if (this.setFlag(SERVICE, MANAGERPL)) {
                                final PlayList pl;
                                // A null result leaves playback unchanged; the flag has already
                                // been cleared.
                                if ((pl = PlaylistBuilder.buildServicePlaylist(this.idService, this.currPL, this.log)) != null) {
                                    AppEnvironment.getInstance().addAdvEvent(this.currTrack.getId(), AdvStatisticType.UncompletedMovieShow);
                                    // Only the first switch saves the playlist, so after several
                                    // service changes MENU still returns to the original main
                                    // playlist.
                                    if (mainPL == null) {
                                        mainPL = this.currPL;
                                    }
                                    this.log.info("Меняю текущий плейлист на сервисный");
                                    this.currPL = pl;
                                    numRepeats = 0;
                                    break;
                                }
                            } else if (this.setFlag(PAYMENT, MANAGERPL)) {
                                // The flag is cleared with no other effect.
                                this.log.info("Функция показа специальных роликов не поддерживается");
                            } else if (this.setFlag(GET_STATUS, MANAGERPL)) {
                                this.log.debug("Запрашиваем статус плеера");
                                this.objOut.writeInt(GET_STATUS);
                                this.objOut.flush();
                                // Blocks until the player answers; getStatus polls playerStatus
                                // for this value.
                                this.playerStatus = objIn.readInt();
                            }
                            ThreadUtil.sleep(100L);
                        }
                    }
                } catch (IOException ex) {
                    // An I/O error ends this connection, and the outer loop then reconnects.
                    this.log.error(ex, ex);
                } finally {
                    this.log.debug("finally");
                    try {
                        // Tells the player to stop before the socket is closed; failures here are
                        // only logged.
                        this.objOut.writeInt(EXIT);
                        this.objOut.flush();
                        this.socket.close();
                    } catch (Exception ex2) {
                        this.log.error(ex2, ex2);
                    }
                }
            }
        } catch (Exception ex3) {
            // Reached when an unchecked exception escapes the per-connection handling, which ends
            // the manager thread.
            this.log.error(ex3, ex3);
        }
    }

    /**
     * Sends EXIT only when the socket is open and the output stream exists; errors are logged, not
     * thrown.
     */
    public void onExit() {
        if (this.isConnected()) {
            this.log.debug("isConnected = true");
            try {
                if (this.objOut != null) {
                    this.log.debug("create objOut");
                    this.objOut.writeInt(EXIT);
                    this.log.debug("write EXIT to objOut");
                    this.objOut.flush();
                    this.log.debug("flush objOut");
                }
            } catch (IOException ex) {
                this.log.error(ex, ex);
            }
        } else {
            this.log.debug("isConnected = false");
        }
    }

    private void connectToPlayer() {
        this.log.info("Устанавливаю соединение с плеером...");
        final String hostName = AppDefaults.getInstance().getStringValue(PLAYER_HOST_NAME, "127.0.0.1");
        final int port = AppDefaults.getInstance().getIntegerValue(PLAYER_PORT, SOCKET_PORT);
        this.log.debug("Hostname: " + hostName + ", port: " + port);
        this.log.info("Ожидаю открытия плеером порта " + port);
        // Retries until connected: each attempt waits up to 10 s, and a failure adds a 10 s sleep,
        // so the method returns only with a connected socket.
        while (true) {
            // A fresh Socket for each attempt.
            this.socket = new Socket();
            try {
                this.socket.connect(new InetSocketAddress(hostName, port), 10000);
            } catch (IOException e) {
                ThreadUtil.sleep(10000L);
                continue;
            }
            break;
        }
        this.log.info("Соединение установлено");
    }

    private boolean isConnected() {
        // Socket.isConnected stays true after close, so isClosed is checked too.
        if (this.socket != null && this.socket.isConnected() && !this.socket.isClosed()) {
            return true;
        }
        return false;
    }

    /**
     * Compare-and-set under the instance lock, which onChange and onServiceIdChange also hold, so
     * no listener write can slip between the test and the update. Example: setFlag(MENU,
     * MANAGERPL) returns true and idles the flag only if MENU is pending.
     */
    private synchronized boolean setFlag(int expected, int value) {
        if (this.stateFlag != expected) {
            return false;
        }
        this.stateFlag = value;
        return true;
    }

    /**
     * Receiving the same array as last time means no change, and nothing is rebuilt.
     */
    private void initMovies(final Movie[] movies) {
        boolean updateFlag = true;
        if (this.movies != null && this.movies == movies) {
            this.log.info("Обновлений нет");
            updateFlag = false;
        }
        if (updateFlag) {
            this.movies = null;
            if (movies != null) {
                // A single entry whose begin is null is treated as no movies.
                if (movies.length != 1 || movies[0].getBegin() != null) {
                    this.log.info("Обновление есть");
                    this.movies = movies;
                } else {
                    this.log.info("Обновлений нет");
                }
            }
            final ArrayList<PlayList> pl = this.playLists;
            this.playLists = this.updatePLS();
            // A different playlist set clears currPL so that run() picks the active playlist
            // afresh; the first build, with no previous list, does not.
            if (pl != null && !pl.equals(this.playLists)) {
                this.currPL = null;
            }
        }
    }

    private ArrayList<PlayList> updatePLS() {
        ArrayList<PlayList> pls = null;
        // With movies, playlists are created and then filled from the same array.
        if (this.movies != null) {
            PlaylistBuilder.fillPlaylists(pls = PlaylistBuilder.createPlaylists(this.movies, this.log), this.movies, this.log);
        } else if (this.playLists == null || PlaylistBuilder.findOrCreateDefault(this.playLists) == null || !PlaylistBuilder.findOrCreateDefault(this.playLists).equals(PlaylistBuilder.createDefault())) {
            pls = null;
        } else {
            pls = this.playLists;
        }
        return pls;
    }

    /**
     * Sets the request flag once no other request is pending and waits up to 5 × 1 s for run() to
     * store the answer; returns -1 if none arrived.
     */
    public int getStatus() throws InterruptedException {
        // Cleared first so the wait loop can tell a fresh answer from an old one.
        this.playerStatus = -1;
        boolean requested = this.setFlag(MANAGERPL, GET_STATUS);
        int i = 5;
        // Wait up to five seconds for the player thread to fetch the status
        while (this.playerStatus < 0 && i > 0) {
            ThreadUtil.sleep(1000L);
            // If another request was pending, keep trying each second to claim the idle flag.
            if (!requested) {
                requested = this.setFlag(MANAGERPL, GET_STATUS);
            }
            --i;
        }
        return this.playerStatus;
    }

    /**
     * Only module types 1 and 3 change the state; the new flag overwrites whatever was pending.
     */
    @Override
    public synchronized void onChange(int moduleType) {
        if (moduleType == 1) {
            this.stateFlag = MENU;
            this.log.debug("Перешли в меню");
        } else if (moduleType == 3) {
            this.stateFlag = PAYMENT;
            this.log.debug("Перешли на экран внесения средств");
        }
    }

    /**
     * Stores the id and raises SERVICE for the run loop, replacing any pending flag.
     */
    @Override
    public synchronized void onServiceIdChange(int idService) {
        this.idService = idService;
        this.stateFlag = SERVICE;
        this.log.debug("Перешли в сервис. idService=" + idService);
    }
}
