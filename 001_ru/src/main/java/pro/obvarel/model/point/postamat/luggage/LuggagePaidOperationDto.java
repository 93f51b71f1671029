package pro.obvarel.model.point.postamat.luggage;

import proguard.annotation.Keep;

/**
 * A message for the point's server, passed on by the DeviceEventHandler; no code here builds or
 * reads its content.
 */
@Keep
public class LuggagePaidOperationDto {
}
