package ru.torteza.hdw.proto.cctalk.acceptor;

/**
 * Ответ ccTalk на заголовок 249: два байта без знака (единица измерения и значение)
 */
public final class ProductInfo {

    private final int units;
    private final int value;

    public ProductInfo(int units, int value) {
        this.units = units;
        this.value = value;
    }
}
