package ru.torteza.gui.screen.content.ukgioc;

import java.text.NumberFormat;

/**
 * Mutable holder of one counter's readings and amounts. The Double fields stay null until set, and
 * formatValue prints null as "-".
 */
public class CounterValue {

    private String name;
    private boolean xfc;
    private Double previous;
    private Double current;
    private Double used;
    private Double tarrif;
    private Double sum;
    private Double dop;
    /**
     * Two fraction digits apply until setDp is called.
     */
    private int dp = 2;
    private String info;
    private String code;

    /**
     * Возвращает текущие показания,
     *
     * @return текущие показания.
     */
    public Double getCurrent() {
        return current;
    }

    /**
     * Возвращает количество знаков в дробной части.
     *
     * @return количество знаков в дробной части.
     */
    public int getDp() {
        return dp;
    }

    /**
     * Возвращает произвольную информацию об услуге.
     *
     * @return произвольную информацию об услуге.
     */
    public String getInfo() {
        return info;
    }

    /**
     * Возвращает имя поля.
     *
     * @return имя поля.
     */
    public String getName() {
        return name;
    }

    /**
     * Возвращает предыдущие показания,
     *
     * @return предыдущие показания.
     */
    public Double getPrevious() {
        return previous;
    }

    /**
     * Возвращает тариф услуги.
     *
     * @return тариф услуги.
     */
    public Double getTarrif() {
        return tarrif;
    }

    /**
     * Возвращает использовано,
     *
     * @return использовано.
     */
    public Double getUsed() {
        return used;
    }

    /**
     * Возвращает true если счетчик является трансформаторным,
     *
     * @return true если счетчик является трансформаторным
     */
    public boolean isXfc() {
        return xfc;
    }

    /**
     * Устанавливает текущие показания.
     *
     * @param current текущие показания.
     */
    public void setCurrent(Double current) {
        this.current = current;
    }

    /**
     * Устанавливает количество знаков дробной части.
     *
     * @param dp количество знаков дробной части.
     */
    public void setDp(int dp) {
        // The value is not checked here. In formatValue NumberFormat treats a negative count as 0.
        this.dp = dp;
    }

    /**
     * Устанавливает дополнительную информацию об услуге.
     *
     * @param info дополнительной информации об услуге.
     */
    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Устанавливает наименование услуги.
     *
     * @param name наименование услуги.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Устанавливает предыдущие показания счетчика.
     *
     * @param previous предыдущие показания счетчика.
     */
    public void setPrevious(Double previous) {
        this.previous = previous;
    }

    /**
     * Устанавливает тариф на услугу.
     *
     * @param tarrif тариф на услугу.
     */
    public void setTarrif(Double tarrif) {
        this.tarrif = tarrif;
    }

    /**
     * Устанавливаем объе использованных услуг.
     *
     * @param used объе использованных услуг.
     */
    public void setUsed(Double used) {
        this.used = used;
    }

    /**
     * Признак использовнаия трансформаторного счетчика.
     *
     * @param xfc признак использовнаия трансформаторного счетчика.
     */
    public void setXfc(boolean xfc) {
        this.xfc = xfc;
    }

    /**
     * Возвращает сумму на которую выполнено услуга
     *
     * @return сумма на котрую выполнена услуга.
     */
    public Double getSum() {
        return sum;
    }

    /**
     * Возвращает сумму дополнительных услуг
     *
     * @return сумма дополнительных услуг.
     */
    public Double getDop() {
        return dop;
    }

    /**
     * Устанавливает сумму дополнительных услуг
     *
     * @param dop сумма дополнительных услуг.
     */
    public void setDop(Double dop) {
        this.dop = dop;
    }

    /**
     * Устанавливает сумму на которую была выполнена услуга по счетчику
     *
     * @param sum сумма.
     */
    public void setSum(Double sum) {
        this.sum = sum;
    }

    /**
     * Возвращает код типа услуги
     *
     * @return код типа услуги
     */
    public String getCode() {
        return code;
    }

    /**
     * Устанавливает код типа услуги
     *
     * @param code - код типа услуги
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Формтирует значении счетчика по знакоместу в дробной части
     * @param dp количество знаков в дробной части
     * @param value значение для форматирования
     * @return отформатированное знчение
     */
    public static String formatValue(int dp, Double value) {
        // A missing reading prints as "-" and never reaches NumberFormat.
        if (value == null) {
            return  "-";
        }

        // Uses the default locale, whose decimal separator may be a comma. The replace below turns
        // a comma into a dot.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(dp);
        // Min and max are equal, so the output always has exactly dp fraction digits. Example:
        // dp=2 and 1234.5 gives "1234.50". dp=0 and 12.6 gives "13".
        nf.setMinimumFractionDigits(dp);
        // Without grouping, 1234567.0 with dp=2 gives "1234567.00", with no thousands separators.
        nf.setGroupingUsed(false);
        // Rounding is NumberFormat's default half-even. Example: 0.125 with dp=2 gives "0.12", not
        // "0.13".
        return nf.format(value).replace(',', '.');
    }

    @Override
    public String toString() {
        return "CounterValue{"
                + "name=" + name
                + ", xfc=" + xfc
                + ", previous=" + previous
                + ", current=" + current
                + ", used=" + used
                + ", tarrif=" + tarrif
                + ", sum=" + sum
                + ", dop=" + dop
                + ", dp=" + dp
                + ", info=" + info
                + ", code=" + code
                + '}';
    }

}
