/*
 * Describes one cart line in a sale: a product with an optional variation, a price in kopecks and
 * a quantity in thousandths of a unit (the field comments call it grams), plus optional totals,
 * discount, attributes, agent data and nested lines. The constructor rejects bad input at
 * creation, and validate checks an existing instance again, including its totals and each nested
 * item in turn. getSum and getAmountSum work out the line total. toFiscalList uses them to turn
 * the line into one or two discount-free items whose price times count divides exactly.
 * CartItemDtoBuilder creates instances and is also used here to copy a line with a new price and
 * count.
 */
package pro.obvarel.model2.sale.cart;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import pro.obvarel.util.Preconditions;
import pro.obvarel.model2.data.DataMoleculeDto;
import pro.obvarel.model2.sale.AgentDto;
import pro.obvarel.model2.sale.product.ProductDto;
import pro.obvarel.model2.sale.product.ProductVariationDto;
import pro.obvarel.validation.json.ObjectNotValidException;
import pro.obvarel.validation.json.Validatable;

import proguard.annotation.Keep;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.NOT_REQUIRED;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

@Schema(description = "Товар внутри корзины")
@Keep
public class CartItemDto implements Validatable {

    /**
     * Attribute key that holds the mark code; getMarkCode returns it, and when it is present
     * validate requires count to be 1000.
     */
    private static final String HONEST_SIGN = "честныйзнак";

    /**
     * Product model
     */
    @Schema(requiredMode = REQUIRED)
    @SerializedName("product")
    private final ProductDto product;


    /**
     * Optional; when set, getName appends its name to the product name.
     */
    @Schema(description = "Вариация товара", requiredMode = NOT_REQUIRED)
    @SerializedName("variation")
    private final ProductVariationDto variation;

    /**
     * Цена продажи товара в копейках
     */
    @Schema(description = "Цена продажи товара", requiredMode = REQUIRED, example = "5000")
    @SerializedName("price")
    private long price = -1;
    /**
     * Количество товара, в граммах
     */
    @Schema(description = "Количество в граммах",  requiredMode = REQUIRED, example = "5000")
    @SerializedName("count")
    private final int count;
    /**
     * Если не указан, то платеж принимается как оплата через полную предоплату
     * код 4 (полная предоплата).
     */
    @Schema(description = "Идентификатор типа оплаты, если не передан, то считается как полная предоплата (100%) \n" +
            "[документ](http://www.consultant.ru/document/cons_doc_LAW_214339/731d2f8d127e3614422af34b4ac197612bd2f64d/)",
            requiredMode = REQUIRED, example = "4", allowableValues = "1,2,3,4,5,6,7")
    @SerializedName("paymentMethod")
    private final int paymentMethod;

    /**
     * When null, getSum works the total out from price and count; when set, validate requires it
     * to be within 1 kopeck of that figure.
     */
    @Schema(description = "Итоговая сумма по строке", example = "25000")
    @SerializedName("totalSum")
    private final Long totalSum;
    @Schema(description = "Итого сумма налога (НДС) по строке", example = "25000")
    @SerializedName("totalTaxSum")
    private final Long totalTaxSum;

    /**
     * Discount price in kopecks
     */
    @Schema(description = "Итоговая сумма дисконта", example = "500")
    @SerializedName("discountSum")
    private final long discountSum;

    /**
     * Дополнительные поля
     */
    @Schema(description = "Произвольные атрибуты")
    @SerializedName("attributes")
    private final DataMoleculeDto attributes;

    /**
     * Агентские данные
     */
    @Schema(description = "Агентские данные")
    @SerializedName("agent")
    private final AgentDto agent;

    /**
     * May be null; validate recurses into each element, and convert hands the same list reference
     * to every split copy.
     */
    @Schema(description = "Вложенные элементы")
    @SerializedName("nestedItems")
    private final List<CartItemDto> nestedItems;

    public CartItemDto(ProductDto product, ProductVariationDto variation, long price, int count, int paymentMethod,
                       Long totalSum, Long totalTaxSum, long discountSum, DataMoleculeDto attributes, AgentDto agent, List<CartItemDto> nestedItems) {
        Preconditions.checkNotNull(product, "product");
        Preconditions.checkNonNegative(price, "price");
        Preconditions.checkPositive(count, "count");
        Preconditions.checkNonNegative(discountSum,"discountSum");

        // An attribute under this key requires exactly one unit, i.e. count 1000; validate repeats
        // this rule and applies the same one to the mark code key.
        if(attributes != null && attributes.hasNonBlankAtom("егаис") && count != 1000) {
            throw new IllegalArgumentException("Egais present, count must be equals 1000");
        }
        this.product = product;
        this.variation = variation;
        this.price = price;
        this.count = count;
        this.paymentMethod = paymentMethod;
        this.totalSum = totalSum;
        this.totalTaxSum = totalTaxSum;
        this.discountSum = discountSum;
        this.agent = agent;
        this.attributes = attributes;
        this.nestedItems = nestedItems;
    }
    @Schema(hidden = true)
    public long getSum() {
        // count is in thousandths, so the total is price*count/1000 rounded half up: price 5000
        // and count 1500 give 7500.
        return totalSum != null
                ? totalSum
                : Math.round(count * price * 1.0 / 1000);
    }
    @Schema(hidden = true)
    public long getAmountSum() {
        // toFiscalList splits this amount; for example, a sum of 7500 with a discount of 500 gives
        // 7000.
        return getSum() -  discountSum;
    }
    @Override
    public void validate() throws ObjectNotValidException {
        if (product == null) {
            throw new ObjectNotValidException("Product is null");
        }
        if (price < 0) {
            throw new ObjectNotValidException("Wrong price: " + price);
        }
        if (count <= 0) {
            throw new ObjectNotValidException("Wrong count: " + count);
        }
        if (discountSum < 0) {
            throw new ObjectNotValidException("Wrong discount sum: " + discountSum);
        }
        if (totalSum != null) {
            if (totalSum < 0) {
                throw new ObjectNotValidException("Wrong totalSum: " + totalSum);
            }
            // A tolerance of one kopeck absorbs rounding: price 333 and count 1500 give 499.5,
            // rounded to 500, so a supplied totalSum of 499, 500 or 501 passes.
            long tPriceCount = Math.round((count * 1.0 / 1000) * price);
            if (Math.abs(tPriceCount - totalSum) > 1) {
                throw new ObjectNotValidException("Wrong total sum=" + totalSum + ", price*count=" + tPriceCount);
            }
            // The discount may not exceed either the computed total or the supplied total, so the
            // amount sum stays non-negative.
            if(tPriceCount < discountSum || totalSum < discountSum) {
                throw new ObjectNotValidException("Wrong discount=" + discountSum + ", price*count=" + tPriceCount);
            }
        }
        if (totalTaxSum != null && totalTaxSum < 0) {
            throw new ObjectNotValidException("Wrong totalTaxSum: " + totalTaxSum);
        }
        if (attributes != null && attributes.hasNonBlankAtom("егаис") && count != 1000) {
            throw new ObjectNotValidException("Egais present, count must be equals 1000");
        }
        if (attributes != null && attributes.hasNonBlankAtom(HONEST_SIGN) && count != 1000) {
            throw new ObjectNotValidException("Mark code present, count must be equals 1000");
        }
        // Nested items are validated depth-first, and the first failure anywhere stops the whole
        // check.
        if(nestedItems != null) {
            for(CartItemDto nestedItem : nestedItems) {
                nestedItem.validate();
            }
        }
    }

    @Schema(hidden = true)
    public String getMarkCode() {
        if (attributes != null && attributes.hasNonBlankAtom(HONEST_SIGN)) {
            return attributes.getAtom(HONEST_SIGN).getValue();
        }
        return null;
    }

    @Schema(hidden = true)
    public String getName() {
        return product.getName() + (variation != null ? ", " + variation.getName() : "");
    }

    @Schema(hidden = true)
    public Double getPriceAsDouble() {
        // Converts kopecks to rubles: 5000 becomes 50.0.
        return new BigDecimal(price).movePointLeft(2).doubleValue();
    }

    @Schema(hidden = true)
    public Double getCountAsDouble() {
        // Converts thousandths to units: 1500 becomes 1.5.
        return new BigDecimal(count).movePointLeft(3).doubleValue();
    }


    /**
     * Return list of {@link CartItemDto} for printing to the fiscal device.
     * Deals with the problem when
     * {@code Math.round(price * count/1000)} cannot be
     * calculated without loss of accuracy.
     *
     * @return number of elements equals 1 or 2
     */
    @Schema(hidden = true)
    public List<CartItemDto> toFiscalList(){
        // A line with no supplied total and no discount is returned as is. Otherwise the amount
        // sum times 1000 has to be covered by whole-kopeck prices. If it divides evenly by count,
        // one line is emitted. If not, two lines at adjacent prices share the count so that their
        // totals add up exactly. The copies carry no totalSum or discount, so their getSum is
        // exact.
        final List<CartItemDto> result = new LinkedList<>();
        if(getTotalSum() == null && getDiscountSum() == 0) {
            result.add(this);
        } else {
            if ((getAmountSum() * 1000) % getCount() == 0) {
                result.add(convert(this, (getAmountSum() * 1000) / getCount(), getCount()));
            } else {
                final long sum = getAmountSum() * 1000;
                long minPrice = sum / getCount();
                int lowCount = (int) (getCount() * (minPrice + 1) - sum);
                result.add(convert(this, minPrice, lowCount));
                result.add(convert(this, minPrice + 1, getCount() - lowCount));
            }
        }
        return result;
    }

    /**
     * Copies every field except totalSum, totalTaxSum and discountSum, which the builder leaves
     * null or zero, so the copy's sum comes only from its new price and count.
     */
    private static CartItemDto convert(final CartItemDto src, final long price, final int count) {
        return new CartItemDtoBuilder(src.getProduct(), price, count)
                .setVariation(src.getVariation())
                .setPaymentMethod(src.getPaymentMethod())
                .setAgent(src.getAgent())
                .setAttributes(src.getAttributes())
                .setNestedItems(src.getNestedItems())
                .build();
    }
    /**
     * Equality and hashCode use only product, price and count, so lines that differ only in
     * discount, totals, attributes or agent compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CartItemDto that = (CartItemDto) o;
        return price == that.price &&
                count == that.count &&
                product.equals(that.product);
    }

    @Override
    public int hashCode() {
        return Objects.hash(product, price, count);
    }

    public ProductDto getProduct() {
        return product;
    }

    public ProductVariationDto getVariation() {
        return variation;
    }

    public long getPrice() {
        return price;
    }

    public int getCount() {
        return count;
    }

    public int getPaymentMethod() {
        return paymentMethod;
    }

    public Long getTotalSum() {
        return totalSum;
    }

    public Long getTotalTaxSum() {
        return totalTaxSum;
    }

    public long getDiscountSum() {
        return discountSum;
    }

    public DataMoleculeDto getAttributes() {
        return attributes;
    }

    public AgentDto getAgent() {
        return agent;
    }

    public List<CartItemDto> getNestedItems() {
        return nestedItems;
    }

    @Override
    public String toString() {
        return "CartItemDto(product=" + this.getProduct() + ", variation=" + this.getVariation() + ", price=" + this.getPrice() + ", count=" + this.getCount() + ", paymentMethod=" + this.getPaymentMethod() + ", totalSum=" + this.getTotalSum() + ", totalTaxSum=" + this.getTotalTaxSum() + ", discountSum=" + this.getDiscountSum() + ", attributes=" + this.getAttributes() + ", agent=" + this.getAgent() + ", nestedItems=" + this.getNestedItems() + ")";
    }
}
