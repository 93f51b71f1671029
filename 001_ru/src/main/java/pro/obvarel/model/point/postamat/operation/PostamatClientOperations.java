/*
 * Wraps a postamat's pending client operations in one object, as Gson reads them from the JSON key
 * operations.
 */
package pro.obvarel.model.point.postamat.operation;

import java.util.List;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import proguard.annotation.Keep;

@Schema(description = "Ожидающие клиентские операции постамата")
@Keep
public class PostamatClientOperations {
    /**
     * Null when the key is missing, and empty when the JSON array is empty.
     */
    @SerializedName("operations")
    private List<PostamatClientOperation> operations;

    public List<PostamatClientOperation> getOperations() {
        return operations;
    }

    @Override
    public String toString() {
        return "PostamatClientOperations(operations=" + operations + ")";
    }
}
