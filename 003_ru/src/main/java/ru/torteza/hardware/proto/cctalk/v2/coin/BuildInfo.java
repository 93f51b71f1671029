package ru.torteza.hardware.proto.cctalk.v2.coin;

/**
 * Ответ ccTalk на заголовок 249: два байта без знака (единица измерения и значение)
 */
public final class BuildInfo {

    private final int units;
    private final int value;

    public BuildInfo(int units, int value) {
        this.units = units;
        this.value = value;
    }
}
