/*
 * Describes an organization: id, name, code, logo URL, address, custom properties and an optional
 * hideDeveloper flag. Both constructors end in the seven-argument one. That constructor stores
 * each value as given with no checks and normalizes only the flag, so the getters return what was
 * passed, except that hideDeveloper is either TRUE or null.
 */
package pro.obvarel.model2.ref;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import pro.obvarel.annotation.ScreenName;

import proguard.annotation.Keep;

@Schema(description = "Организация")
@ScreenName("organization")
@Keep
public class OrganizationDto{

    @Schema(description = "Id отделения", requiredMode = Schema.RequiredMode.REQUIRED, example = "5")
    @SerializedName("id")
    private final int id;

    @Schema(description = "Название организации", requiredMode = Schema.RequiredMode.REQUIRED, example = "Acme")
    @SerializedName("name")
    private final String name;

    @Schema(description = "Код организации", example = "acmecode")
    @SerializedName("code")
    private final String code;

    @Schema(description = "URL к значку организации", example = "https://acme.example/main/acmecode.png")
    @SerializedName("logo")
    private final String logo;

    @Schema(description = "Адрес", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("address")
    private final AddressDto address;

    @Schema(description = "Произвольные свойства организации")
    @SerializedName("properties")
    private final List<CustomPropertyDto> properties;

    @SerializedName("hideDeveloper")
    private final Boolean hideDeveloper;

    /**
     * Delegates with a null flag, so objects built this way always report hideDeveloper as null.
     */
    public OrganizationDto(int id, String name, String code, String logo, AddressDto address, List<CustomPropertyDto> properties) {
        this(id, name, code, logo, address, properties, null);
    }

    /**
     * Strings, address and the properties list are stored by reference with no null checks. A null
     * name or address is accepted here even though the schema marks them required.
     */
    public OrganizationDto(int id, String name, String code, String logo, AddressDto address, List<CustomPropertyDto> properties, Boolean hideDeveloperFlag) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.logo = logo;
        this.address = address;
        this.properties = properties;
        // only a true flag is kept; false becomes null and is left out of the JSON
        this.hideDeveloper = Boolean.TRUE.equals(hideDeveloperFlag) ? hideDeveloperFlag : null;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getLogo() {
        return logo;
    }

    public AddressDto getAddress() {
        return address;
    }

    public List<CustomPropertyDto> getProperties() {
        return properties;
    }

    /**
     * Returns TRUE or null, never FALSE, for any instance built through either constructor.
     */
    public Boolean getHideDeveloper() {
        return hideDeveloper;
    }

    @Override
    public String toString() {
        return "OrganizationDto(id=" + this.getId() + ", name=" + this.getName() + ", code=" + this.getCode() + ", logo=" + this.getLogo() + ", address=" + this.getAddress() + ", properties=" + this.getProperties() + ", hideDeveloper=" + this.getHideDeveloper() + ")";
    }
}
