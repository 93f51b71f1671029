/*
 * JSON body holding only the amount due, returned by the payment info request and by the
 * payment-required error.
 */
package pro.obvarel.daemon.web.app.locker.delivery.client;

import com.google.gson.annotations.SerializedName;

public class PaymentInfo {
    @SerializedName("amountSum")
    private final long amountSum;

    public PaymentInfo(long amountSum) {
        this.amountSum = amountSum;
    }

    @Override
    public String toString() {
        return "PaymentInfo{" +
                "amountSum=" + amountSum +
                '}';
    }
}
