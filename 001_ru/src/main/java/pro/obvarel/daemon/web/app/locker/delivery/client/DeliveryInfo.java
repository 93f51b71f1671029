/*
 * Response body for a parcel search, carrying the operation's biometry data and the sum still to
 * pay, which is zero when nothing is due; Gson writes the fields under the names given.
 */
package pro.obvarel.daemon.web.app.locker.delivery.client;

import com.google.gson.annotations.SerializedName;

import pro.obvarel.model.point.postamat.order.PostOperationBiometry;

public class DeliveryInfo {
    @SerializedName("postOperationBiometry")
    private final PostOperationBiometry postOperationBiometry;
    @SerializedName("amountSum")
    private final long amountSum;

    public DeliveryInfo(PostOperationBiometry postOperationBiometry, long amountSum) {
        this.postOperationBiometry = postOperationBiometry;
        this.amountSum = amountSum;
    }

    @Override
    public String toString() {
        return "DeliveryInfo{" +
                "postOperationBiometry=" + postOperationBiometry +
                ", amountSum=" + amountSum +
                '}';
    }
}
