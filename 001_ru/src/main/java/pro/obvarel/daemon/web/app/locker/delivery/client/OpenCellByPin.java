/*
 * Request body for opening one locker door by PIN, read from JSON as the door and the PIN code id.
 */
package pro.obvarel.daemon.web.app.locker.delivery.client;

import com.google.gson.annotations.SerializedName;

import pro.obvarel.model.point.postamat.door.PostamatDoorDto;
import pro.obvarel.validation.json.ObjectNotValidException;
import pro.obvarel.validation.json.Validatable;

public class OpenCellByPin implements Validatable {
    @SerializedName("door")
    private PostamatDoorDto door;
    @SerializedName("pinCodeId")
    private long pinCodeId;

    public PostamatDoorDto getDoor() {
        return door;
    }

    public long getPinCodeId() {
        return pinCodeId;
    }

    @Override
    public void validate() throws ObjectNotValidException {
        if(door == null) {
            throw  new ObjectNotValidException("Door is require");
        }
        if(pinCodeId <= 0) {
            throw new ObjectNotValidException("PinCodeId must be positive");
        }

    }

    @Override
    public String toString() {
        return "OpenCellByPin{" +
                "door=" + door +
                ", pinCodeId=" + pinCodeId +
                '}';
    }
}
