package pro.obvarel.model2.sale.product;

import proguard.annotation.Keep;

/**
 * Sale details of a product from the server (see ProductDto); no code here reads its content.
 */
@Keep
public class ProductSaleInfoDto {
}
