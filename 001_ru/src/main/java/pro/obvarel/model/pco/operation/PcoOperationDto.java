package pro.obvarel.model.pco.operation;

import proguard.annotation.Keep;

/**
 * A message for the point's server, sent by PcoOperationItem; no code here builds or reads its
 * content.
 */
@Keep
public class PcoOperationDto {
}
