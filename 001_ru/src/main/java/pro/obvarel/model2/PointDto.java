/*
 * Carries a point's id, code, find, address, url, properties and integrationCode as an immutable
 * Gson model. Every constructor ends in the seven-argument one, which rejects a non-positive id.
 * The deprecated overloads only fill the missing arguments with null. The hidden getters wrap code
 * or integrationCode in an Attribute, each in a nullable and a throwing form.
 */
package pro.obvarel.model2;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import pro.obvarel.util.Preconditions;
import pro.obvarel.model2.attribute.Attribute;

import proguard.annotation.Keep;

@Keep
public class PointDto {
	@SerializedName("id")
	private final int id;

	@SerializedName("code")
	private final String code;

	@SerializedName("find")
	private final String find;

	@SerializedName("address")
	private final String address;

	@SerializedName("url")
	private final String url;

	@SerializedName("properties")
	private final PropertiesDto properties;

	@SerializedName("integrationCode")
	private final String integrationCode;

	@Deprecated
	public PointDto(final int id, final String code) {
		this(id, code, null, null, null, null, null);
	}

	@Deprecated
	public PointDto(final int id, final String code, final String find, final String address) {
		this(id, code, find, address, null, null, null);
	}

	@Deprecated
	public PointDto(final int id, final String code, final String find, final String url,
						final PropertiesDto properties) {
		// Here the fourth argument is the url, not the address, so address stays null.
		this(id, code, find, null, url, properties, null);
	}

	@Deprecated
	public PointDto(final int id, final String code, final String find, final String url,
						final PropertiesDto properties, final String integrationCode) {
		this(id, code, find, null, url, properties, integrationCode);
	}

	@Deprecated
	public PointDto(final int id, final String code, final String find, final String address, final String url,
						final PropertiesDto properties) {
		this(id, code, find, address, url, properties, null);
	}

	public PointDto(final int id, final String code, final String find, final String address, final String url,
						final PropertiesDto properties, final String integrationCode) {
		// The id is rejected before any field is set. Gson builds instances of a class without a
		// no-argument constructor without calling any constructor, so deserialized points skip
		// this check.
		Preconditions.checkPositive(id, "id");

		this.id = id;
		this.code = code;
		this.find = find;
		this.address = address;
		this.url = url;
		this.properties = properties;
		this.integrationCode = integrationCode;
	}

	/**
	 * Hidden from the OpenAPI schema; returns null rather than throwing when code is unset.
	 */
	@Schema(hidden = true)
	public Attribute getCodeAttribute() {
		if (code == null) {
			return null;
		}

		return new Attribute(code);
	}

	/**
	 * Throwing form of the getter above, for callers that cannot go on without a code.
	 */
	@Schema(hidden = true)
	public Attribute getCodeAttributeRequired() throws AttributeNotFoundException {
		if (code == null) {
			throw new AttributeNotFoundException("Point code is not set");
		}

		return new Attribute(code);
	}

	/**
	 * Wraps integrationCode and gives null when it is unset; the next method is its throwing form.
	 */
	@Schema(hidden = true)
	public Attribute getIntegrationTestAttribute() {
		if (integrationCode == null) {
			return null;
		}

		return new Attribute(integrationCode);
	}

	@Schema(hidden = true)
	public Attribute getIntegrationCodeAttributeRequired() throws AttributeNotFoundException {
		if (integrationCode == null) {
			throw new AttributeNotFoundException("Integration code is not set");
		}

		return new Attribute(integrationCode);
	}

	public int getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getFind() {
		return find;
	}

	public String getAddress() {
		return address;
	}

	public String getUrl() {
		return url;
	}

	public PropertiesDto getProperties() {
		return properties;
	}

	public String getIntegrationCode() {
		return integrationCode;
	}

	@Override
	public String toString() {
		return "PointDto(id=" + this.getId() + ", code=" + this.getCode() + ", find=" + this.getFind() + ", address=" + this.getAddress() + ", url=" + this.getUrl() + ", properties=" + this.getProperties() + ", integrationCode=" + this.getIntegrationCode() + ")";
	}
}
