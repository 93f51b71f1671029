package pro.obvarel.model2.sale.payment.ext;

import proguard.annotation.Keep;

/**
 * An outside payment instrument from the server (see ExtPaymentReserveRequestDto); no code here
 * builds or reads its content.
 */
@Keep
public class ExtPaymentInstrumentDto {
}
