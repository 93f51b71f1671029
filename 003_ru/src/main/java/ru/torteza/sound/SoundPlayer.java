/*
 * Plays sound files through a singleton that passes requests between two daemon threads, both
 * started when the class loads. play puts a file name on the request queue. The manager thread
 * stops the current playback unless the last requested file was a system sound, then forwards the
 * name to the play queue. The player thread takes names in order, tries a language-specific file
 * first and plays it, blocking until the sound ends or is closed; missing files are skipped
 * without logging.
 */
package ru.torteza.sound;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.Player;

import org.apache.log4j.Logger;

/**
 * Проигрыватель звуковых файлов (синглтон), использование getInstance().
 * <p/>
 * Используется Java Layer MP3 Library от JavaZOOM.
 */
public final class SoundPlayer {
    private static final SoundPlayer INSTANCE = new SoundPlayer();
    private final Logger log = Logger.getLogger("sound");
    private Player player;
    private final BlockingQueue<String> requestQueue;
    private BlockingQueue<String> playQueue;
    private String directory;
    private Thread thread;
    private Locale locale;

    private SoundPlayer() {
        // Sound log messages are not passed on to parent loggers.
        log.setAdditivity(false);
        requestQueue = new LinkedBlockingQueue<String>();
        playQueue = new LinkedBlockingQueue<String>();

        thread = new Thread(new PlayerThread(), "MediaPlayer");
        thread.setDaemon(true);
        thread.start();

        thread = new Thread(new PlayerManagerThread(), "MediaPlayerManager");
        thread.setDaemon(true);
        thread.start();
    }

    public static SoundPlayer getInstance() {
        return INSTANCE;
    }

    public final void setDirectory(final String directory) {
        this.directory = directory;
    }

    private Locale getLocale() {
        return locale;
    }

    public final void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * @param soundFile имя звукового файла
     */
    public final synchronized void play(String soundFile) {
        // Only adds to the unbounded queue and never waits for playback.
        requestQueue.add(soundFile);
    }

    final class PlayerThread implements Runnable {
        @Override
        public final void run() {
            log.debug("Start thread");
            while(!Thread.currentThread().isInterrupted()) {
                try {
                    String file = playQueue.take();
                    Player lp;
                    if((lp = player) != null) {
                        lp.close();
                    }
                    if(directory == null) {
                        directory = "";
                    }
                    // The directory is joined by plain concatenation, so it must end with a
                    // separator. For example, directory "sounds/", locale ru and file "ok.mp3"
                    // first try "sounds/ru/ok.mp3", then fall back to "sounds/ok.mp3".
                    File soundFile = locale != null ? new File(directory + locale.getLanguage() + File.separator + file) : null;
                    if(soundFile != null && soundFile.exists()) {
                        player = new Player(new FileInputStream(soundFile));
                    } else {
                        player = new Player(new FileInputStream(directory + file));
                    }
                    // Blocks this thread until the sound ends or another thread closes the player;
                    // further names wait in the play queue in the meantime.
                    player.play();
                } catch(InterruptedException e) {
                    log.debug("Завершаю поток");
                    // Restores the interrupt flag so the loop condition sees it and the thread
                    // stops.
                    Thread.currentThread().interrupt();
                } catch(FileNotFoundException e) {
                    // файл не найден - пропускаем
                } catch(JavaLayerException ex) {
                    log.debug("Ошибка при воспроизведении файла", ex);
                } catch(Throwable ex) {
                    log.debug("Неизвестная ошибка плеера", ex);
                }
            }
            log.debug("Stop thread");
        }
    }

    final class PlayerManagerThread implements Runnable {
        private String lastFile;

        @Override
        public final void run() {
            log.debug("Start thread");
            while(!Thread.currentThread().isInterrupted()) {
                try {
                    String file = requestQueue.take();
                    Player lp;
                    // Closing the player here ends the blocking play call in the player thread, so
                    // the newly requested sound starts without waiting.
                    if((lp = player) != null) {
                        // Системные звуки (имя начинается с "_") не прерываются
                        if(lastFile == null || !lastFile.startsWith("_")) {
                            lp.close();
                        }
                    }
                    playQueue.add(file);
                    // Kept so the next request can tell whether the sound from the most recent
                    // request may be cut off.
                    lastFile = file;    // последний запрошенный файл
                } catch(InterruptedException e) {
                    log.debug("Завершаю поток");
                    Thread.currentThread().interrupt();
                } catch(Throwable ex) {
                    log.debug("Неизвестная ошибка плеера", ex);
                }
            }
            log.debug("Stop thread");
        }
    }
}
