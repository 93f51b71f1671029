package ru.torteza.hardware.device.cdm.f56.response.commandspecified;

import ru.torteza.hardware.device.cdm.f56.response.data.SettingsInfo;
import ru.torteza.io.util.ByteUtils;

/**
 * Ответ команды запроса информации устройства
 *
 */
public class DeviceInfoResponse implements CommandResponse {
    private int operationType;
    private final byte[] userSettings = new byte[40];
    private String modelName;
    private String identificationCode;

    private int maxBillCount;
    private SettingsInfo.Option frontOption;
    private SettingsInfo.Option rearOption;
    private SettingsInfo.MachineSetting machineSetting;

    private boolean jamRetryControlAvailable;
    private boolean bcsSensorAvailable;
    private String thickAdjustment;
    private String romVersion;

    /**
     * Expects 66 bytes from pos: OPR at pos, settings at pos+1..40, model at pos+41..48, code at
     * pos+49..52, bill count at pos+53..55, setting and options at pos+56..58, flags at
     * pos+59..60, thickness at pos+61..62 and ROM at pos+63..65.
     */
    @Override
    public void init(byte[] data, int pos) {
        operationType = ByteUtils.toByte(data[pos]);
        System.arraycopy(data, pos + 1, userSettings, 0, userSettings.length);

        // Text fields are decoded with the platform default charset.
        modelName = new String(data, pos + 41, 8);
        identificationCode = new String(data, pos + 49, 4);

        // The three bytes must be decimal digits, so "100" gives 100; spaces or other characters
        // throw NumberFormatException.
        maxBillCount = Integer.parseInt(new String(data, pos + 53, 3));
        // An unknown code leaves machineSetting, frontOption or rearOption null instead of
        // throwing.
        machineSetting = SettingsInfo.MachineSetting.toMachineSetting(data[pos + 56]);
        frontOption = SettingsInfo.Option.toOption(data[pos + 57]);
        rearOption = SettingsInfo.Option.toOption(data[pos + 58]);

        // Flags are compared to the ASCII character '1', and any other byte means false.
        jamRetryControlAvailable = data[pos + 59] == '1';
        bcsSensorAvailable = data[pos + 60] == '1';

        thickAdjustment = new String(data, pos + 61,2);
        romVersion = new String(data,pos + 63,3);
    }

    /**
     * Возвращает тип оперции на которое равен ответ
     * @return
     */
    public int getOperationType() {
        return operationType;
    }

    /**
     * Пользовательские настройки G0...G39
     * @return настройки
     */
    public byte[] getUserSettings() {
        return userSettings;
    }

    /**
     * Модель устройства
     * @return
     */
    public String getModelName() {
        return modelName;
    }

    /**
     * Индеикационный код
     * @return
     */
    public String getIdentificationCode() {
        return identificationCode;
    }

    /**
     * Максимальное количество купюр на вывод
     * @return
     */
    public int getMaxBillCount() {
        return maxBillCount;
    }

    /**
     * Режими установки
     * @return
     */
    public SettingsInfo.MachineSetting getMachineSetting() {
        return machineSetting;
    }

    /**
     * Опция передней части
     * @return
     */
    public SettingsInfo.Option getFrontOption() {
        return frontOption;
    }

    /**
     * Опция задней части
     * @return
     */
    public SettingsInfo.Option getRearOption() {
        return rearOption;
    }

    /**
     * Флаг доступности блока управления повторными попытками захвата в случае замятия
     * @return
     */
    public boolean isJamRetryControlAvailable() {
        return jamRetryControlAvailable;
    }

    /**
     * Флаг доступности датчика BCS
     * @return
     */
    public boolean isBcsSensorAvailable() {
        return bcsSensorAvailable;
    }

    /**
     * Настройка толщины банкнот
     * @return
     */
    public String getThickAdjustment() {
        return thickAdjustment;
    }

    /**
     * Версия ROM
     * @return
     */
    public String getRomVersion() {
        return romVersion;
    }
}
