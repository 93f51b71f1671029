/*
 * Names int byte values for the reader's commands and queries as private static fields of a final
 * class with no methods. Several names share one value, such as 0x30 or 0x31, so a code alone does
 * not tell which name it belongs to.
 */
package ru.torteza.hardware.crd.creator310;

final class CommandCodes {

    /**
     * Stored as int, matching the int cmd and param that PacketTransport.transact accepts and
     * narrows to a byte.
     */
    private static int capCom = 0x59;
    private static int capTxt = 0x4E;
    private static int query = 0x45;
    private static int cDestub = 0x30;
    private static int cStart = 0x31;
    private static int attr = 0x32;
    private static int control = 0x30;
    private static int cErase = 0x31;
    private static int cVersion = 0x30;
    private static int cName = 0x31;
    private static int qState = 0x31;
    private static int qStatus = 0x32;
    private static int cFormat = 0x33;
    private static int cSetTrack = 0x34;
    private static int cGetTracks = 0x30;
    private static int cSetDET = 0x31;
    private static int cGetDET = 0x32;
    private static int cFeedIn = 0x33;
    private static int cFeedOut = 0x2F;
    private static int cPartialEject = 0x30;
    private static int cFlip = 0x31;
    private static int cInfo = 0x32;
    private static int cRead = 0x33;
    private static int cWrite = 0x30;
    private static int cActivate = 0x31;
    private static int qCardStatus = 0x33;
    private static int qCloseIcc = 0x32;
    private static int cTestConn = 0x2E;
    private static int cTestPl1 = 0x31;
    private static int cTestIcc = 0x30;
    private static int cTestMag = 0x31;
    private static int cTestLed = 0x32;
    private static int tt1 = 0x33;
}
