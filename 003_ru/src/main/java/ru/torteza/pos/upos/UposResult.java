/*
 * Immutable outcome of one script run: the exit code, the terminal's own error code when the exit
 * was 1, the terminal id and the receipt document.
 */
package ru.torteza.pos.upos;

final class UposResult {

    private static int EXIT_SUCCESS = 0;
    private static int EXIT_UPOS_ERROR = EXIT_SUCCESS + 1;
    private static int EXIT_CODE_2 = EXIT_UPOS_ERROR + 1;
    private static int EXIT_CODE_3 = EXIT_CODE_2 + 1;
    private static int EXIT_CODE_4 = EXIT_CODE_3 + 1;
    private static int EXIT_CODE_5 = EXIT_CODE_4 + 1;
    private static int EXIT_FAILED = EXIT_CODE_5 + 1;

    private final int exitCode;
    /**
     * Null for any exit other than 1 in the results UposDevice builds.
     */
    private final Integer uposCode;
    private final String terminalId;
    private final String doc;

    public UposResult(int exitCode) {
        this(exitCode, null, null, null);
    }

    /**
     * Exit code 1 requires a non-null uposCode: new UposResult(1) throws, while failureResult
     * always supplies at least -1.
     */
    public UposResult(int exitCode, Integer uposCode, String terminalId, String doc) {
        if (exitCode == EXIT_UPOS_ERROR && uposCode == null) {
            throw new IllegalArgumentException("");
        }

        this.exitCode = exitCode;
        this.uposCode = uposCode;
        this.terminalId = terminalId;
        this.doc = doc;
    }

    public final boolean isSuccess() {
        return exitCode == EXIT_SUCCESS;
    }

    /**
     * Only exit 1 counts as a terminal error; EXIT_FAILED and other codes are neither success nor
     * this.
     */
    public final boolean isUposError() {
        return exitCode == EXIT_UPOS_ERROR;
    }

    private boolean isRecoverable() {
        return exitCode > EXIT_UPOS_ERROR && exitCode < 10;
    }

    private int getExitCode() {
        return exitCode;
    }

    public final String getDoc() {
        return doc;
    }

    public final Integer getUposCode() {
        return uposCode;
    }

    public final String getTerminalId() {
        return terminalId;
    }

    @Override
    public final String toString() {
        return "UposResult{" +
                "exitCode=" + exitCode +
                ", uposCode=" + uposCode +
                ", terminalId='" + terminalId + '\'' +
                ", doc='" + doc + '\'' +
                '}';
    }
}
