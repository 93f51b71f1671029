/*
 * Describes one variation of a storefront product as a Gson-mapped data object with Swagger schema
 * metadata. The constructor runs Preconditions on extId, name and price, and stores all arguments
 * as given. Price is a nullable Long here, unlike the primitive long in ProductDto, and the class
 * defines neither validate() nor equals, so instances compare by identity.
 */
package pro.obvarel.model2.sale.product;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import pro.obvarel.util.Preconditions;

import proguard.annotation.Keep;

@Schema(description = "Вариация товара")
@Keep
public class ProductVariationDto {

    @Schema(description = "Id вариации товара", example = "1")
    @SerializedName("id")
    private final Integer id;
    @Schema(description = "Идентификатор товара во внешней системе")
    @SerializedName("extId")
    private final String extId;
    @Schema(description = "Название товара", requiredMode = Schema.RequiredMode.REQUIRED, example = "Hot dog Баварский")
    @SerializedName("name")
    private final String name;
    @Schema(description = "Цена за ед в копейках", example = "25000")
    @SerializedName("price")
    private final Long price;
    @Schema(description = "Массив штрих кодов товара", example = "[\"1000000001\", \"1000000002\", \"1000000003\"]")
    @SerializedName("barcodes")
    private final List<String> barcodes;

    public ProductVariationDto(Integer id,
                               String extId,
                               String name,
                               Long price,
                               List<String> barcodes) {
        // The extId check receives id == null as its first argument, so whether extId is required
        // is tied to whether an id was supplied.
        Preconditions.check(id == null, extId, "extId");
        Preconditions.check(name, "name");
        Preconditions.check(price, "price");
        this.id = id;
        this.extId = extId;
        this.name = name;
        this.price = price;
        // The barcode list is stored by reference, so changes to the caller's list show through
        // getBarcodes.
        this.barcodes = barcodes;
    }

    public Integer getId() {
        return id;
    }

    public String getExtId() {
        return extId;
    }

    public String getName() {
        return name;
    }

    public Long getPrice() {
        return price;
    }

    public List<String> getBarcodes() {
        return barcodes;
    }

    @Override
    public String toString() {
        return "ProductVariationDto(id=" + this.getId() + ", extId=" + this.getExtId() + ", name=" + this.getName() + ", price=" + this.getPrice() + ", barcodes=" + this.getBarcodes() + ")";
    }
}
