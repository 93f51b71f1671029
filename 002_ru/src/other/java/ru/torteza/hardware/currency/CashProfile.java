package ru.torteza.hardware.currency;

import java.util.Locale;

/**
 * Describes one currency: its bill and coin denominations, the number of decimal places and the
 * locale and template kept for it. The arrays are stored as given, not copied.
 */
public class CashProfile {

    private final String code;
    private final Denomination[] bills;
    private final Denomination maxBill;
    private final Denomination minBill;
    private final Denomination[] coins;
    private final Denomination maxCoin;
    private final Denomination minCoin;
    private final int decimals;
    private final int scale;
    private final int coinScale;
    private final Locale locale;
    private final String template;

    public CashProfile(String code, Denomination[] bills, Denomination minBill, Denomination[] coins, Denomination minCoin, int decimals, int coinScale, Locale locale) {
        // Leaves the template null.
        this(code, bills, minBill, coins, minCoin, decimals, coinScale, locale, null);
    }

    public CashProfile(String code, Denomination[] bills, Denomination minBill, Denomination[] coins, Denomination minCoin, int decimals, int coinScale, Locale locale, String template) {
        this.code = code;
        this.bills = bills;
        this.coins = coins;
        this.minBill = minBill;
        this.minCoin = minCoin;
        this.decimals = decimals;
        // Equals 10 to the power of decimals. For example, decimals 2 gives 100 and decimals 0
        // gives 1.
        this.scale = ((int) Math.pow(10, decimals));
        this.coinScale = coinScale;
        this.locale = locale;
        this.template = template;

        // maxBill and maxCoin are derived from the arrays. minBill and minCoin are taken as passed
        // and are not checked against them.
        this.maxBill = getMax(bills);
        this.maxCoin = getMax(coins);
    }

    /**
     * @return список номиналов для банкнот
     */
    public Denomination[] getBills() {
        return bills;
    }

    /**
     * @return минимальный номинал для банкнот
     */
    public Denomination getMinBill() {
        return minBill;
    }

    public Denomination getMinCoin() {
        return minCoin;
    }

    /**
     * Возвращает деноминацию с заданным номиналом и типом
     *
     * @param nominal Номинал
     * @param type    Тип
     * @return Деноминация
     * @throws WrongNominalException Если деноминация с заданными параметрами
     *                               отсутствует в валютном профиле
     */
    public Denomination getDenomination(int nominal, int type) throws WrongNominalException {
        // A type other than TYPE_NOTE or TYPE_COIN throws an unchecked IllegalArgumentException,
        // not WrongNominalException.
        if (type == Denomination.TYPE_NOTE) {
            return getBill(nominal);
        } else if (type == Denomination.TYPE_COIN) {
            return getCoin(nominal);
        } else {
            throw new IllegalArgumentException("Unknown denomination type: " + type);
        }
    }

    /**
     * Возвращает номинал банкноты
     *
     * @param nominal номинал банкноты
     * @return Купюра
     * @throws WrongNominalException означает неправильно заданный или не найденный номинал банкноты
     */
    public Denomination getBill(int nominal) throws WrongNominalException {
        // A null bills array behaves like an empty one, so every lookup throws. The first match in
        // array order is returned.
        if (bills != null) {
            for (Denomination d : bills) {
                if (d.getNominal() == nominal) {
                    return d;
                }
            }
        }
        throw new WrongNominalException("Wrong bill nominal " + nominal + " for currency " + code);
    }

    /**
     * @return список номиналов для монет
     */
    public Denomination[] getCoins() {
        return coins;
    }

    public Denomination getMaxCoin() {
        return maxCoin;
    }

    public Denomination getMaxBill() {
        return maxBill;
    }

    /**
     * Возвращает монету по номиналу, умноженному на коэфициент пересчета номинала монет
     *
     * @param nominal номинал монеты
     * @return Монета
     * @throws WrongNominalException означает неправильно заданный или не найденный номинал монеты
     */
    public Denomination getCoin(int nominal) throws WrongNominalException {
        // The argument is multiplied by the coin scale factor before matching, so stored coin
        // nominals are in the scaled unit. For example, factor 10 and argument 5 looks for nominal
        // 50.
        int n = nominal * getCoinScaleFactor();
        if (coins != null) {
            for (Denomination d : coins) {
                if (d.getNominal() == n) {
                    return d;
                }
            }
        }
        throw new WrongNominalException("Wrong bill nominal " + nominal + " for currency " + code);
    }

    /**
     * @return количество знаков после запятой
     */
    public int getDecimals() {
        return decimals;
    }

    /**
     * @return коэфициент пересчета в целые
     */
    public int getScale() {
        return scale;
    }

    /**
     * @return коэфициент пересчета номинала монет в целые
     */
    public int getCoinScaleFactor() {
        return coinScale;
    }

    /**
     * @return код валюты по ISO 4217
     */
    public String getCode() {
        return code;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getTemplate() {
        return template;
    }

    /**
     * Returns the largest nominal, and on a tie the earlier element stays. A null or empty array
     * gives null.
     */
    private Denomination getMax(Denomination[] denominations) {
        Denomination res = null;
        if (denominations != null) {
            for (Denomination d : denominations) {
                if (res == null || res.getNominal() < d.getNominal()) {
                    res = d;
                }
            }
        }
        return res;
    }

    @Override
    public String toString() {
        return "CashProfile{" + "code='" + code + '\'' + ", scale=" + scale + '}';
    }
}
