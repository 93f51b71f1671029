/*
 * Wraps a list of box operations so they travel as one JSON object under the key operations. The
 * constructor refuses a null list and stores the list as passed, without a copy. Later changes by
 * the caller therefore show through getOperations().
 */
package pro.obvarel.model2.box;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import pro.obvarel.util.Preconditions;
import pro.obvarel.validation.json.ObjectNotValidException;
import pro.obvarel.validation.json.Validatable;

import proguard.annotation.Keep;

@Schema(description = "Оболочка для списка операций")
@Keep
public class BoxOperationsDto implements Validatable {

	@Schema( description = "Список операций над боксами", requiredMode = Schema.RequiredMode.REQUIRED )
	@SerializedName( value = "operations" )
	private final List<BoxOperationDto> operations;

	public BoxOperationsDto( List<BoxOperationDto> operations ) {
		Preconditions.checkNotNull( operations, "operations" );
		this.operations = operations;
	}

	@Override
	public void validate() throws ObjectNotValidException {
		// The whole list is handed to Preconditions.checkValid. Any check of individual elements
		// depends on that helper.
		Preconditions.checkValid( operations, "operations" );
	}

	public List<BoxOperationDto> getOperations() {
		return operations;
	}

	@Override
	public String toString() {
		return "BoxOperationsDto(operations=" + this.getOperations() + ")";
	}
}
