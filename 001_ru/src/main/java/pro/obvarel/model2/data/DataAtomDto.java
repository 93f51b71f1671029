/*
 * Represents one key/value pair of checked form data, with optional titles for the key and the
 * value and optional integer flags. The typed constructors turn numbers, booleans, UUIDs and
 * java.time values into strings, then pass them on to the five-argument constructor, which alone
 * checks that key and value are present. toString() shortens long value texts through cut().
 * asAttribute() passes only the value on to an Attribute.
 */
package pro.obvarel.model2.data;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import pro.obvarel.util.Preconditions;
import pro.obvarel.model2.attribute.Attribute;

import proguard.annotation.Keep;

@Schema(description = "Результат проверки данных по форме (базовый элемент)")
@Keep
public class DataAtomDto {
	/**
	 * These are well-known keys for contact and name fields, plus one for a client card link. The
	 * constructor does not enforce them and accepts any key.
	 */
	public static final String KEY_PHONE = "phone";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_FIRST_NAME = "first-name";
	public static final String KEY_LAST_NAME = "last-name";
	public static final String KEY_MIDDLE_NAME = "middle-name";
	public static final String CLIENT_CARD_URL = "client-card-url";

	@Schema( description = "Ключ", requiredMode = Schema.RequiredMode.REQUIRED, example = "id" )
	@SerializedName( value = "key" )
	private final String key;

	@Schema( description = "Значение", requiredMode = Schema.RequiredMode.REQUIRED, example = "+79611111111" )
	@SerializedName( value = "value" )
	private final String value;

	@Schema( description = "Заголовок ключа", example = "Идентификатор" )
	@SerializedName( value = "keyTitle" )
	private final String keyTitle;

	@Schema( description = "Заголовок значения", example = "Номер телефона" )
	@SerializedName( value = "valueTitle" )
	private final String valueTitle;

	@Schema( description = "Флаги", example = "0" )
	@SerializedName( value = "flags" )
	private final Integer flags;

	public DataAtomDto( String key, String value ) {
		this( key, value, null );
	}

	/**
	 * The numeric and boolean overloads store the decimal or true/false text, so 42 becomes "42",
	 * and they set no flags.
	 */
	public DataAtomDto( String key, int value ) {
		this( key, Integer.toString( value ), null );
	}

	public DataAtomDto( String key, long value ) {
		this( key, Long.toString( value ), null );
	}

	public DataAtomDto( String key, short value ) {
		this( key, Short.toString( value ), null );
	}

	public DataAtomDto( String key, boolean value ) {
		this( key, Boolean.toString( value ), null );
	}

	/**
	 * This overload and the date/time ones call a method on the argument before the null check
	 * runs. A null argument therefore throws NullPointerException here rather than failing in
	 * Preconditions.
	 */
	public DataAtomDto( String key, UUID value ) {
		this( key, value.toString(), null );
	}

	/**
	 * The date is written as ISO-8601 text of the form yyyy-MM-dd. The two overloads below use the
	 * matching ISO local date-time and time formats.
	 */
	public DataAtomDto( String key, LocalDate date ) {
		this( key, date.format( DateTimeFormatter.ISO_LOCAL_DATE ), null );
	}

	public DataAtomDto( String key, LocalDateTime time ) {
		this( key, time.format( DateTimeFormatter.ISO_LOCAL_DATE_TIME ), null );
	}

	public DataAtomDto( String key, LocalTime time ) {
		this( key, time.format( DateTimeFormatter.ISO_LOCAL_TIME ), null );
	}

	public DataAtomDto( String key, String value, Integer flags ) {
		this( key, null, value, null, flags );
	}

	/**
	 * This is the only constructor that checks its arguments. key and value must be non-null,
	 * while keyTitle, valueTitle and flags may be null.
	 */
	public DataAtomDto( String key, String keyTitle, String value, String valueTitle, Integer flags ) {
		Preconditions.checkNotNull( key, "key" );
		Preconditions.checkNotNull( (Object) value, "value by key '" + key );
		this.key = key;
		this.keyTitle = keyTitle;
		this.value = value;
		this.valueTitle = valueTitle;
		this.flags = flags;
	}

	/**
	 * The key, titles and flags are dropped, and only the value is passed on.
	 */
	public Attribute asAttribute() {
		return new Attribute( value );
	}

	@Override
	public String toString() {
		// value and valueTitle are shortened to 256 characters, while key and keyTitle are printed
		// in full.
		return "DataAtomDto{" +
			"key='" + key + '\'' +
			", value='" + cut( value, 256 ) + '\'' +
			", keyTitle='" + keyTitle + '\'' +
			", valueTitle='" + cut( valueTitle, 256 ) + '\'' +
			", flags=" + flags +
			'}';
	}

	/**
	 * Null, or any text no longer than the limit, is returned unchanged. Longer text is cut: 300
	 * characters with a limit of 256 become the first 256 followed by "..(Value truncated, full
	 * length=300)".
	 */
	static String cut( String source, int maximallyAllowableLength ) {
		return source != null && source.length() > maximallyAllowableLength
			? source.substring( 0, maximallyAllowableLength ) + "..(Value truncated, full length=" + source.length() + ")"
			: source;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getKeyTitle() {
		return keyTitle;
	}

	public String getValueTitle() {
		return valueTitle;
	}

	public Integer getFlags() {
		return flags;
	}
}
