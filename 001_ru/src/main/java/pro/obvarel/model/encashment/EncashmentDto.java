package pro.obvarel.model.encashment;

import proguard.annotation.Keep;

/**
 * A message for the point's server, passed on by the DeviceEventHandler; no code here builds or
 * reads its content.
 */
@Keep
public class EncashmentDto {
}
