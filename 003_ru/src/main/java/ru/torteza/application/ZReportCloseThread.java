/*
 * Runs a scheduled daily report cycle for a LeokasKkm fiscal printer. It waits until the
 * configured blocking time for the current weekday, locks the terminal through a LockListener, has
 * the printer produce a report, then downloads the report files from the device and feeds the
 * parsed copies back to it. run() drives the main loop (waitUntilReport, then closeReport, which
 * calls lockTerminal and copyReports). The inner ZReportStateWatcher runs on a daemon thread
 * started by run() and re-evaluates lock code 14 every minute. Both threads share zrInfo,
 * schedule, locked and lockState.
 */
package ru.torteza.application;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.AppServices;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.state.LockListener;
import ru.torteza.hardware.device.print.kkm.AbstractKkmDevice;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.kkm.leokas.LeoFile;
import ru.torteza.hardware.device.print.kkm.leokas.LeoFileUtil;
import ru.torteza.hardware.device.print.kkm.leokas.LeoFileUtil.ElementPredicate;
import ru.torteza.hardware.device.print.kkm.leokas.LeokasKkm;
import ru.torteza.hardware.device.print.kkm.leokas.ZRInfo;
import ru.torteza.hardware.device.print.kkm.leokas.reports.ZReportParser;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleStore;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.ZReportDayTime;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.TimeUtil;

public final class ZReportCloseThread implements Runnable {

   /**
    * Local folder where report files downloaded from the device are stored and later parsed; run()
    * creates it and ends the thread if that fails.
    */
   private static final String                    kkmDataDir        = PathUtils.getAppHome() + File.separator + "data" + File.separator + "kkm";
   /**
    * Attempt limit shared by the schedule build in run() and the file listing in syncReportFiles.
    */
   private static final int                       retryCount        = 5;
   /**
    * Delay before the startup work in run() and between its failed schedule builds.
    */
   private static final long                      startupDelay      = 30000L;
   /**
    * Download attempts per file in syncReportFiles.
    */
   private static final int                       copyAttempts      = 20;
   /**
    * Pause after a download that threw IOException; a null download result is retried without it.
    */
   private static final long                      ioRetryDelay      = 5000L;

   private final Object                           lock;
   private final Logger                           logger;
   private final LeokasKkm                        printer;
   private final ModuleStore                      moduleStore;
   private final LockListener                     stateListener;
   private final AppContext                       appContext;
   private final Thread                           reportThread;

   /**
    * True while a report is being locked, printed or copied; the watcher never removes the lock
    * while it is set, and closeReport and copyReports reset it in finally.
    */
   private volatile boolean                       locked;
   /**
    * -1 before any change, 14 once the report lock was added to the listener, 0 after removal; it
    * is compared so that addLock and removeLock are issued only on a transition.
    */
   private volatile int                           lockState         = -1;

   /**
    * Persistent record of the last report date, its result and the known report files; the watcher
    * gives no decision while it or its date is null.
    */
   private ZRInfo                                 zrInfo;
   private Map<Integer, ZReportDayTime>           schedule;
   /**
    * Entry chosen by waitUntilReport; blockTime and createTime are copied from it and used by
    * run() to compute the lock duration.
    */
   private ZReportDayTime                         currentDayTime;
   private Date                                   blockTime;
   /**
    * Set in waitUntilReport when the last report is overdue or ended in error; it skips the
    * remaining wait in lockTerminal and lengthens the pause after a cycle to five minutes.
    */
   private boolean                                forceReport;
   private Date                                   createTime;
   /**
    * Date read from the device at startup; report files created before it are dropped through
    * fileFilter.
    */
   private Date                                   startDate;
   /**
    * Matches report files whose creation date is earlier than startDate; with startDate null
    * nothing matches, so no file is removed.
    */
   private final ElementPredicate<LeoFile>        fileFilter        = new ElementPredicate<LeoFile>() {

                                                                       @Override
                                                                       public final boolean matches(LeoFile t) {
                                                                           if (startDate != null && startDate.after(t.getcDate()))
                                                                               return true;
                                                                           return false;
                                                                       }
                                                                   };

   /**
    * Checks all dependencies up front and prepares the watcher thread as a daemon so it does not
    * keep the JVM alive; only run() starts it, once a schedule exists.
    */
   public ZReportCloseThread(LeokasKkm printer, AppContext context, LockListener asl) {
       if (printer == null)
           throw new NullPointerException("Printer is null");
       if (context == null)
           throw new NullPointerException("Application context is null");
       if (context.getModuleStore() == null)
           throw new NullPointerException("Module store is null");
       if (asl == null)
           throw new NullPointerException("State listener is null");
       this.printer = printer;
       this.appContext = context;
       this.moduleStore = context.getModuleStore();
       this.stateListener = asl;
       this.logger = Logger.getLogger("zrep");
       this.lock = new Object();
       this.reportThread = new Thread(new ZReportStateWatcher(), "ZReportChangeState");
       this.reportThread.setDaemon(true);
   }

   /**
    * The terminal is locked first; then, after a 30 s delay, stale report entries are pruned,
    * sorted by name and persisted before any cycle starts. If no schedule can be built after five
    * tries, or the point options lack the default times, scheduling is disabled and the lock is
    * removed. With no previous report date the terminal is unlocked at once.
    */
   @Override
   public final void run() {
       logger.info("Start ZReportCloseThread thread");
       try {
           FileUtil.ensureDirectory(kkmDataDir);
       } catch (FileUtilException ex) {
           logger.error(ex, ex);
           logger.info("Stop ZReportCloseThread thread");
           return;
       }
       this.applyLock(true);
       ThreadUtil.sleep(startupDelay);
       this.startDate = LeoFileUtil.readFirstZDate();
       this.zrInfo = ZRInfo.readData();
       LeoFileUtil.removeMatching(zrInfo.getReports(), fileFilter);
       Collections.sort(zrInfo.getReports(), LeoFileUtil.nameComparator());
       zrInfo.flush();
       logger.info(new StringBuilder("Last report info: ").append(zrInfo).toString());
       schedule = null;
       for (int i = 0; i < retryCount; i++) {
           try {
               schedule = buildSchedule();
               break;
           } catch (ReferenceException ex) {
               ThreadUtil.sleep(startupDelay);
           }
       }
       if (schedule == null) {
           logger.info("Scheduled z-report is disabled");
           unlockTerminal();
           return;
       }
       if (zrInfo.getLastZRDate() == null) {
           unlockTerminal();
       }
       reportThread.start();
       forceReport = false;
       // Each cycle waits for the report moment and runs the report. Whatever the outcome, it
       // clears locked and re-applies lock 14, leaving its removal to the watcher. An IOException
       // is stored as result -1 with the current time.
       while (!Thread.currentThread().isInterrupted()) {
           try {
               waitUntilReport();
               // The lock duration is the gap between the creating and blocking Date values minus
               // one second. For example, blocking 23:50:00 and creating 23:55:00 on the same date
               // give 300000 − 1000 = 299000 ms, so without force the report starts about a second
               // before the creating time.
               closeReport(createTime.getTime() - blockTime.getTime() - 1000L, true);
           } catch (InterruptedException ex) {
               Thread.currentThread().interrupt();
               break;
           } catch (IOException ex) {
               logger.error(ex, ex);
               zrInfo.update(-1, new Date());
           } catch (ReferenceException ex) {
               logger.info("Error references, sleep 10 seconds");
           } catch (Exception ex) {
               logger.error("Error occured", ex);
           } finally {
               locked = false;
               this.applyLock(false);
               logger.info(new StringBuilder("Report result: ").append(zrInfo).toString());
               // After a forced report the next evaluation is delayed five minutes, otherwise ten
               // seconds.
               if (forceReport) {
                   ThreadUtil.sleep(300000L);
               } else {
                   ThreadUtil.sleep(10000L);
               }
           }
       }
       logger.info("Stop ZReportCloseThread thread");
   }

   final boolean isLocked() {
       return locked;
   }

   /**
    * Waits up to blockTime for the current module to become type 0 or 1, then marks the report as
    * running and applies the lock; canLock only decides whether applyLock returns to the main
    * menu. Without force, the unused part of blockTime is slept: blockTime 299000 ms and a 60000
    * ms wait leave about 239000 ms.
    */
   final synchronized void lockTerminal(long blockTime) throws InterruptedException {
       logger.info("Try to lock terminal");
       boolean canLock = true;
       long start = System.currentTimeMillis();
       if (!waitForUnlock(blockTime))
           canLock = false;
       synchronized (lock) {
           locked = true;
           this.applyLock(canLock);
       }
       if (!forceReport && System.currentTimeMillis() - start < blockTime) {
           logger.info("Wait report time");
           ThreadUtil.sleep(blockTime - (System.currentTimeMillis() - start));
       }
   }

   /**
    * Optionally locks first, then prints through printXReport and stores the result code with the
    * current time. If the printer queue allows time correction, the point option is set and the
    * shift is open, it waits for the printer to be ready. After a fixed 30 s pause the files are
    * copied; locked is cleared even if any step throws.
    */
   final synchronized void closeReport(long blockTime, boolean needBlock) throws IOException, InterruptedException, ReferenceException {
       try {
           if (needBlock)
               lockTerminal(blockTime);
           ReportResult r = printer.printXReport();
           logger.info(r);
           zrInfo.update(r.getResult(), new Date());
           if (AppServices.getPrinterQueue() != null && AppServices.getPrinterQueue().isTimeCorrectionAllowed() && ReferenceManager.getInstance().getPointOptions().iszReportSyncTime())
               if (printer.isShiftOpen()) {
                   logger.info("Sync time");
                   printer.waitForReady();
               }
           logger.info("Sleep before copy reports 30sec");
           ThreadUtil.sleep(30000L);
           copyReports();
       } finally {
           locked = false;
       }
   }

   /**
    * Downloads new report files into zrInfo's list and persists it, then sends the copied ones to
    * the device and persists again, so flags set by each stage survive a failure in the next. An
    * IOException from the listing is only logged.
    */
   final synchronized void copyReports() {
       try {
           List<LeoFile> files = syncReportFiles(printer, zrInfo.getReports());
           zrInfo.flush();
           sendReportsToKkm(files, printer);
           zrInfo.flush();
       } catch (IOException ex) {
           logger.error("Error while copy reports", ex);
       } finally {
           locked = false;
       }
   }

   /**
    * Polls once a second and returns false once timeout ms pass without a module of type 0 or 1.
    * If the timeout is zero or negative and the first check fails, it returns false at once.
    */
   private boolean waitForUnlock(long timeout) throws InterruptedException {
       boolean canLock = true;
       long start = System.currentTimeMillis();
       Module m;
       // ждем, пока текущий модуль не станет модулем типа 1 или 0
       while ((m = moduleStore.getModule()) == null || (m.getType() != 1 && m.getType() != 0)) {
           if (System.currentTimeMillis() - start >= timeout) {
               canLock = false;
               break;
           }
           Thread.sleep(1000L);
       }
       return canLock;
   }

   /**
    * Adds lock 14 only if it is not already held. Unless the current module is of type 0, it then
    * returns to the main menu when canLock is true, or only logs otherwise.
    */
   private void applyLock(boolean canLock) {
       // 14 - код блокировки по z-отчету
       synchronized (lock) {
           if (lockState != 14) {
               lockState = 14;
               stateListener.addLock(14);
           }
       }
       Module module;
       if ((module = moduleStore.getModule()) == null || module.getType() != 0) {
           if (canLock) {
               appContext.returnToMainMenu();
               logger.info("Terminal locked");
           } else {
               logger.info("Terminal can't be locked now");
           }
       }
   }

   /**
    * Removes lock 14 without checking lockState or locked, unlike the watcher, and without taking
    * the lock monitor.
    */
   final synchronized void unlockTerminal() {
       lockState = 0;
       stateListener.removeLock(14);
       logger.info("Terminal unlocked");
   }

   /**
    * Returns null when either default time is missing; run() treats that as scheduling disabled,
    * and waitUntilReport as a ReferenceException. Otherwise it yields exactly seven entries, keys
    * 0..6, each taken from the configured schedule or built from the defaults.
    */
   private static Map<Integer, ZReportDayTime> buildSchedule() throws ReferenceException {
       PointOptions po;
       Date defaultTimeBlock = (po = ReferenceManager.getInstance().getPointOptions()).getzReportTimeBlock();
       Date defaultTimeCreate = po.getzReportTimeCreate();
       if (defaultTimeBlock == null || defaultTimeCreate == null)
           return null;
       Map<Integer, ZReportDayTime> sched = po.getzRepSchedule();
       Map<Integer, ZReportDayTime> result = new HashMap<Integer, ZReportDayTime>(7);
       for (int day = 0; day < 7; day++)
           if (sched == null || sched.get(day) == null)
               result.put(day, new ZReportDayTime(day, defaultTimeBlock, defaultTimeCreate));
           else
               result.put(day, sched.get(day));
       return result;
   }

   /**
    * Compares times of day at second precision, ignoring the date part of the schedule's Date. One
    * day is added when the entry belongs to a later weekday, including the Sunday 6 to Monday 0
    * wrap. For example, now 23:00:00 on day 2 and blocking 00:10:00 on day 3 give 600000 −
    * 82800000 + 86400000 = 4200000 ms. Negative results become 0.
    */
   private long millisUntilBlock(ZReportDayTime schedule) {
       // мс с начала дня до текущего момента
       Calendar calendar;
       long timeNow = (calendar = new GregorianCalendar()).get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000L;
       timeNow += calendar.get(Calendar.MINUTE) * 60 * 1000;
       timeNow += calendar.get(Calendar.SECOND) * 1000;
       // мс с начала дня до момента блокировки
       calendar.setTime(schedule.getBlockingTime());
       long timeTo = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000L;
       timeTo += calendar.get(Calendar.MINUTE) * 60 * 1000;
       timeTo += calendar.get(Calendar.SECOND) * 1000;
       long sleep = timeTo - timeNow;
       int scheduledDay = schedule.getDay();
       int currentDay = weekdayIndex(new Date());
       if (scheduledDay > currentDay || (scheduledDay == 0 && currentDay == 6)) {
           sleep += 24 * 60 * 60 * 1000L;
       }
       if (sleep < 0)
           return 0;
       else
           return sleep;
   }

   /**
    * True when date falls more than ten minutes before the entry's creating time, using the same
    * time-of-day arithmetic and next-day shift as millisUntilBlock. With creating time 23:55:00, a
    * moment at 20:00:00 the same day gives 14100000 ms, so true. A moment at 23:50:00 gives 300000
    * ms, not above 600000, so false.
    */
   private boolean needsReport(ZReportDayTime today, Date date) {
       Calendar calendar;
       (calendar = new GregorianCalendar()).setTime(date);
       // мс с начала дня до заданного момента
       long timeFrom = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000L;
       timeFrom += calendar.get(Calendar.MINUTE) * 60 * 1000;
       timeFrom += calendar.get(Calendar.SECOND) * 1000;
       // мс с начала дня до времени создания отчета
       calendar.setTime(today.getCreatingTime());
       long timeTo = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000L;
       timeTo += calendar.get(Calendar.MINUTE) * 60 * 1000;
       timeTo += calendar.get(Calendar.SECOND) * 1000;
       long diff = timeTo - timeFrom;
       int scheduledDay = today.getDay();
       int currentDay = weekdayIndex(date);

       if (scheduledDay > currentDay || (scheduledDay == 0 && currentDay == 6)) {
           diff += 24 * 60 * 60 * 1000L;
       }

       if (diff - 10 * 60 * 1000 > 0) return true;
       else return false;
   }

   /**
    * Maps Calendar.DAY_OF_WEEK (Sunday 1 … Saturday 7) to Monday 0 … Sunday 6. Monday gives 6 − 6
    * % 7 = 0, Sunday 6 − 7 % 7 = 6 and Saturday 6 − 1 = 5.
    */
   private static int weekdayIndex(Date date) {
       Calendar calendar;
       (calendar = new GregorianCalendar()).setTime(date);
       return 6 - (8 - calendar.get(Calendar.DAY_OF_WEEK)) % 7;
   }

   /**
    * Returns today's entry, or tomorrow's once the current time of day is past today's creating
    * time; modulo 7 wraps Sunday to Monday. waitUntilReport makes the same choice inline.
    */
   private ZReportDayTime currentDaySchedule(Map<Integer, ZReportDayTime> zRepSchedule) {
       int currentDayOfWeek = weekdayIndex(new Date());
       ZReportDayTime day = zRepSchedule.get(currentDayOfWeek);
       // мс с начала дня до текущего момента
       GregorianCalendar calendar;
       long timeNow = (calendar = new GregorianCalendar()).get(GregorianCalendar.HOUR_OF_DAY) * 60 * 60 * 1000L;
       timeNow += calendar.get(GregorianCalendar.MINUTE) * 60 * 1000;
       timeNow += calendar.get(GregorianCalendar.SECOND) * 1000;
       // мс с начала дня до момента создания отчета
       calendar.setTime(day.getCreatingTime());
       long timeTo = calendar.get(GregorianCalendar.HOUR_OF_DAY) * 60 * 60 * 1000L;
       timeTo += calendar.get(GregorianCalendar.MINUTE) * 60 * 1000;
       timeTo += calendar.get(GregorianCalendar.SECOND) * 1000;
       if (timeNow > timeTo)
           return zRepSchedule.get((currentDayOfWeek + 1) % 7);
       else
           return day;
   }

   /**
    * Listing is retried at once, up to retryCount times, on IllegalArgumentException; the last
    * failure sets the printer's error status and becomes an IOException. A null or empty listing
    * leaves currReports unchanged. Otherwise files older than startDate and files already copied
    * are dropped, and each remaining file gets up to copyAttempts download tries; currReports is
    * updated in place and returned.
    */
   private List<LeoFile> syncReportFiles(LeokasKkm leo, final List<LeoFile> currReports) throws IOException {
       List<LeoFile> files = null;
       for (int i = 0; i < retryCount; i++) {
           try {
               files = leo.listBinFiles();
           } catch (IllegalArgumentException ex) {
               if (i == retryCount - 1) {
                   leo.setErrorStatus();
                   throw new IOException("Can't read report files from kkm.", ex);
               }
               continue;
           }
           break;
       }
       if (files == null || files.isEmpty())
           return currReports;
       Collections.sort(files, LeoFileUtil.nameComparator());
       LeoFileUtil.removeMatching(files, fileFilter);
       logger.info(new StringBuilder("Stored on KKM: ").append(files).toString());
       logger.info(new StringBuilder("Stored on ATM: ").append(currReports).toString());
       removeMatchingCopied(files, currReports);
       LeoFile exist;
       // флаг 1 - файл скопирован с ККМ
       for (LeoFile file : files) {
           // A file is downloaded when it is unknown locally or known without flag 1. On success a
           // new entry gets flag 1 and is appended, or the existing entry gets the flag instead.
           if ((exist = LeoFileUtil.findFile(currReports, file)) == null || !exist.isFlagExist(1)) {
               logger.info(new StringBuilder("Copy file: ").append(file.getFullName()).toString());
               for (int i = 0; i < copyAttempts; i++) {
                   logger.info(new StringBuilder("Attempt ").append(i + 1).toString());
                   try {
                       // A null result counts as a failed attempt and is retried at once, without
                       // the I/O pause.
                       if (leo.downloadFile(file.getFullName(), kkmDataDir, (int) file.getSize()) != null) {
                           if (exist == null) {
                               file.addFlag(1);
                               currReports.add(file);
                           } else {
                               exist.addFlag(1);
                           }
                           logger.info("Success");
                           break;
                       }
                   } catch (IOException ex) {
                       logger.error(new StringBuilder("Fail on copy file '").append(file.getFullName()).append("', ").append(ex.getMessage()).toString());
                       logger.info("Sleep on I/O fail 5sec");
                       ThreadUtil.sleep(ioRetryDelay);
                   }
               }
           }
       }
       return currReports;
   }

   /**
    * Matching is by name only, and only against local entries already carrying flag 1; null
    * entries in files are kept.
    */
   private static void removeMatchingCopied(List<LeoFile> files, final List<LeoFile> currReports) {
       // убираем файлы, уже скопированные ранее
       LeoFileUtil.removeMatching(files, new ElementPredicate<LeoFile>() {

           @Override
           public final boolean matches(LeoFile t) {
               if (t == null)
                   return false;
               LeoFile t1;
               for (LeoFile file : currReports)
                   if ((t1 = file) != null && t1.getName().equals(t.getName()) && t1.isFlagExist(1))
                       return true;
               return false;
           }
       });
   }

   /**
    * Only files copied but not yet sent are parsed from the local folder and passed to
    * notifyReport. Flag 2 is set only after that succeeds, so a failing file is logged and tried
    * again on the next copy.
    */
   private void sendReportsToKkm(List<LeoFile> files, AbstractKkmDevice kkm) {
       ZReportParser reader;
       // флаг 1 - файл скопирован с ККМ, флаг 2 - отчет передан в ККМ
       for (LeoFile f : files) {
           try {
               if (f.isFlagExist(1) && !f.isFlagExist(2)) {
                   reader = new ZReportParser(new File(kkmDataDir + File.separator + f.getFullName()));
                   kkm.notifyReport(reader.read());
                   f.addFlag(2);
               }
           } catch (Exception ex) {
               logger.error(new StringBuilder("can't parse Zreport file: ").append(f.getFullName()).toString(), ex);
           }
       }
   }

   private boolean isReportOverdue(Date lastZRDate, Map<Integer, ZReportDayTime> sched) {
       boolean notCloseToday;
       // Never overdue if a report was made today. If the last report was yesterday, it is not
       // overdue only when needsReport is false for yesterday's schedule at the time of that
       // report. Any older date is overdue.
       if (!(notCloseToday = !DateUtils.isSameDay(lastZRDate, new Date())))
           return false;
       // Yesterday is derived from the current clock, and that weekday's entry decides whether a
       // report made yesterday came late enough.
       Date yesturday = DateUtils.addDays(new Date(), -1);
       ZReportDayTime yestSched = sched.get(weekdayIndex(yesturday));
       if (DateUtils.isSameDay(lastZRDate, yesturday) && !needsReport(yestSched, lastZRDate)) {
           return false;
       } else {
           return true;
       }
   }

   /**
    * Loops in steps of at most five minutes, rebuilding the schedule each time so configuration
    * changes are picked up; a null schedule becomes a ReferenceException handled in run(). It
    * returns at once when a forced report is due. Otherwise, once the blocking time is within five
    * minutes, it sleeps exactly until then and returns so run() calls closeReport.
    */
   private void waitUntilReport() throws ReferenceException, InterruptedException {
       Map<Integer, ZReportDayTime> oldSchedule = null;
       logger.info("Sleep until report");

       while (!Thread.currentThread().isInterrupted()) {
           this.schedule = buildSchedule();

           if (this.schedule == null) throw new ReferenceException("Schedule unavailable.");

           // Force applies only when a previous report date exists; with none, the normal schedule
           // is followed.
           forceReport = (zrInfo.getLastZRDate() != null && (isReportOverdue(zrInfo.getLastZRDate(), this.schedule) || zrInfo.isError()));

           int dayIndex = weekdayIndex(new Date());
           // Берем расписание текущего дня, если время создания отчета уже прошло - то расписание на следующий день
           ZReportDayTime today = this.schedule.get(dayIndex);
           // мс с начала дня до текущего момента
           GregorianCalendar g;
           long timeNow = (g = new GregorianCalendar()).get(g.HOUR_OF_DAY) * 60 * 60 * 1000L;
           timeNow += g.get(g.MINUTE) * 60 * 1000;
           timeNow += g.get(g.SECOND) * 1000;
           // мс с начала дня до момента создания отчета
           g.setTime(today.getCreatingTime());
           long timeTo = g.get(g.HOUR_OF_DAY) * 60 * 60 * 1000L;
           timeTo += g.get(g.MINUTE) * 60 * 1000;
           timeTo += g.get(g.SECOND) * 1000;
           currentDayTime = timeNow > timeTo ? this.schedule.get((dayIndex + 1) % 7) : today;
           blockTime = currentDayTime.getBlockingTime();
           createTime = currentDayTime.getCreatingTime();
           // Logged only on the first pass and whenever the rebuilt map differs, which depends on
           // ZReportDayTime equality.
           if (oldSchedule == null || !oldSchedule.equals(this.schedule)) {
               oldSchedule = this.schedule;
               SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
               logger.info(new StringBuilder("Current scheduled blocking time: ").append(sdf.format(this.blockTime)).toString());
               logger.info(new StringBuilder("Current scheduled creating time: ").append(sdf.format(this.createTime)).toString());
           }

           if (forceReport) {
               logger.info("Last report is too old or was ended with an error. Do force report");
               return;
           }
           long sleep;
           // 5 минут до момента блокировки
           if ((sleep = millisUntilBlock(currentDayTime) - 5 * 60 * 1000) <= 0) {
               Thread.sleep(sleep = millisUntilBlock(currentDayTime));
               return;
           }
           Thread.sleep(5 * 60 * 1000);
       }
   }

   /**
    * Runs on the daemon thread created in the constructor and turns evaluateLockState's answer
    * into lock 14 changes under the lock monitor every 60 s. A null answer changes nothing, and an
    * unlock is skipped while a report is running or when the lock is already removed.
    */
   final class ZReportStateWatcher implements Runnable {

       @Override
       public final void run() {
           while (!Thread.currentThread().isInterrupted()) {
               Boolean unlockNeeded = evaluateLockState();
               synchronized (lock) {
                   if (unlockNeeded != null) {
                       if (unlockNeeded) {
                           if (!locked && lockState != 0) {
                               logger.info("Unlock terminal");
                               lockState = 0;
                               stateListener.removeLock(14);
                           }
                       } else if (lockState != 14) {
                           logger.info("Lock terminal");
                           lockState = 14;
                           stateListener.addLock(14);
                       }
                   }
               }
               ThreadUtil.sleep(60000L);
           }
       }

       /**
        * Returns null while no report date is known. It returns FALSE (keep locked) after an error
        * result, or when today's last report came within ten minutes of, or after, today's
        * creating time. Otherwise it returns TRUE up to 23:00:00 and FALSE later.
        */
       private Boolean evaluateLockState() {
           if (zrInfo == null || zrInfo.getLastZRDate() == null)
               return null;

           if (zrInfo.isError()) {
               return Boolean.FALSE;
           } else {
               ZReportDayTime nowSched = schedule.get(weekdayIndex(new Date()));
               if (DateUtils.isSameDay(zrInfo.getLastZRDate(), new Date()) && !needsReport(nowSched, zrInfo.getLastZRDate())) {
                   return Boolean.FALSE;
               } else {
                   return TimeUtil.millisOfDay() <= 23 * 60 * 60 * 1000;
               }
           }
       }
   }

   /**
    * Null until run() reads the stored report info.
    */
   final ZRInfo getZRInfo() {
       return zrInfo;
   }

   /**
    * Null until run() builds a schedule, and replaced on every waitUntilReport pass.
    */
   final Map<Integer, ZReportDayTime> getSchedule() {
       return schedule;
   }
}
