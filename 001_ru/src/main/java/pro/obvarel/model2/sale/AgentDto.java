/*
 * Immutable agent record for sales, with a name, a type code, a tax number and a set of phone
 * numbers. The constructor checks the tax number against a 10 to 20 digit pattern and the type
 * against a fixed list of single-bit values before it stores anything. getNormalizedPhones derives
 * a cleaned, sorted copy of the phones, leaving the stored set unchanged.
 */
package pro.obvarel.model2.sale;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Pattern;

import java.util.Set;
import java.util.TreeSet;

import pro.obvarel.util.Preconditions;

import proguard.annotation.Keep;

@Schema(description = "Агентские данные")
@Keep
public class AgentDto {

    @Schema(description = "Название агента", requiredMode = Schema.RequiredMode.REQUIRED, example = "Главный агент")
    @SerializedName("name")
    private final String name;

    @Schema(description = "Тип агента", requiredMode = Schema.RequiredMode.REQUIRED,
            example = "1", allowableValues = "1,2,4,8,16,32,64")
    @SerializedName("agentType")
    private final int agentType;

    /**
     * The schema text shows no upper bound, but both the Pattern annotation and the constructor
     * allow 10 to 20 digits only.
     */
    @Schema(description = "Налоговый номер (^\\d{10,}$)", requiredMode = Schema.RequiredMode.REQUIRED, example = "\"1234567890\"")
    @SerializedName("taxNumber")
    @Pattern(regexp = "^\\d{10,20}$")
    private final String taxNumber;

    @Schema(description = "Номера телефонов агента", example = "[\"+79012345678\", \"+79012345679\", \"+79012345670\"]")
    @SerializedName("phones")
    private final Set<String> phones;

    /**
     * @param taxNumber Налоговый номер (^\d{10,}$)
     * @param phones    Номера телефонов агента
     * @param agentType Тип агента
     * @param name      Название агента
     */
    public AgentDto(String name, int agentType, String taxNumber, Set<String> phones) {
        // The anchored pattern accepts "1234567890" (10 digits) and rejects 9 or 21 digits, or any
        // letter or space.
        Preconditions.checkMatches(taxNumber, "^\\d{10,20}$", taxNumber);
        // Every allowed value is a single power of two, so a combined value such as 3 is not in
        // the list.
        Preconditions.checkOneOf(agentType, "agentType", new int[]{64, 1, 2, 4, 8, 16, 32});
        this.name = name;
        this.agentType = agentType;
        this.taxNumber = taxNumber;
        // The phone set is stored as passed, not copied, and may be null.
        this.phones = phones;
    }

    @Schema(hidden = true)
    public Set<String> getNormalizedPhones() {
        // A null or empty set is returned as the same reference instead of a new empty set.
        if (phones == null || phones.isEmpty())
            return phones;
        // TreeSet keeps the result sorted and merges numbers that become equal after cleaning.
        Set<String> result = new TreeSet<>();
        for (String phone : phones) {
            // Example: " +7 (901) 234-56-78 " becomes "+79012345678"; other separators such as
            // dots stay in the string.
            phone = phone.trim().replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
            // The whole string must be an optional plus and 5 to 11 digits; "+79012345678" passes,
            // while anything else is dropped.
            if (phone.matches("\\+?\\d{5,11}"))
                result.add(phone);
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public int getAgentType() {
        return agentType;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public Set<String> getPhones() {
        return phones;
    }

    @Override
    public String toString() {
        return "AgentDto(" +
                "name=" + getName() +
                ", agentType=" + getAgentType() +
                ", taxNumber=" + getTaxNumber() +
                ", phones=" + getPhones() +
                ")";
    }
}
