/*
 * Splits a colon-separated defectors file into a configured number of bucket files, chosen by
 * phone number modulo that count, and looks up a department id by scanning only the one bucket a
 * number maps to. splitDefectorsFile rebuilds the buckets when the source file's CRC differs from
 * the one stored in the crc file, or when the bucket files on disk don't match the configured
 * count, and then clears the lookup cache. findDefectorId caches hits through soft references.
 * Both methods share a single-permit semaphore, so a lookup never reads buckets while they are
 * being rebuilt. applyPatch rewrites only the source file; the buckets change on the next split.
 */
package ru.torteza.module.input.mobile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.Crc32Util;

/**
 * Класс для работы с денормализованным (разбитым на мелкие части) файлом перебежчиков.
 *
 * Файл разбивается на несколько файлов. Каждый файл содержит только часть
 * номеров телефонов и мобильных департаментов, определенных по остатку от
 * деления номера телефона на количество файлов.
 *
 * Таким образом поиск идет последовательно только по одному из файлов-кандидатов.
 *
 * Логика работы с файлами - см. описание методов splitDefectorsFile и findDefectorId
 */

public final class DefectorFileManager {
    private static String crcFileName = "crc";
    private static String defectorsFileName = "defectors.csv";
    private static String defectorsGzFileName = "defectors.csv.gz";
    private static String patchFileName = "patch";
    /**
     * Both split and lookup read this count with the same default of 50; if it changes between
     * them, lookups open the wrong bucket until the next split.
     */
    private static final String FILES_COUNT_KEY = "Defector.files.count";
    private static final String RESOURCES_DIR = "/resources/mobile/";
    private static final String ENCODING = "utf-8";
    private static DefectorFileManager INSTANCE = new DefectorFileManager();
    /**
     * Only hits are stored; misses always go back to disk. Values are soft references, so the JVM
     * may clear them under memory pressure.
     */
    private Map<String, SoftReference<Integer>> numberCache = new ConcurrentHashMap<>();
    /**
     * One permit shared by split and lookup, acting as a mutual-exclusion lock between rebuilding
     * and reading the bucket files.
     */
    private final Semaphore lock = new Semaphore(1);
    private final Logger log = Logger.getLogger("app");

    private DefectorFileManager() {
        // Keeps messages sent to the "app" logger from also reaching the parent loggers'
        // appenders.
        log.setAdditivity(false);
    }

    public static DefectorFileManager getInstance() {
        return INSTANCE;
    }

    /**
     * Метод разбивает файл defectors.csv на мелкие файлы для более быстрого поиска-- см. описание класса.
     * <p/>
     * Разбиение выполняется, если контрольная сумма файла defectors.csv не совпадает с сохраненной в файле crc,
     * либо набор файлов с мелкими частями не соответствует настроенному количеству файлов. В этом случае
     * все старые файлы с мелкими частями удаляются, создаются новые и актуальная контрольная сумма
     * записывается в файл crc.
     */
    public final void splitDefectorsFile() {
        try {
            // Waits without a time limit, unlike findDefectorId, so a rebuild always runs once it
            // gets the permit.
            lock.acquire();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and gives up without touching any files.
            Thread.currentThread().interrupt();
            return;
        }
        try {
            log.info("Начинаю разбиение файла перебежчиков");
            File defFile;
            if ((defFile = new File(PathUtils.getAppHome() + RESOURCES_DIR + defectorsFileName)).exists()) {
                DefectorsVersion version = readCrc();
                long fileCRC = Crc32Util.computeCrc32(defFile);

                boolean check = version.getCrc() != fileCRC; // отличается ли контрольная сумма файла от сохраненной
                // Number of buckets; the bucket files are named 0.csv up to this count minus one.
                Integer suffix = AppDefaults.getInstance().getIntegerValue(FILES_COUNT_KEY, 50);
                if (!check) {
                    // проверяем наличие файлов в соответствии с FILES_COUNT_KEY
                    File last = new File(PathUtils.getAppHome() + RESOURCES_DIR + (suffix - 1) + ".csv");

                    // проверяем, что файла с id = FILES_COUNT_KEY не существует
                    File last1 = new File(PathUtils.getAppHome() + RESOURCES_DIR + suffix + ".csv");
                    // With a count of 50, the set is accepted only if 49.csv exists and 50.csv
                    // does not. Raising the count to 60 leaves 59.csv missing, and lowering it to
                    // 20 leaves 20.csv present; both force a rebuild.
                    check = !last.exists() || last1.exists();
                }
                if (check) {
                    File dir = new File(PathUtils.getAppHome() + RESOURCES_DIR);
                    // Matches any name made of one to five digits plus .csv. This also removes
                    // buckets left over from a larger earlier count, while defectors.csv itself
                    // never matches.
                    for (File file : dir.listFiles((java.io.FileFilter) new RegexFileFilter("^\\d{1,5}" + "\\.csv$"))) {
                        file.delete();
                    }
                    PrintWriter[] writers = new PrintWriter[suffix];
                    BufferedReader br = null;
                    try {
                        br = new BufferedReader(new InputStreamReader(new FileInputStream(defFile), ENCODING));

                        for (int i = 0; i < suffix; i++) {
                            // All writers are opened before reading, because consecutive source
                            // lines can go to any bucket.
                            writers[i] = new PrintWriter(new OutputStreamWriter(new FileOutputStream(PathUtils.getAppHome() + RESOURCES_DIR + i + ".csv"), ENCODING));
                        }

                        for (String s; (s = br.readLine()) != null; ) {
                            String[] split;
                            // Only lines with exactly three colon-separated fields are
                            // distributed; any other line is dropped without logging.
                            if ((split = s.split(":")).length == 3) {
                                try {
                                    // For example, 79161234567 % 50 = 17, so that line goes to
                                    // 17.csv. A non-numeric first field throws, is logged, and
                                    // only that line is lost.
                                    int suf = (int) (Long.parseLong(split[0]) % suffix);
                                    writers[suf].println(s);
                                } catch (Exception e) {
                                    log.error(e, e);
                                }
                            }
                        }

                        // The CRC is saved only after every line was read. If anything fails
                        // earlier, the old CRC stays and the next call rebuilds again.
                        version.setCrc(fileCRC);
                        saveCrc(version);
                        // Cached ids may be stale after a rebuild, so the whole cache is dropped.
                        numberCache.clear();
                        log.info("Разбиение файла перебежчиков успешно завершено");
                    } catch (Exception e) {
                        log.error(e, e);
                    } finally {
                        IOUtils.closeQuietly(br);
                        for (int i = 0; i < suffix; i++) {
                            IOUtils.closeQuietly(writers[i]);
                        }
                    }
                } else {
                    log.info("Разбиение не требуется");
                }

            } else {
                log.info("File not exist: " + defFile.getAbsolutePath());
            }
        } catch (Exception e) {
            log.error(e, e);
        }
        lock.release();
    }

    /**
     * Ищет перебежчика по переданному номеру в файле-кандидате, используя кэш найденных значений.
     * <p/>
     * Возвращает id департамента для данного номера.
     *
     * @param number номер телефона
     * @return id департамента или null если перебежчик по номеру number отсутствует
     */
    public final Integer findDefectorId(String number) {
        if (number == null) {
            return null;
        }
        SoftReference<Integer> obj;
        // The cache is read without the permit, so hits are answered even while a split is
        // running.
        if ((obj = numberCache.get(number)) != null) {
            Integer id;
            if ((id = obj.get()) != null) {
                return id;
            } else {
                // The referent was collected, so the entry is discarded and the number is searched
                // on disk again.
                numberCache.remove(number);
            }
        }
        boolean locked = false;
        try {
            // Waits at most one second. If a split holds the permit longer, the method returns
            // null without searching and caches nothing.
            locked = lock.tryAcquire(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            log.error("An error occurred while searching for the defector: " + e.getMessage());
            Thread.currentThread().interrupt();
        }
        if (locked) {
            try {
                long numb = Long.parseLong(number);
                // Uses the same modulo as splitDefectorsFile, so a number lands in the bucket its
                // line was written to.
                int suffix = (int) (numb % AppDefaults.getInstance().getIntegerValue(FILES_COUNT_KEY, 50));
                String path = PathUtils.getAppHome() + RESOURCES_DIR + suffix + ".csv";
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), ENCODING))) {
                    for (String s; (s = br.readLine()) != null; ) {
                        String[] split;
                        if ((split = s.split(":")).length != 3) {
                            continue;
                        }

                        // Requires an exact string match of the first field; the first matching
                        // line in the bucket wins.
                        if (number.equals(split[0])) {
                            // The second field is the department id; the third field is not used
                            // by the lookup.
                            Integer id = Integer.parseInt(split[1]);
                            numberCache.put(number, new SoftReference<>(id));
                            return id;
                        }
                    }
                } catch (IOException e) {
                    log.error("An error occurred while searching for the defector: " + e.getMessage());
                }
            } catch (NumberFormatException e) {
                log.error("An error occurred while searching for the defector: " + e.getMessage());
            } finally {
                lock.release();
            }
        }
        return null;
    }

    /**
     * The crc file holds two lines: the CRC, then the version. On a missing file or bad number,
     * the error is logged and the object is returned with whatever fields were set before the
     * failure.
     */
    public final DefectorsVersion readCrc() {
        DefectorsVersion version = new DefectorsVersion();
        InputStream is = null;
        BufferedReader br = null;
        try {
            is = new FileInputStream(new File(PathUtils.getAppHome() + RESOURCES_DIR + crcFileName));
            br = new BufferedReader(new InputStreamReader(is, ENCODING));
            version.setCrc(Long.parseLong(br.readLine()));
            version.setVersion(Long.parseLong(br.readLine()));
        } catch (IOException | NumberFormatException e) {
            log.error(e, e);
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(br);
        }
        return version;
    }

    public final void saveCrc(DefectorsVersion version) {
        try {
            // Writes the same two-line layout that readCrc parses.
            FileUtils.write(new File(PathUtils.getAppHome() + RESOURCES_DIR + crcFileName), version.getCrc() + "\n" + version.getVersion());
        } catch (IOException ex) {
            log.error(ex, ex);
        }
    }


    /**
     * Builds the new defectors file in a .tmp file. First come the patch lines not starting with
     * "-", then the current file's lines whose first ten characters are not a removal key. The
     * .tmp file then replaces the current file. Returns true only when both passes finish.
     */
    public final boolean applyPatch(File file) {

        HashSet<String> toRemove = new HashSet<>();
        boolean res = false;
        File dtf = new File(PathUtils.getAppHome() + RESOURCES_DIR + defectorsFileName + ".tmp");
        File df = new File(PathUtils.getAppHome() + RESOURCES_DIR + defectorsFileName);
        PrintWriter pw = null;
        BufferedReader br = null;
        boolean firstPartSuccess = false;
        try {
            log.info("Начинаю процесс патча defectors");
            if (file.getName().endsWith(".gz")) {
                br = new BufferedReader(new InputStreamReader(new GzipCompressorInputStream(new FileInputStream(file))));
            } else {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
            }
            pw = new PrintWriter(new FileWriterWithEncoding(dtf, "UTF-8"));
            log.info("Читаю файл с патчем");
            for (String line; (line = br.readLine()) != null; ) {
                // A line such as "-9161234567" adds the key 9161234567. Keys are compared with a
                // ten-character prefix, so only ten-character keys can ever match.
                if (line.startsWith("-")) {
                    toRemove.add(line.substring(1));
                } else {
                    pw.println(line);
                }
            }
            firstPartSuccess = true;
            log.info("Первый этап пройден, начинаю второй этап");
            IOUtils.closeQuietly(br);
            br = null; // стравливаем память
            log.info("Дописываю строки в файл");
            // The patch reader was closed first, so only the removal set is kept in memory during
            // this pass.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(df), "utf-8"));

            for (String line; (line = br.readLine()) != null; ) {
                // A current line shorter than ten characters throws here, which ends the second
                // pass with res still false.
                String prefix = new String(line.substring(0, 10));
                if (!toRemove.contains(prefix)) {
                    pw.println(line);
                }
            }
            res = true;
            log.info("Заканчиваю процесс патча defectors");
        } catch (Exception e) {
            // Before the first pass finished, the finally block does no cleanup, so the partial
            // temp file is removed here.
            if (firstPartSuccess) {
                log.error(e, e);
            } else {
                log.error(e, e);
                dtf.delete();
            }
        } finally {
            if (firstPartSuccess) {
                // файлы должны быть закрыты до удаления и переименования
                IOUtils.closeQuietly(br);
                IOUtils.closeQuietly(pw);
                br = null; // стравливаем память
                if (res) {
                    // The current file is deleted before the rename, so the temp file takes its
                    // name.
                    df.delete();
                    dtf.renameTo(df);
                } else {
                    dtf.delete();
                }
            }
            // Closes the writer on paths where the first pass failed and the block above was
            // skipped; closing it a second time has no effect.
            IOUtils.closeQuietly(pw);

            IOUtils.closeQuietly(br);

        }
        return res;
    }
}
