package pro.obvarel.model.point.board;

import proguard.annotation.Keep;

/**
 * A message for the point's server, passed on by the DeviceEventHandler; no code here builds or
 * reads its content.
 */
@Keep
public class BoardAlarm {
}
