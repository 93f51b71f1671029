package ru.torteza.gui.screen.content.ukgioc;

/**
 * One service line for the ukgioc screens: name, editable flag, amount and code.
 */
public class ServiceValue {

    private String name;
    private boolean manual;
    /**
     * A primitive double, so an unset amount reads as 0.0, unlike the nullable Doubles in
     * CounterValue.
     */
    private double summ;
    private String code;

    public ServiceValue() {
    }

    /**
     * This constructor leaves code null. Set it through setCode.
     */
    public ServiceValue(String name, boolean manual, double summ) {
        this.name = name;
        this.manual = manual;
        this.summ = summ;
    }

    /**
     * Возвращает наименование услуги.
     *
     * @return наименование услуги.
     */
    public String getName() {
        return name;
    }

    /**
     * Возвращает признак редактируемости суммы услуги.
     *
     * @return признак редактируемости суммы услуги.
     */
    public boolean isManual() {
        return manual;
    }

    /**
     * Возвращает сумму по услуге.
     *
     * @return сумма по услуге.
     */
    public double getSumm() {
        return summ;
    }

    /**
     * Устанавливает наименование услуги.
     */
    public void setName(String Name) {
        name = Name;
    }

    /**
     * Устанавливает признак редактируемости суммы услуги.
     *
     * @param manual признак редактируемости суммы услуги.
     */
    public void setManual(boolean manual) {
        this.manual = manual;
    }

    /**
     * Устанавливает сумму по услуге.
     *
     * @param summ сумма по услуге.
     */
    public void setSumm(double summ) {
        this.summ = summ;
    }

    /**
     * Возвращает код услуги.
     *
     * @return код услуги.
     */
    public String getCode() {
        return code;
    }

    /**
     * Устанавливает код услуги.
     *
     * @param code код услуги.
     */
    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // Lists name, manual and summ.
        return "ServiceValue{"
                + "name=" + name
                + ", manual=" + manual
                + ", summ=" + summ
                + '}';
    }

}
