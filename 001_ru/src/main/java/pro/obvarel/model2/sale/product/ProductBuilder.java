/*
 * Assembles a ProductDto from four values fixed at construction (code, type id, category id,
 * price) plus optional fields that start as null, empty collections or a quantity of 1. Only
 * position and quantity have setters here, so every other optional field reaches the DTO at its
 * default. build() passes all fields to the ProductDto constructor in one call and turns empty
 * collections into null.
 */
package pro.obvarel.model2.sale.product;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import pro.obvarel.model2.data.DataMoleculeDto;
import pro.obvarel.model2.sale.AgentDto;

public class ProductBuilder {

    private final String code;


    private final int typeId;
    private final int categoryId;
    private final long price;

    private Integer id;
    private String title;
    private List<String> tags = new LinkedList<>();
    private Integer position;
    private String description;
    private String shortDescription;
    private Integer minQuantity;
    private Integer maxQuantity;
    private String unit;
    private ProductSaleInfoDto saleInfo;
    private AgentDto agent;
    /**
     * A TreeSet keeps labels sorted by natural String order and drops duplicates, so the DTO
     * receives each label at most once.
     */
    private Set<String> labels = new TreeSet<>();
    /**
     * Defaults to 1 when setQuantity is never called; setQuantity checks nothing, so zero or
     * negative values pass through to the DTO.
     */
    private int quantity = 1;
    private ProductVariationsDto variations;
    private String image;
    private DataMoleculeDto data;
    private Integer limit;
    private List<ProductDto> children = new LinkedList<>();
    private SumBoundsDto sumBounds;

    public ProductBuilder(final String code, final int typeId, final int caregoryId, final long price) {
        this.code = code;
        this.typeId = typeId;
        this.categoryId = caregoryId;
        this.price = price;
    }

    public ProductBuilder setPosition(Integer position) {
        this.position = position;
        return this;
    }

    public ProductBuilder setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public ProductDto build() {
        // Empty tags, labels and children are replaced by null, so the DTO never gets an empty
        // collection for these three; non-empty ones are passed as this builder's own instances,
        // and a second build() call hands over the same instances again.
        return new ProductDto(id, code, typeId, categoryId, position, price, tags.isEmpty() ? null : tags, description, shortDescription, title, minQuantity, maxQuantity, unit, saleInfo, agent, labels.isEmpty() ? null : labels, quantity, variations, image, data, limit, children.isEmpty() ? null : children, sumBounds);
    }

}
