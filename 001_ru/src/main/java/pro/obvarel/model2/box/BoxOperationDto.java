/*
 * Describes one operation on a box as an immutable value that Gson and Swagger annotations map to
 * JSON. The operation is either a service load, extract or complete extract, or a user prepare,
 * dispense or capture. The constructor checks the box, the type code and the quantity range.
 * validate() checks only boxId again, for instances that may have been created without calling the
 * constructor. The other fields are optional, and the getters return them unchanged.
 */
package pro.obvarel.model2.box;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

import pro.obvarel.util.Preconditions;
import pro.obvarel.validation.json.ObjectNotValidException;
import pro.obvarel.validation.json.Validatable;

import proguard.annotation.Keep;

import ru.ralriro.model.hardware.BoxId;

@Schema(description = "Операция над боксом")
@Keep
public class BoxOperationDto implements Validatable {

	@Schema( description = "Идентификатор бокса", requiredMode = Schema.RequiredMode.REQUIRED )
	@SerializedName( value = "boxId" )
	private final BoxId boxId;

	/**
	 * Service codes are 0–2 and user codes are 10–12. The constructor accepts only these six
	 * values, so a new code must also be added to the checkOneOf array.
	 */
	public final static int TYPE_SERVICE_LOAD = 0;
	public final static int TYPE_SERVICE_EXTRACT = 1;
	public final static int TYPE_SERVICE_COMPLETE_EXTRACT = 2;

	public final static int TYPE_USER_PREPARE = 10;
	public final static int TYPE_USER_DISPENSE = 11;
	public final static int TYPE_USER_CAPTURE = 12;

	@Schema( description = "Тип операции", requiredMode = Schema.RequiredMode.REQUIRED, example = "0" )
	@SerializedName( value = "type" )
	private final int type;

	@Schema( description = "Тип содержимого", example = "beeline" )
	@SerializedName( value = "contentType" )
	private final String contentType;

	@Schema( description = "Уникальный ключ сессии", example = "1b07c6f9-a3dd-40b0-90c5-9bf89e34a7e6" )
	@SerializedName( value = "sessionId" )
	private final UUID sessionId;

	@Schema( description = "Персона, совершившая действие", example = "145" )
	@SerializedName( value = "personId" )
	private final Integer personId;

	/**
	 * The quantity may be negative, as in the schema example -300.
	 */
	@Schema( description = "Количество предметов. Допустимо с минусом", requiredMode = Schema.RequiredMode.REQUIRED, example = "-300" )
	@SerializedName( value = "quantity" )
	private final int quantity;

	/**
	 * contentType, sessionId and personId are stored without checks and may be null.
	 */
	public BoxOperationDto( BoxId boxId, int type, String contentType, UUID sessionId, Integer personId, int quantity ) {
		Preconditions.checkNotNull( boxId, "boxId" );
		Preconditions.checkOneOf( type, "type", new int[]{ TYPE_SERVICE_LOAD, TYPE_SERVICE_EXTRACT, TYPE_SERVICE_COMPLETE_EXTRACT, TYPE_USER_PREPARE, TYPE_USER_DISPENSE,
				TYPE_USER_CAPTURE } );
		// Preconditions enforces the bounds -2000 and 2000, so larger magnitudes are refused at
		// construction.
		Preconditions.checkRange( quantity, -2000, 2000, "quantity" );
		this.boxId = boxId;
		this.type = type;
		this.contentType = contentType;
		this.sessionId = sessionId;
		this.personId = personId;
		this.quantity = quantity;
	}

	/**
	 * Only boxId is checked here. The type and quantity limits from the constructor are not
	 * repeated, so an object built without the constructor may hold any int in those fields.
	 */
	@Override
	public void validate() throws ObjectNotValidException {
		if( boxId == null ) throw new ObjectNotValidException( "Box id is not set" );
	}

	public BoxId getBoxId() {
		return boxId;
	}

	public int getType() {
		return type;
	}

	public String getContentType() {
		return contentType;
	}

	public UUID getSessionId() {
		return sessionId;
	}

	public Integer getPersonId() {
		return personId;
	}

	public int getQuantity() {
		return quantity;
	}

//==== to string =======================================================================================================
	@Override
	public String toString() {
		return "BoxOperationDto(boxId=" + this.getBoxId() + ", type=" + this.getType() + ", contentType=" + this.getContentType() + ", sessionId=" +
				this.getSessionId() + ", personId=" + this.getPersonId() + ", quantity=" + this.getQuantity() + ")";
	}
}
