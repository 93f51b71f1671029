package pro.obvarel.model2.ref.ad;

import proguard.annotation.Keep;

/**
 * Reference data of the point from the server (see ReferencesDto); no code here reads its
 * content.
 */
@Keep
public class AdPlayer {
}
