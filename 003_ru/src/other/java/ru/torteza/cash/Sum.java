package ru.torteza.cash;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Сумма
 * Хранится целым числом в минимальных единицах валюты вместе с кодом валюты.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType(name="Sum", namespace="http://vendor.example")
public class Sum implements Serializable, Comparable<Sum> {
    static final long serialVersionUID = -8630614555296427348L;
    
    @XmlAttribute(name="c")
    private String currency;
    
    /**
     * Amount in minimal units, so 1.50 is stored as 150; the constructors shown never set
     * currency.
     */
    @XmlAttribute(name="s")
    private int sum;
    
    public Sum() {
    }
    
    /**
     * Создает сумму в минимальных единицах
     * 
     * @param sum сумма в минимальных денежных единицах
     */
    public Sum(int sum) {
        this.sum = sum;
    }
    
    /**
     * Создает сумму не в минимальных единицах
     * 
     * @param sum сумма не в минимальных единицах
     */
    public Sum(double sum) {
        // Rounds instead of truncating: 0.29 * 100 is 28.999999999999996 in double, which rounds
        // to 29 where a cast would give 28.
        this.sum = (int) Math.round(sum * 100);
    }
   
    public Sum(Sum sum) {
        this(sum.getBasicSum());
    }
    
    /**
     * Получает сумму в минимальных единицах
     * 
     * @return сумма
     */
    public final int getBasicSum () {
        return this.sum;
    }
    
    /**
     * Валюта суммы
     * 
     * @return валюта суммы
     */
    public final Currency getCurrency () {
        return Currency.getInstance(currency);
    }
    
    /**
     * Получает сумму в не минимальных единицах
     * 
     * @return сумма
     */
    public final double getSum () {
        // 150 basic units give 1.5.
        return this.sum * 0.01;
    }
    
    @Override
    public String toString () {
        // Ukrainian and Nepalese locales get a fixed currency suffix; others use the default
        // locale currency format.
        if ("uk".equals(Locale.getDefault().getLanguage())) {
            return NumberFormat.getNumberInstance().format(this.getSum()) + " грн.";
        }
        if ("NP".equals(Locale.getDefault().getCountry())) {
            return NumberFormat.getNumberInstance().format(this.getSum()) + " NRs";
        }

        return NumberFormat.getCurrencyInstance().format(this.getSum());
    }
    
    /**
     * Складывает две суммы
     * @param addSum сумма, на которую нужно увеличить иходную
     * @return результат сложения одной суммы с другой
     */
    public Sum add(Sum addSum) {
        if(addSum == null) {
            throw new IllegalArgumentException("Сумма не должна быть null");
        }
        return new Sum(this.sum + addSum.getBasicSum());
    }

    /**
     * Вычисляет разность двух сумм
     * @param subSum вычитаемая сумма
     * @return результат вычисления разности одной суммы и другой
     */
    public Sum sub(Sum subSum) {
        if(subSum == null) {
            throw new IllegalArgumentException("Сумма не должна быть null");
        }
        return new Sum(this.sum - subSum.getBasicSum());
    } 
    
    /**
     * Умножает сумму на сумму
     * @param mulSum множитель
     * @return произведение сумм
     */
    public Sum mul(Sum mulSum) {
        if(mulSum == null) {
            throw new IllegalArgumentException("Сумма не должна быть null");
        }
        // Works through doubles: 2.50 * 3.00 = 7.5, stored as 750.
        return new Sum(getSum() * mulSum.getSum());
    }
    
    /**
     * Умножает сумму на множитель
     * @param multiplier множитель
     * @return сумма-произведение
     */
    public Sum mul(int multiplier) {
        // 0.01 * 234 = 2.34, stored as 234.
        return new Sum(getSum() * multiplier);
    }
    
    /**
     * Умножает сумму на множитель
     * @param multiplier множитель
     * @return сумма-произведение
     */
    public Sum mul(double multiplier) {
        // Scales minimal units directly: 150 * 1.5 = 225.
        return new Sum((int) Math.round(this.getBasicSum() * multiplier));
    }
    
    
    /**
     * Делит сумму на делитель
     * @param divider делитель
     * @return частное от деления
     */
    public Sum div(double divider) {
        // 1000 / 3 = 333.33, rounded to 333; a zero divider makes the double infinite before the
        // cast.
        return new Sum((int) Math.round(this.getBasicSum() / divider));
    }
    
    
    /**
     * Получает остаток от деления на сумму
     * @param divSum сумма, на которую нужно делить исходную
     * @return остаток от деления на сумму
     */
    public Sum divRest(Sum divSum) {
        if(divSum == null) {
            throw new IllegalArgumentException("Сумма не должна быть null");
        }
        // Remainder in major units: 7.50 % 2.00 = 1.50, stored as 150.
        return new Sum(this.sum % divSum.getBasicSum());
    }
    
    /**
     * Возвращает целую сумму, отбрасывает дробную часть
     * @return целая сумма исходной суммы
     */
    public Sum intSum() {
        // The cast drops the fraction toward zero: 12.99 gives 12.00, -12.99 gives -12.00.
        int intSum = (int) this.getSum();
        return new Sum((double) intSum);
    }
    
    /**
     * Проверяет, пустая ли сумма
     * @return пустая ли сумма
     */
    public boolean isEmpty() {
        if(this.sum == 0) {
            return true;
        }
        return false;
    }

    /**
     * Сравнение сумм
     */
    @Override
    public int compareTo (final Sum other) {
        // Compares the amount only, so it can return 0 for sums that equals treats as different
        // currencies.
        return (int) Math.signum(this.sum - other.sum);
    }

    @Override
    public boolean equals (final Object obj) {
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        final Sum other = (Sum) obj;
        // Currency takes part in equality, so a nominal with a currency never matches one built
        // without it.
        if ((this.currency == null) ? (other.currency != null) : !this.currency.equals(other.currency)) { return false; }
        if (this.sum != other.sum) { return false; }
        return true;
    }

    @Override
    public int hashCode () {
        // Built from the same two fields as equals.
        int hash = 235 + ((this.currency != null) ? this.currency.hashCode() : 0);
        hash = hash * 47 + this.sum;
        return hash;
    }
    
    /**
     * Проверяет, что сумма задана и не нулевая
     * @param nsum сумма
     * @return true, если сумма не null и не нулевая
     */
    public static boolean isSumEmpty(Sum nsum) {
        // True only for a non-null, non-zero amount.
        if ((nsum == null) || nsum.isEmpty()) {
            return false;
        }

        return true;
    }
    
}
