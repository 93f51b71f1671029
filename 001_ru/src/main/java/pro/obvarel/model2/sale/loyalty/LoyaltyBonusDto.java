package pro.obvarel.model2.sale.loyalty;

import proguard.annotation.Keep;

/**
 * Data from the server (see LoyaltyCardDto); no code here builds or reads its content.
 */
@Keep
public class LoyaltyBonusDto {
}
