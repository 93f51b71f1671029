/*
 * Deprecated wrapper over a string map of point properties that reads values by key. Each lookup
 * first rejects a null or blank key with PropertiesException.
 */
package pro.obvarel.model2;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import proguard.annotation.Keep;

@Deprecated
@Keep
public class PropertiesDto {
	@SerializedName("properties")
	private final Map<String, String> properties;

	public PropertiesDto(final Map<String, String> properties) {
		this.properties = properties;
	}

	@Schema(hidden = true)
	public int getIntNotNull(final String key) {
		// Parses the non-empty value with Integer.parseInt: "12" gives 12, while " 12" or "1.5"
		// throws PropertiesException carrying the NumberFormatException.
		final String str = getStrNotNull(key);
		try {
			return Integer.parseInt(str);
		} catch (final NumberFormatException e) {
			throw new PropertiesException("Property with key = '" + key + "' is not of type Integer", e);
		}
	}

	@Schema(hidden = true)
	public String getStrNotNull(final String key) {
		checkKey(key);

		final String value = this.properties.get(key);
		// An empty value counts as missing here, unlike in getStringOptional, which returns it as
		// stored.
		if (value == null || value.isEmpty()) {
			throw new PropertiesException("Property with key = '" + key + "' not found");
		}

		return value;
	}

	@Schema(hidden = true)
	public String getStringOptional(final String key) {
		checkKey(key);

		return this.properties.get(key);
	}

	private static void checkKey(final String key) {
		if (key == null || key.isBlank()) {
			throw new PropertiesException("Key is null or empty");
		}
	}

	@Override
	public String toString() {
		return "PropertiesDto(properties=" + this.properties + ")";
	}
}
