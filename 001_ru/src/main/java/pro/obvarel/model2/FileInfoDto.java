package pro.obvarel.model2;

import proguard.annotation.Keep;

/**
 * Data from the server (see AdMaterialDto); no code here builds or reads its content.
 */
@Keep
public class FileInfoDto {
}
