/*
 * Plays sound files in the background through two daemon threads linked by queues. play only
 * enqueues a name. The manager thread takes each name, stops the current playback unless the
 * previous name began with "_", and passes the name on. The player thread then resolves the file,
 * trying a language subdirectory first, and plays it to the end. The singleton is built when the
 * class loads, and both threads start in its constructor; directory and locale are read again for
 * every file, so changes apply to the next sound.
 */
package ru.torteza.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.Player;

import org.apache.log4j.Logger;

public class MediaPlayer {

    private static final MediaPlayer instance = new MediaPlayer();
    /**
     * This field is written by the player thread and closed by both threads; closing it ends a
     * play() call that is still running.
     */
    private Player player;
    private final Logger log;
    private final BlockingQueue<String> queue;
    private BlockingQueue<String> queueList;
    private String directory;
    private Thread thread;
    private Locale locale;

    private MediaPlayer() {
        this.log = Logger.getLogger("sound");
        // Additivity is turned off, so "sound" log events do not also reach the parent loggers'
        // appenders.
        this.log.setAdditivity(false);
        this.queue = new LinkedBlockingQueue<>();
        this.queueList = new LinkedBlockingQueue<>();
        this.thread = new Thread(new MediaPlayer.PlayerThread(), "MediaPlayer");
        this.thread.setDaemon(true);
        this.thread.start();
        // The field is reused, so after construction it refers only to the manager thread.
        this.thread = new Thread(new MediaPlayer.PlayerMangerThread(), "MediaPlayerManager");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    public static MediaPlayer getInstance() {
        return instance;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public Locale getLocale() {
        return this.locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * The queue is unbounded, so add does not block and the caller returns at once.
     */
    public synchronized void play(String soundFile) {
        this.queue.add(soundFile);
    }

    private class PlayerThread implements Runnable {
        private PlayerThread() {
        }

        @Override
        public void run() {
            MediaPlayer.this.log.debug("Start thread");

            while(!Thread.currentThread().isInterrupted()) {
                try {
                    // This blocks until the manager thread forwards a name.
                    String file = (String)MediaPlayer.this.queueList.take();
                    Player currentPlayer = MediaPlayer.this.player;
                    if (currentPlayer != null) {
                        currentPlayer.close();
                    }

                    // A null directory becomes "", so names resolve relative to the working
                    // directory. Any other directory needs a trailing separator, because the parts
                    // are joined by plain concatenation.
                    if (MediaPlayer.this.directory == null) {
                        MediaPlayer.this.directory = "";
                    }

                    // prefer the localized file, fall back to the common directory
                    File soundFile = MediaPlayer.this.locale != null
                            ? new File(MediaPlayer.this.directory + MediaPlayer.this.locale.getLanguage() + File.separator + file)
                            : null;
                    // Example: directory "sounds/", language "ru", file "a.mp3" tries
                    // sounds/ru/a.mp3 first, then sounds/a.mp3.
                    if (MediaPlayer.this.locale != null && soundFile.exists()) {
                        MediaPlayer.this.player = new Player(new FileInputStream(soundFile));
                    } else {
                        MediaPlayer.this.player = new Player(new FileInputStream(MediaPlayer.this.directory + file));
                    }

                    // play() blocks until the file ends or another thread closes the player; only
                    // then does this thread take the next name.
                    MediaPlayer.this.player.play();
                } catch (InterruptedException ex) {
                    MediaPlayer.this.log.debug("Завершаю поток");
                    // Setting the interrupt flag again makes the loop condition end the thread.
                    Thread.currentThread().interrupt();
                } catch (FileNotFoundException ex) {
                    // missing sound files are silently skipped
                } catch (JavaLayerException ex) {
                    MediaPlayer.this.log.debug("Ошибка при воспроизведении файла", ex);
                } catch (Throwable ex) {
                    MediaPlayer.this.log.debug("Неизвестная ошибка плеера", ex);
                }
            }

            MediaPlayer.this.log.debug("Stop thread");
        }
    }

    private class PlayerMangerThread implements Runnable {
        private String lastFile;

        private PlayerMangerThread() {
        }

        @Override
        public void run() {
            MediaPlayer.this.log.debug("Start thread");

            while(!Thread.currentThread().isInterrupted()) {
                try {
                    String file = (String)MediaPlayer.this.queue.take();
                    // Example: "_intro" arrives, then "beep"; because lastFile is "_intro", it is
                    // not closed, so "beep" waits in queueList until "_intro" finishes. Without
                    // the prefix, "beep" would cut it off at once.
                    Player currentPlayer = MediaPlayer.this.player;
                    // a file whose name starts with "_" is not cut off by the next one
                    if (currentPlayer != null && (this.lastFile == null || !this.lastFile.startsWith("_"))) {
                        currentPlayer.close();
                    }

                    MediaPlayer.this.queueList.add(file);
                    // The next name is judged by this one, whether or not this one is ever played.
                    this.lastFile = file;
                } catch (InterruptedException ex) {
                    MediaPlayer.this.log.debug("Завершаю поток");
                    Thread.currentThread().interrupt();
                } catch (Throwable ex) {
                    MediaPlayer.this.log.debug("Неизвестная ошибка плеера", ex);
                }
            }

            MediaPlayer.this.log.debug("Stop thread");
        }
    }
}
