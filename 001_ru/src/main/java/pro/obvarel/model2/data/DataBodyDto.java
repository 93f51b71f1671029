package pro.obvarel.model2.data;

import proguard.annotation.Keep;

/**
 * Data from the server (see DataTreeDto); no code here builds or reads its content.
 */
@Keep
public class DataBodyDto {
}
