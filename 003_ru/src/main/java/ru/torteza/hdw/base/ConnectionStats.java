/*
 * Counts successes and errors over one time window so BaseDevice can judge whether a connection is
 * unstable. BaseDevice records each result, asks isExpired, and after expiry reads isUnstable and
 * starts a new instance.
 */
package ru.torteza.hdw.base;

/**
 * Вспомогательный класс для сбора статистики успешной работы коннектора устройства
 * Позволяет определить, является ли соединение стабильным или есть частые ошибки коннекта
 */
final class ConnectionStats {
    private final long startTime = System.currentTimeMillis();
    private int errorCount;
    private int successCount;

    private int getErrorCount() {
        return errorCount;
    }

    private int getSuccessCount() {
        return successCount;
    }

    public final void record(boolean error){
        if (error) {
            ++ errorCount;
        } else {
            ++ successCount;
        }
    }
    
    public final boolean isUnstable(int expectedRate) {
        // With fewer than 10 results the window gives no verdict and counts as stable.
        if(errorCount + successCount < 10) return false;
        if(successCount == 0) return false;

        // The double literal avoids integer division: 1 error out of 12 gives 8.33, so a rate of 5
        // marks the window unstable.
        final double rate = 100.0 * errorCount/(errorCount + successCount);
        if(rate < expectedRate) return false;

        return true;
    }

    public final boolean isExpired(int minutes) {
        final long curr = System.currentTimeMillis();
        // Counts whole minutes only, so 9 min 59 s is still inside a 10-minute window. A clock
        // that moved backwards counts as expired, which starts a fresh window.
        if(curr >= startTime && (curr - startTime) / 1000 / 60 < minutes) return false;
        return true;
    }


    @Override
    public final String toString() {
        return "ConnStat{" +
                "from=" + startTime +
                ", errorCount=" + errorCount +
                ", successCount=" + successCount +
                '}';
    }
}
