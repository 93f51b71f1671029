package pro.obvarel.model2.mq.queue;

import proguard.annotation.Keep;

/**
 * Data from the server (see ClientCreationDto); no code here builds or reads its content.
 */
@Keep
public class ManagerDto {
}
