/*
 * Holds one storefront product as an immutable data object that Gson maps to and from JSON under
 * the listed property names, with Swagger schema metadata for API docs. The constructor stores
 * every argument as given and only runs Preconditions on name and price. Stricter rules (positive
 * id, non-blank name, non-negative price, tax and subject ranges, cart limit) apply only when
 * validate() is called after construction or deserialization. Identity for equals and hashCode
 * rests on id, name and price alone, and variations is the one field that can be replaced after
 * construction.
 */
package pro.obvarel.model2.sale.product;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import pro.obvarel.model2.data.DataMoleculeDto;
import pro.obvarel.model2.sale.AgentDto;
import pro.obvarel.util.Preconditions;
import pro.obvarel.validation.json.ObjectNotValidException;
import pro.obvarel.validation.json.Validatable;

import proguard.annotation.Keep;

@Schema(description = "Товар для товарной витрины")
@Keep
public class ProductDto implements Validatable {

    /**
     * Nullable: the constructor accepts a null id, but validate() rejects null as well as zero or
     * negative values.
     */
    @Schema(description = "Id товара", example = "1")
    @SerializedName("id")
    private final Integer id;
    @Schema(description = "Название товара", requiredMode = Schema.RequiredMode.REQUIRED, example = "Hot dog Баварский")
    @SerializedName("name")
    private final String name;
    /**
     * The schema advertises only 1, 3, 4 and 10, yet validate() accepts any value from 1 to 100,
     * so callers relying on validation get the wider range.
     */
    @Schema(description = "Тип товара согласно 54 ФЗ (тег 1030) \n[документ] (http://www.consultant.ru/document/cons_doc_LAW_362322/06991cb206bc305c3c6fc273b146b19cff730266/)", requiredMode = Schema.RequiredMode.REQUIRED, example = "1", allowableValues = "1,3,4,10")
    @SerializedName("subjectType")
    private final int subjectType;
    /**
     * validate() enforces the same 1 to 6 range the schema lists.
     */
    @Schema(description = "Код ставки НДС согласно 54 ФЗ (тег 1199) \n[документ] (http://www.consultant.ru/document/cons_doc_LAW_362322/338afff6ce138d548f34d24c40f7a7b1c2185ecc/)", requiredMode = Schema.RequiredMode.REQUIRED, example = "1", allowableValues = "1,2,3,4,5,6")
    @SerializedName("taxId")
    private final int taxId;
    /**
     * validate() does not check this field, so null or values outside the listed set pass
     * validation.
     */
    @Schema(description = "Система налогообложения (tag=1055) \n[документ] (http://www.consultant.ru/document/cons_doc_LAW_362322/7055f4c082d306e7c5b11804cdb66592aa5ef4a1/)", requiredMode = Schema.RequiredMode.REQUIRED, example = "16", allowableValues = "1,2,4,8,16,32")
    @SerializedName("taxSystemId")
    private final Integer taxSystemId;
    /**
     * Primitive long, so it cannot be absent after construction. The value is in kopecks: the
     * example 25000 is 250.00 rubles. validate() rejects negative prices but allows zero.
     */
    @Schema(description = "Цена за ед в копейках", requiredMode = Schema.RequiredMode.REQUIRED, example = "25000")
    @SerializedName("price")
    private final long price;
    @Schema(description = "Массив штрих кодов товара", example = "[\"1000000001\", \"1000000002\", \"1000000003\"]")
    @SerializedName("barcodes")
    private final List<String> barcodes;
    @Schema(description = "Описание товара", example = "Мягкая булочка, толстая сосисочка, тянущийся сырок, хрустящий огурчик, остренькая горчичка")
    @SerializedName("description")
    private final String description;
    @Schema(description = "URL к значку товара", example = "https://shop.example/fast_food/hot_dog.png")
    @SerializedName("logo")
    private final String logo;
    @Schema(description = "Идентификатор товара во внешней системе")
    @SerializedName("extId")
    private final String extId;
    @Schema(description = "Масса нетто, грамм", example = "250")
    @SerializedName("weightNet")
    private final Integer weightNet;
    @Schema(description = "Масса брутто, грамм", example = "260")
    @SerializedName("weightGross")
    private final Integer weightGross;
    @Schema(description = "Артикул", example = "X-1234")
    @SerializedName("article")
    private final String article;
    @Schema(description = "Информация о товаре для конкретной товарной витрины", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("productSaleInfo")
    private final ProductSaleInfoDto productSaleInfo;
    @Schema(description = "Агентские данные")
    @SerializedName("agentData")
    private final AgentDto agentData;
    @Schema(description = "Тэги продукта, берутся из продуктов и групп")
    @SerializedName("tags")
    private final Set<String> tags;
    /**
     * Not range-checked by validate(), so a value outside 1 to 13 (including the default 0 a
     * primitive int takes) passes.
     */
    @Schema(description = "Тип маркировки товара:\n1 - Без маркировки\n2 - Маркируется, но как именно не уточняется\n3 - Молочная продукция\n4 - Вода\n5 - Табак\n6 - Альтернативная табачная продукция\n7 - Никотиносодержащая продукция\n8 - Шины и покрышки\n9 - Обувь\n10 - Духи и туалетная вода\n11 - Фотокамеры и лампы-вспышки\n12 - Одежда\n13 - Постельное белье\n", allowableValues = "range[1, 13]")
    @SerializedName("trackingType")
    private final int trackingType;
    /**
     * The only non-final field, so it can be replaced through setVariations after construction.
     */
    @Schema(description = "Справочник вариаций продуктов")
    @SerializedName("variations")
    private ProductVariationsDto variations;
    @Schema(description = "Название скрипта, который должен запускаться при попытке добавления товара в корзину")
    @SerializedName("script")
    private final String script;
    @Schema(description = "Атрибуты товара", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("attributes")
    private final DataMoleculeDto attributes;
    /**
     * Null means no limit; validate() rejects zero or negative limits but accepts any positive
     * value.
     */
    @Schema(description = "Максимальное количество товаров, которое можно добавлять в корзину. Null если ограничений нет", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    @SerializedName("cartLimit")
    private final Integer cartLimit;
    /**
     * Each related product is itself a ProductDto, but validate() does not descend into them, so
     * they need their own validate() call.
     */
    @Schema(description = "Связанные услуги. При добавлении главной услуги в корзину неявно добавляются все связанные услуги", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    @SerializedName("related")
    private final List<ProductDto> related;
    @Schema(description = "Границы суммы. Задано, если оплата товара может быть произведена на произвольную сумму", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    @SerializedName("sumBounds")
    private final SumBoundsDto sumBounds;

    public ProductDto(Integer id,
                      String name,
                      int subjectType,
                      int taxId,
                      Integer taxSystemId,
                      long price,
                      List<String> barcodes,
                      String description,
                      String logo,
                      String extId,
                      Integer weightNet,
                      Integer weightGross,
                      String article,
                      ProductSaleInfoDto productSaleInfo,
                      AgentDto agentData,
                      Set<String> tags,
                      int trackingType,
                      ProductVariationsDto variations,
                      String script,
                      DataMoleculeDto attributes,
                      Integer cartLimit,
                      List<ProductDto> related,
                      SumBoundsDto sumBounds) {
        // Only name and price go through Preconditions here; every other argument, including id,
        // is stored unchecked until validate() runs.
        Preconditions.check(name, "name");
        Preconditions.check(price, "price");
        this.id = id;
        this.name = name;
        this.subjectType = subjectType;
        this.taxId = taxId;
        this.taxSystemId = taxSystemId;
        this.price = price;
        // Collections are stored by reference, so later changes to the caller's list or set show
        // through the getters of this object.
        this.barcodes = barcodes;
        this.description = description;
        this.logo = logo;
        this.extId = extId;
        this.weightNet = weightNet;
        this.weightGross = weightGross;
        this.article = article;
        this.productSaleInfo = productSaleInfo;
        this.agentData = agentData;
        this.tags = tags;
        this.trackingType = trackingType;
        this.variations = variations;
        this.script = script;
        this.attributes = attributes;
        this.cartLimit = cartLimit;
        this.related = related;
        this.sumBounds = sumBounds;
    }

    /**
     * Checks run in a fixed order and the first failure throws, so an object with id 0 and a blank
     * name reports only the id error. taxSystemId, trackingType and the nested objects are not
     * examined.
     */
    @Override
    public void validate() throws ObjectNotValidException {
        if (id == null || id <= 0) {
            throw new ObjectNotValidException("Wrong id: " + id);
        }
        // Trimming makes a name of only spaces count as empty.
        if (name == null || name.trim().isEmpty()) {
            throw new ObjectNotValidException("Name is null or empty");
        }
        if (price < 0) {
            throw new ObjectNotValidException("Wrong price: " + price);
        }
        if (taxId < 1 || taxId > 6) {
            throw new ObjectNotValidException("Wrong taxId: " + taxId);
        }
        if (subjectType < 1 || subjectType > 100) {
            throw new ObjectNotValidException("Wrong subjectType: " + subjectType);
        }
        if (cartLimit != null && cartLimit < 1) {
            throw new ObjectNotValidException("Wrong cartLimit value: " + cartLimit);
        }
    }

    /**
     * Compares only price, id and name, so two products differing in tags, variations or any other
     * field are still equal. The getClass test means an instance of a subclass is never equal to a
     * plain ProductDto.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ProductDto productDto = (ProductDto) o;
        return price == productDto.price &&
                Objects.equals(id, productDto.id) &&
                Objects.equals(name, productDto.name);
    }

    /**
     * Built from the same three fields as equals, keeping the two consistent; since variations is
     * excluded, calling setVariations does not change the hash of an object already in a hash set.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, name, price);
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSubjectType() {
        return subjectType;
    }

    public int getTaxId() {
        return taxId;
    }

    public Integer getTaxSystemId() {
        return taxSystemId;
    }

    public long getPrice() {
        return price;
    }

    public List<String> getBarcodes() {
        return barcodes;
    }

    public String getDescription() {
        return description;
    }

    public String getLogo() {
        return logo;
    }

    public String getExtId() {
        return extId;
    }

    public Integer getWeightNet() {
        return weightNet;
    }

    public Integer getWeightGross() {
        return weightGross;
    }

    public String getArticle() {
        return article;
    }

    public ProductSaleInfoDto getProductSaleInfo() {
        return productSaleInfo;
    }

    public AgentDto getAgentData() {
        return agentData;
    }

    public Set<String> getTags() {
        return tags;
    }

    public int getTrackingType() {
        return trackingType;
    }

    public ProductVariationsDto getVariations() {
        return variations;
    }

    public String getScript() {
        return script;
    }

    public DataMoleculeDto getAttributes() {
        return attributes;
    }

    public Integer getCartLimit() {
        return cartLimit;
    }

    public List<ProductDto> getRelated() {
        return related;
    }

    public SumBoundsDto getSumBounds() {
        return sumBounds;
    }

    public void setVariations(ProductVariationsDto variations) {
        this.variations = variations;
    }

    @Override
    public String toString() {
        // Prints every field, and related products are printed through their own toString, so
        // output grows with the depth of the related chain.
        return "ProductDto(id=" + this.getId() + ", name=" + this.getName() + ", subjectType=" + this.getSubjectType() + ", taxId=" + this.getTaxId() + ", taxSystemId=" + this.getTaxSystemId() + ", price=" + this.getPrice() + ", barcodes=" + this.getBarcodes() + ", description=" + this.getDescription() + ", logo=" + this.getLogo() + ", extId=" + this.getExtId() + ", weightNet=" + this.getWeightNet() + ", weightGross=" + this.getWeightGross() + ", article=" + this.getArticle() + ", productSaleInfo=" + this.getProductSaleInfo() + ", agentData=" + this.getAgentData() + ", tags=" + this.getTags() + ", trackingType=" + this.getTrackingType() + ", variations=" + this.getVariations() + ", script=" + this.getScript() + ", attributes=" + this.getAttributes() + ", cartLimit=" + this.getCartLimit() + ", related=" + this.getRelated() + ", sumBounds=" + this.getSumBounds() + ")";
    }
}
