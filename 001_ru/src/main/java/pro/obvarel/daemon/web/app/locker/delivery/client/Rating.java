/*
 * Request body carrying a customer's rating for a delivery.
 */
package pro.obvarel.daemon.web.app.locker.delivery.client;

import com.google.gson.annotations.SerializedName;

import pro.obvarel.validation.json.ObjectNotValidException;
import pro.obvarel.validation.json.Validatable;

public class Rating implements Validatable {
    @SerializedName("rating")
    private int rating;

    public int getRating() {
        return rating;
    }

    /**
     * Accepts only 1 to 5 inclusive; an absent field leaves the int at 0 and so fails.
     */
    @Override
    public void validate() throws ObjectNotValidException {
        if(rating < 1 || rating > 5) throw new ObjectNotValidException("Rating must be in range 1..5");
    }

    @Override
    public String toString() {
        return "Rating{" +
                "rating=" + rating +
                '}';
    }
}
