/*
 * Carries the totals of operations paid through outside payment instruments, as a JSON object
 * whose "totals" field holds a Totals with one sum. Nothing here checks the values: totals may be
 * null and the sum may be any long.
 */
package pro.obvarel.model2.sale.payment.ext;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import proguard.annotation.Keep;

@Schema(description = "Операции внешних платёжных инструментов")
@Keep
public class ExtPaymentOperationsDto {

    @Schema(description = "Итоги операций")
    @Keep
    public static class Totals {
        @Schema(description = "Сумма по типу оплаты 5")
        @SerializedName("type5Sum")
        private final long type5Sum;

        public Totals(long type5Sum) {
            this.type5Sum = type5Sum;
        }

        public long getType5Sum() {
            return type5Sum;
        }

        @Override
        public String toString() {
            return "Totals(type5Sum=" + type5Sum + ")";
        }
    }

    /**
     * toString prints this through Totals.toString, e.g.
     * "ExtPaymentOperationsDto(totals=Totals(type5Sum=700))"; a null totals prints as
     * "totals=null".
     */
    @SerializedName("totals")
    private final Totals totals;

    public ExtPaymentOperationsDto(Totals totals) {
        this.totals = totals;
    }

    public Totals getTotals() {
        return totals;
    }

    @Override
    public String toString() {
        return "ExtPaymentOperationsDto(totals=" + totals + ")";
    }
}
