package ru.torteza.hardware.device.cdm.f56.response.commandspecified;

import java.util.Arrays;

import ru.torteza.hardware.device.cdm.f56.NumberUtil;
import ru.torteza.hardware.device.cdm.f56.response.data.CasseteStatistic;
import ru.torteza.hardware.device.cdm.f56.response.data.SensorLevelInfo;
import ru.torteza.io.util.ByteUtils;

/**
 * Ответ на команду счета
 */
public class CountResponse implements CommandResponse {
    private final int[] factCounts = new int[4];
    private final int[] factRejections = new int[4];
    private final CasseteStatistic[] statistic = new CasseteStatistic[4];
    private int paramOrder;
    private final int[] paramCounts = new int[4];
    private final int[] paramRejections = new int[4];
    private final int[] paramPickRetries = new int[4];
    private SensorLevelInfo sensorLevels;

    /**
     * Reads a fixed 117-byte layout starting at pos, so data must hold at least pos + 117 bytes or
     * an ArrayIndexOutOfBoundsException is thrown.
     */
    @Override
    public void init(byte[] data, int pos) {
        // Each box has two-byte fields at stride 2 and a 16-byte statistic block. For box 2: count
        // at pos+4..5, rejections at pos+12..13, statistic at pos+48, NUM at pos+85..86, NR at
        // pos+93..94 and PR at pos+99.
        for (int i = 0; i < 4; i++) {
            this.factCounts[i] = NumberUtil.toInt(data[pos + i * 2], data[pos + i * 2 + 1]);
            this.factRejections[i] = NumberUtil.toInt(data[pos + i * 2 + 8], data[pos + i * 2 + 9]);
            this.statistic[i] = new CasseteStatistic(data, pos + 16 + i * 16);
            this.paramCounts[i] = NumberUtil.toInt(data[pos + i * 2 + 81], data[pos + i * 2 + 82]);
            this.paramRejections[i] = NumberUtil.toInt(data[pos + i * 2 + 89], data[pos + i * 2 + 90]);
            this.paramPickRetries[i] = ByteUtils.toUnsigned(data[pos + i + 97]);
        }
        // ORDERCUT is a single byte that sits between the statistic blocks (pos+16..79) and the
        // NUM fields.
        this.paramOrder      = ByteUtils.toByte(data[pos + 80]);
        // The last 16 bytes, pos+101..116, hold the sensor levels.
        sensorLevels = new SensorLevelInfo(data, pos + 101);

    }

    /**
     * Возвращает фактическое количество на кассете.
     *
     * @param boxNumber номер касеты 0..3 (слева направо)
     * @return количество неправленных купюр на кассете
     */
    public int getFactCounts(int boxNumber) {
        // A boxNumber outside 0..3 throws ArrayIndexOutOfBoundsException, and the same holds for
        // every per-box getter here.
        return factCounts[boxNumber];
    }

    /**
     * Возвращает фактическое количество отбракованных купюр на кассете.
     *
     * @param boxNumber номер кассеты 0..3 (слева направо)
     * @return количество отбракованных купюр на кассете
     */
    public int getFactRejections(int boxNumber) {
        return factRejections[boxNumber];
    }

    /**
     * Возвращает статистику на кассете
     *
     * @param boxNumber номер кассеты 0..3 (слева направо)
     * @return статистика по кассете
     */
    public CasseteStatistic getStatistic(int boxNumber) {
        // Null until init has run.
        return statistic[boxNumber];
    }

    /**
     * Возвращает значение параметра ORDERCUT
     *
     * @return ORDERCUT
     */
    public int getParamOrder() {
        return paramOrder;
    }

    /**
     * Возвращает значение параметра NUM(неразобранное количество)
     *
     * @param boxNumber номер кассеты 0..3 (слева направо)
     * @return NUM
     */
    public int getParamCounts(int boxNumber) {
        return paramCounts[boxNumber];
    }

    /**
     * Возвращает значение параметра NR(неразобранное количество отброшенных банкнот)
     *
     * @param boxNumber номер кассеты 0..3 (слева направо)
     * @return NR
     */
    public int getParamRejections(int boxNumber) {
        return paramRejections[boxNumber];
    }

    /**
     * PR (число попыток захвата банкнот в сеансе счета)
     *
     * @param boxNumber номер кассеты 0..3 (слева направо)
     * @return PR
     */
    public int getParamPickRetries(int boxNumber) {
        return paramPickRetries[boxNumber];
    }

    /**
     * caотовые значения из регистра датчиков
     *
     * @return данные
     */
    public SensorLevelInfo getSensorRegValue() {
        return sensorLevels;
    }

    @Override
    public String toString() {
        return "CountResponse{" +
                "factCounts=" + Arrays.toString(factCounts) +
                ", factRejections=" + Arrays.toString(factRejections) +
                ", statistic=" + Arrays.toString(statistic) +
                ", paramOrder=" + paramOrder +
                ", paramCounts=" + Arrays.toString(paramCounts) +
                ", paramRejections=" + Arrays.toString(paramRejections) +
                ", paramPickRetries=" + Arrays.toString(paramPickRetries) +
                ", sensorRegValue=" + sensorLevels +
                '}';
    }
}
