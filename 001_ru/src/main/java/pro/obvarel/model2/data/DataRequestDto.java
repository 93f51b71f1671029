/*
 * Carries a call to a generic form function: an action name and the form data passed to it. The
 * one-argument constructor sets the action to FUNCTION_DEFAULT. Both constructors require a
 * non-null action and a non-null form.
 */
package pro.obvarel.model2.data;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import pro.obvarel.util.Preconditions;

import proguard.annotation.Keep;

@Schema(description = "Запрос универсального метода, для формы")
@Keep
public class DataRequestDto {

	/**
	 * This name is also the schema example for action, so changing it changes the generated API
	 * documentation too.
	 */
	public static final String FUNCTION_DEFAULT = "default";

	@Schema( description = "Идентификатор ф-ии", requiredMode = Schema.RequiredMode.REQUIRED, example = FUNCTION_DEFAULT )
	@SerializedName( value = "action" )
	private final String action;

	@Schema( description = "Параметры вызываемой ф-ии", requiredMode = Schema.RequiredMode.REQUIRED )
	@SerializedName( value = "form" )
	private final DataMoleculeDto form;

	public DataRequestDto( DataMoleculeDto form ) {
		this( FUNCTION_DEFAULT, form );
	}

	public DataRequestDto( String action, DataMoleculeDto form ) {
		Preconditions.checkNotNull( action, "action" );
		Preconditions.checkNotNull( form, "form" );
		this.action = action;
		this.form = form;
	}

	@Override
	public String toString() {
		return "DataRequestDto{" +
			"action='" + action + '\'' +
			", form=" + form +
			'}';
	}

	public String getAction() {
		return action;
	}

	public DataMoleculeDto getForm() {
		return form;
	}
}
