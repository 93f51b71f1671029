/*
 * Applies a staged software update by copying the contents of the update folder over the
 * application home, emptying that folder, moving list.xml and, if present, maintenance.rules into
 * it, and creating a data flag file to mark the run. It then removes the updated.ready flag,
 * applies MaintenanceRules to the home and update folders, and exits with status 0 on success or 1
 * when applyRules reports failure. IOExceptions from the copy steps and any other Throwable are
 * stored as _update_exception data objects before the process exits.
 */
package ru.torteza.app;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import ru.torteza.system.util.DataFiles;
import ru.torteza.system.util.PathUtils;
import ru.torteza.update.archive.MaintenanceRules;

public class UpdateMain {
    private static Logger log = Logger.getLogger("start");

    public static void main(String[] args) throws InterruptedException {
        try {

            // Called before any file is touched; a Throwable from it skips the whole update and
            // the process exits with status 0.
            DataFiles.readUpdateBuild();

            MaintenanceRules maintenance = new MaintenanceRules();
            log.info("=== Start update ==========================================");
            File src = new File(PathUtils.getAppHome() + File.separator + "update");
            File dst = new File(PathUtils.getAppHome());
            log.info("Source      : " + src.getAbsolutePath());
            log.info("Destination : " + dst.getAbsolutePath());
            if (src.exists() && src.isDirectory()) {
                try {
                    // Files from update overwrite same-named files under the home directory. An
                    // IOException here or in any later step of this block skips the remaining
                    // steps, including the flag file.
                    FileUtils.copyDirectory(src, dst);
                    log.info("Complete, clean update directory");
                    // Empties the update folder but keeps it, so the moves below have a
                    // destination.
                    FileUtils.cleanDirectory(src);
                    log.info("Complete, move list.xml to update folder");
                    File mf = PathUtils.getFilePath("list.xml");
                    FileUtils.moveToDirectory(mf, src, true);

                    mf = PathUtils.getFilePath("maintenance.rules");
                    if (mf.exists()) {
                        log.info("Complete, move maintenance.rules to update folder");
                        FileUtils.moveToDirectory(mf, src, true);
                        log.info("Copy complete");
                    }
                    // Created only after the copy, the clean and the moves have all succeeded.
                    DataFiles.createDataFile("_flag_sftupdate_exec");
                    log.info("Exit flag created");
                } catch (IOException e) {
                    try {
                        DataFiles.writeDataObject(e, "_update_exception");
                    } catch (Exception ex) {
                    }
                    log.error("An error occurred while updating", e);
                }
            }
            // Checked whether or not the update folder existed; a failed delete is only logged.
            File flag = new File(PathUtils.getAppHome() + File.separator + "updated.ready");
            if (flag.exists()) {
                log.info("Flag        : " + flag.getAbsolutePath());
                if (flag.delete()) {
                    log.info("Flag successfully removed");
                } else {
                    log.info("An error occurred while removing the flag");
                }
            }
            log.info("=== Maintenance software ==================================");
            boolean success = maintenance.applyRules(new File(PathUtils.getAppHome()), new File(PathUtils.getAppHome(), "/update/"));
            if (!success) {
                log.info("Some files could not be removed");
            }
            log.info("=== Update finished =======================================");
            // Exit status 1 means applyRules reported files it could not remove.
            System.exit(success ? 0 : 1);
        }catch (Throwable tw) {
            log.error(tw, tw);
            try {
                DataFiles.writeDataObject(new Exception(tw), "_update_exception");
            } catch (Exception ex) {
            }
        }
        // Reached only after a Throwable was caught, and the process still exits with status 0.
        System.exit(0);
    }

}
