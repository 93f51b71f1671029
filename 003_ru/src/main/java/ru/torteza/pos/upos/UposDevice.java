/*
 * Drives a card terminal by running an external script: a .js file under wscript.exe on Windows
 * and a bash script elsewhere, copied from the class resources into the storage directory when the
 * device is built. Each command starts the script with the command name, an optional parameter,
 * the storage directory and a result name, then waits with a timeout. The exit code, plus the
 * files the script leaves behind (suffixes _p, _e and _c), become a UposResult. sendOperation pays
 * the sum, parses the payment file and reports to the operation's listener; getState pings and
 * getResult runs the close-day command. The only mutable field is lastCleanupTime, which throttles
 * the hourly check of old files.
 */
package ru.torteza.pos.upos;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.timer.HdwTimer;
import ru.torteza.hdw.timer.TimerMark;
import ru.torteza.pos.CardPaymentResult;
import ru.torteza.pos.CashlessOperation;
import ru.torteza.pos.PosDeviceState;
import ru.torteza.pos.PosOperation;
import ru.torteza.pos.PosResultListener;
import ru.torteza.pos.ProcessWaiter;
import ru.torteza.pos.TimeoutException;
import ru.torteza.pos.terminal.TerminalApi;
import ru.torteza.pos.terminal.TerminalApiException;

class UposDevice implements TerminalApi, TerminalApi.ResultProvider {

    private final Logger logger = LoggerFactory.getLogger(UposDevice.class);

    /**
     * Chosen once at class load from os.name; the script name and the document charset follow the
     * same test.
     */
    private static final String scriptInterpreter = getInterpreter();
    private static final String scriptName = getScriptName();

    /**
     * Directory that holds the unpacked script and the files read back after each command.
     */
    private final File storageDir;
    private final File scriptFile;

    /**
     * Time in milliseconds of the last old-file check; it starts at 0, so the first getState call
     * always runs the check.
     */
    private long lastCleanupTime;

    /**
     * Lookup used by sendOperation; a code missing from this table becomes COMMON_ERROR.
     */
    private static final Map<Integer, PosResultListener.ErrorCause> errorCauses;

    // Maps UPOS error codes to error causes
    static {
        errorCauses = new HashMap<>();
        errorCauses.put(5109, PosResultListener.ErrorCause.WRONG_CARD_EXPIRY_DATE);
        errorCauses.put(5110, PosResultListener.ErrorCause.WRONG_CARD_EXPIRY_DATE);
        errorCauses.put(572,  PosResultListener.ErrorCause.WRONG_CARD_EXPIRY_DATE);
        errorCauses.put(507,  PosResultListener.ErrorCause.WRONG_CARD_EXPIRY_DATE);
        errorCauses.put(4148, PosResultListener.ErrorCause.CARD_BLOCKED);
        errorCauses.put(2004, PosResultListener.ErrorCause.CARD_BLOCKED);
        errorCauses.put(579,  PosResultListener.ErrorCause.CARD_BLOCKED);
        errorCauses.put(4137, PosResultListener.ErrorCause.WRONG_PIN);
        errorCauses.put(4455, PosResultListener.ErrorCause.WRONG_PIN);
        errorCauses.put(403,  PosResultListener.ErrorCause.WRONG_PIN);
        errorCauses.put(521,  PosResultListener.ErrorCause.INSUFFICIENT_FUNDS);
        errorCauses.put(2000, PosResultListener.ErrorCause.CANCELED_BY_USER);
        errorCauses.put(4117, PosResultListener.ErrorCause.CANCELED_BY_USER);

        errorCauses.put(2002, PosResultListener.ErrorCause.TIMEOUT);

        errorCauses.put(4132, PosResultListener.ErrorCause.REJECT_BY_CARD);

        // -1 is the code failureResult falls back to when the _e file cannot be parsed.
        errorCauses.put(-1, PosResultListener.ErrorCause.COMMON_ERROR);
    }

    /**
     * Fails fast on a null directory. The script is copied in right away; a failed copy is only
     * logged, and if no script file is then present, later commands return EXIT_FAILED without
     * starting a process.
     */
    public UposDevice(File fileDir) {
        if (fileDir == null) {
            throw new IllegalArgumentException("File dir is null");
        }
        storageDir = fileDir;
        scriptFile = new File(fileDir, scriptName);
        unpackScript();
    }

    @Override
    public final void initializeTerminal() throws TerminalApiException {
        try {
            // Runs the init command with a 5 second timeout; only a thrown error is reported, and
            // the result of a completed run is not checked.
            runCommand(initCommand, 5);
        } catch (ExecException | TimeoutException e) {
            throw new TerminalApiException(e);
        }
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        // Fixed values; nothing is queried from the terminal.
        DeviceInfo di = new DeviceInfo((short) 50, "upos");
        di.setPort("n/a");
        di.setDriver("1.0");
        return di;
    }

    @Override
    public final PosOperation.OperationResult getResult() {
        try {
            // Close-day run with a 45 second timeout. Its success maps to code 0 and any other
            // exit to 1, with the terminal id and document read from the closeday_default files.
            UposResult result = runCommand(closeDayCommand, 45);
            int resultCode = result.isSuccess() ? 0 : 1;
            String terminalId = result.getTerminalId();
            String doc = result.getDoc();
            HashMap<String, String> fields = new HashMap<>();
            doc = result.getDoc();
            return new PosOperation.OperationResult(resultCode, "", terminalId, doc, fields);
        } catch (ExecException | TimeoutException e) {
            // A timeout or a failure to start the script also yields code 1, here with empty
            // strings and no field map.
            return new PosOperation.OperationResult(1, "", "", "", null);
        }
    }

    @Override
    public final DeviceState getState() {
        if (scriptFile.canRead()) {
            // Needs a directory with at least 1 MiB (1048576 bytes) free. Otherwise, or without a
            // readable script, the state is -4 and no ping is sent.
            if (storageDir.isDirectory() && storageDir.getFreeSpace() >= 1024 * 1024) {
                // At most once an hour, log files older than 60 days
                long curr = System.currentTimeMillis();
                final long hour = 60 * 60;
                final long milliSecond = 1000;
                final long milliSecondPerHour = hour * milliSecond;

                if (curr - lastCleanupTime > milliSecondPerHour) {
                    lastCleanupTime = curr;
                    File[] fs = storageDir.listFiles();
                    if (fs != null && fs.length > 0) {
                        for (File f : fs) {
                            if (f.lastModified() + hour * milliSecond * 24 * 60 < curr) {
                                logger.info("Remove {}", f.getAbsolutePath());
                            }
                        }
                    }
                }
                try {
                    // Ping with a 30 second timeout: a success exit gives state 0, while a failed
                    // exit, a timeout or a launch error each give -7.
                    UposResult result = runCommand(pingCommand, 30);
                    if (result.isSuccess()) {
                        return new PosDeviceState(0);
                    } else {
                        return new PosDeviceState(-7);
                    }
                } catch (ExecException | TimeoutException e) {
                    return new PosDeviceState(-7);
                }
            } else {
                return new PosDeviceState(-4);
            }
        } else {
            return new PosDeviceState(-4);
        }
    }

    @Override
    public final void sendOperation(CashlessOperation operation) {
        logger.info("--------------------------------------");
        String ts = currentTimestamp();
        try {
            TimerMark ts0 = HdwTimer.snapshot();
            // The sum goes as the single parameter and the timestamp as the result name, so the
            // script's files for this payment are named pay_<timestamp>_p, _e and _c; the run is
            // allowed 300 seconds.
            UposResult result = runScript(payCommand, Long.toString(operation.getSum()), ts, 300);
            if (result.isSuccess()) {
                // The payment file is parsed together with the receipt text, which supplies the
                // operation number, and with the milliseconds elapsed since the snapshot taken
                // before the script started.
                CardPaymentResult paymentResult = UposParser.parseResult(
                        new File(storageDir, payCommand + "_" + ts + "_p"),
                        result.getDoc(),
                        HdwTimer.getElapsedMillis() - ts0.getStartMillis()
                );
                logger.info("Result: {}", paymentResult);
                operation.getResultListener().onResult(paymentResult);
                logger.info("---");
            } else {
                if (result.isUposError()) {
                    // Code 4134 makes the device run the close-day command first. If that
                    // succeeds, the whole operation is sent again with the same listener, and this
                    // call returns without reporting.
                    if (result.getUposCode() == 4134) {
                        logger.error("First close business day");
                        PosOperation.OperationResult closeDayResult = getResult();
                        if (closeDayResult.isSuccess()) {
                            sendOperation(operation);
                            return;
                        }
                    }
                    // If close day fails, and for any other code, the code is looked up in
                    // errorCauses.
                    PosResultListener.ErrorCause cause = errorCauses.get(result.getUposCode());
                    operation.getResultListener().onError(cause != null ? cause : PosResultListener.ErrorCause.COMMON_ERROR);
                } else {
                    // Exit codes other than 0 and 1, including the missing-script case, give
                    // COMMON_ERROR.
                    operation.getResultListener().onError(PosResultListener.ErrorCause.COMMON_ERROR);
                }
            }
        } catch (TimeoutException e) {
            // A script that does not finish within 300 seconds is reported as TIMEOUT.
            operation.getResultListener().onError(PosResultListener.ErrorCause.TIMEOUT);
        } catch (ExecException | UposParserException e) {
            // On this path the listener gets a common error.
            logger.info("Error on process request", e);
            operation.getResultListener().onError(PosResultListener.ErrorCause.COMMON_ERROR);
        }
    }

    @Override
    public final TerminalApi.Executable getExecutable() {
        // No executable is exposed; the device serves callers through its result provider, which
        // is itself.
        return null;
    }

    @Override
    public final TerminalApi.ResultProvider getResultProvider() {
        return this;
    }

    /**
     * Commands without a parameter read their output from files named after the command and
     * "default", for example ping_default_p.
     */
    private UposResult runCommand(String cmd, int timeout) throws ExecException, TimeoutException {
        return runCommandWithResult(cmd, defaultResultName, timeout);
    }

    private UposResult runCommandWithResult(String cmd, String resultName, int timeout) throws ExecException, TimeoutException {
        return runScript(cmd, "", resultName, timeout);
    }

    /**
     * Returns EXIT_FAILED without starting a process when the script is missing, unreadable or
     * empty.
     */
    private UposResult runScript(String cmd, String param, String resultName, int timeout) throws ExecException, TimeoutException {
        if (scriptFile.isFile() && scriptFile.canRead() && scriptFile.length() > 0) {
            // Arguments are cmd, param, directory and result name. An empty param is left out, so
            // the script then gets three arguments.
            String req = scriptInterpreter + " " + scriptFile.getAbsolutePath() + " " + cmd + " " + param + " " + storageDir.getAbsolutePath() + " " + resultName;
            // Passing an array keeps each value as one argument, so a path containing spaces is
            // not split.
            String[] args = param.isEmpty()
                    ? new String[]{scriptInterpreter, scriptFile.getAbsolutePath(), cmd, storageDir.getAbsolutePath(), resultName}
                    : new String[]{scriptInterpreter, scriptFile.getAbsolutePath(), cmd, param, storageDir.getAbsolutePath(), resultName};
            logger.info("Exec cmd: {} | timeout={}s", req, timeout);
            try {
                Process p = Runtime.getRuntime().exec(args);
                logger.info("Wait for");
                // On timeout the process is destroyed and TimeoutException is thrown; output files
                // from that run are not read.
                boolean done = ProcessWaiter.waitFor(p, timeout, TimeUnit.SECONDS);
                if (!done) {
                    logger.error("Too long no answer, kill process");

                    p.destroy();
                    throw new TimeoutException("Response timeout exceeded");
                }
                int exitValue = p.exitValue();
                return handleExitCode(exitValue, cmd, resultName);
            } catch (IOException e) {
                logger.error("Error on process script", e);
                throw new ExecException(e);
            } catch (InterruptedException e) {
                logger.error("Interrupted", e);
                // The interrupt flag is restored before wrapping, so callers further up still see
                // the interruption.
                Thread.currentThread().interrupt();
                throw new ExecException(e);
            }
        } else {
            logger.error("Script: {} is not found", scriptFile.getAbsolutePath());
            return new UposResult(EXIT_FAILED);
        }
    }

    /**
     * Exit 0 reads the result files. Exit 1 also reads the terminal code from the _e file. Values
     * 2 to 6 give EXIT_FAILED without an error log, and any other value is logged as wrong and
     * also gives EXIT_FAILED.
     */
    private UposResult handleExitCode(int res, String cmd, String resultName) {
        logger.info("Result: {}", res);
        if (res == EXIT_SUCCESS) {
            return successResult(cmd, resultName);
        } else if (res == EXIT_UPOS_ERROR) {
            return failureResult(cmd, resultName);
        } else if (res >= EXIT_CODE_2 && res < EXIT_CODE_2 + 5) {
            return new UposResult(EXIT_FAILED);
        } else {
            logger.error("Wrong result code: {}", res);
            return new UposResult(EXIT_FAILED);
        }
    }

    private UposResult successResult(String cmd, String resultName) {
        return new UposResult(
                EXIT_SUCCESS,
                null,
                readTerminalId(cmd, resultName),
                readDocument(cmd, resultName)
        );
    }

    /**
     * The code starts at -1, so a missing or unreadable _e file still yields a valid result, since
     * UposResult rejects exit 1 without a code; -1 maps to COMMON_ERROR.
     */
    private UposResult failureResult(String cmd, String resultName) {
        int code = -1;
        try {
            code = UposParser.readResultCode(new File(storageDir, cmd + "_" + resultName + "_e"));
            logger.info("Real code: {}", code);
        } catch (UposParserException err) {
            logger.error("Error on parse code, use common error code", err);
        }
        return new UposResult(
                EXIT_UPOS_ERROR,
                code,
                readTerminalId(cmd, resultName),
                readDocument(cmd, resultName)
        );
    }

    /**
     * Returns null when the script wrote no _c file; an unreadable file gives an empty string, and
     * each line comes back trimmed.
     */
    private String readDocument(String cmd, String resultName) {
        String doc = null;
        File imf = new File(storageDir, cmd + "_" + resultName + "_c");
        if (imf.exists()) {
            doc = UposParser.readFileOrEmpty(imf, getDocumentCharset());
            logger.info("doc\n{}", doc);
        }
        return doc;
    }

    /**
     * Takes TermNum from the _p file through the full payment parser, so any missing required key
     * leaves the default "-1".
     */
    private String readTerminalId(String cmd, String resultName) {
        File imf = new File(storageDir, cmd + "_" + resultName + "_p");
        String tid = "-1";
        if (imf.exists()) {
            try {
                CardPaymentResult result = UposParser.parseResult(imf, null, 0);
                tid = result.getTerminalId();
            } catch (UposParserException e) {
                // Nothing to do
            }
        }
        return tid;
    }

    /**
     * Local time with one-second resolution; this string becomes the result name of a payment.
     */
    private static String currentTimestamp() {
        return new SimpleDateFormat("yyMMdd'T'HHmmss").format(new Date());
    }

    private static String getInterpreter() {
        if (isWindows()) {
            return "wscript.exe";
        } else {
            return "/bin/bash";
        }
    }

    private static String getScriptName() {
        if (isWindows()) {
            return "upos.js";
        } else {
            return "upos.sh";
        }
    }

    private static boolean isWindows() {
        String value = System.getProperty("os.name");
        // os.name is read on each call; lower-casing with Locale.US keeps the match independent of
        // the default locale.
        return value.toLowerCase(Locale.US).contains("windows");
    }

    private static Charset getDocumentCharset() {
        if (isWindows()) {
            // Receipts are read in cp1251 on Windows and UTF-8 elsewhere, while the _e code file
            // uses the JVM default charset.
            return Charset.forName("cp1251");
        } else {
            return StandardCharsets.UTF_8;
        }
    }

    private void unpackScript() {
        // The resource is looked up relative to this class's package under the OS-specific name
        // and overwrites any earlier copy; an IOException is only logged.
        try(final InputStream is = UposDevice.class.getResourceAsStream(getScriptName())) {
            Files.copy(is, scriptFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.error("Can't unpack script", e);
        }
    }

    private void cleanOldFiles() {
        long curr = System.currentTimeMillis();
        final long hour = 60 * 60;
        final long milliSecond = 1000;
        final long milliSecondPerHour = hour * milliSecond;

        if (curr - lastCleanupTime > milliSecondPerHour) {
            lastCleanupTime = curr;
            File[] fs = storageDir.listFiles();
            if (fs != null && fs.length > 0) {
                for (File f : fs) {
                    if (f.lastModified() + hour * milliSecond * 24 * 60 < curr) {
                        logger.info("Remove {}", f.getAbsolutePath());
                    }
                }
            }
        }
    }

    private static final String initCommand = "init";
    private static final String pingCommand = "ping";
    private static final String payCommand = "pay";
    private static final String closeDayCommand = "closeday";

    /**
     * Exit codes of the script: 0 is success, 1 is a terminal error with a code in the _e file,
     * and 6 is the value used for every other failure.
     */
    private static final int EXIT_SUCCESS = 0;
    private static final int EXIT_UPOS_ERROR = EXIT_SUCCESS + 1;
    private static final int EXIT_CODE_2 = EXIT_UPOS_ERROR + 1;
    private static final int EXIT_CODE_3 = EXIT_CODE_2 + 1;
    private static final int EXIT_CODE_4 = EXIT_CODE_3 + 1;
    private static final int EXIT_CODE_5 = EXIT_CODE_4 + 1;
    private static final int EXIT_FAILED = EXIT_CODE_5 + 1;

    /**
     * Result name used by init, ping and closeday.
     */
    private static final String defaultResultName = "default";
}
