package pro.obvarel.model.point.selfcheckout.kiosk.menu;

import proguard.annotation.Keep;

/**
 * Reference data of the point from the server (see ReferencesDto); no code here reads its
 * content.
 */
@Keep
public class KioskMenu {
}
