/*
 * Decodes one event byte, plus an optional parameter byte, into an activity class, a channel, a
 * routing value and a parameter. The class is chosen by the highest set bit among 0x80, 0x40 and
 * 0x20, or is 0 when none is set. Apart from getActivityType, each getter returns its field only
 * for the classes where that field was decoded and returns -1 otherwise, so callers check the
 * class or test for -1. Equality and hashing cover all four fields.
 */
package ru.torteza.hardware.device.cashin.coin;

public final class CoinAcceptorStatus {

    private static int typeBit7 = 0x80; //  1000 0000
    private static int typeBit6 = 0x40; //  0100 0000
    private static int typeBit5 = 0x20; //  0010 0000
    // 0 - 1 - 2 - 3 - 4 - 5 - 6 - 7 - 8 - 9 - 10- 11- 12- 13 - subType
    private static int type0 = 0; //  0000 0000
    private static int type1 = 1; //  0000 0001
    private static int type2 = 2; //  0000 0010
    private static int type3 = 3; //  0000 0011
    private static int type4 = 4; //  0000 0100
    private static int type5 = 5; //  0000 0101
    private static int type6 = 6; //  0000 0110
    private static int type7 = 7; //  0000 0111
    private static int type8 = 8; //  0000 1000
    private static int type9 = 9; //  0000 1001
    private static int type10 = 10; // 0000 1010
    private static int type11 = 11; // 0000 1011
    private static int type12 = 12; // 0000 1100
    private static int type13 = 13; // 0000 1101
    // subType
    // 0 - 1 - 2 - 3
    private static int subType0 = 0; // 0000 0000
    private static int subType1 = 1; // 0000 0001
    private static int subType2 = 2; // 0000 0010
    private static int subType3 = 3; // 0000 0011
    /**
     * Both constants fall in class 0: 0x02 gives coin type 2 and 0x0B gives coin type 11. The
     * second argument is discarded for that class.
     */
    public static final CoinAcceptorStatus DEFAULT_STATUS = new CoinAcceptorStatus(0x02, 0x02);
    public static final CoinAcceptorStatus ALT_STATUS = new CoinAcceptorStatus(0x0B, 0x0B);

    private final int activityType;
    private final int channel;
    private final int routing;
    private final int parameter;

    /** Разбирает байт активности по старшим битам */
    public CoinAcceptorStatus(int activityType, int param) {
        // Bit 7 is tested first, so 0xB3 gives class 0x80 with channel 3 and routing 3, taken from
        // bits 4 to 6. Since only masked bits are read, a sign-extended byte such as (byte) 0xB3
        // decodes the same way.
        if ((activityType & typeBit7) != 0) {
            this.activityType = typeBit7;
            this.channel = activityType & 0x0F;
            this.routing = (activityType & 0x70) >> 4;
            this.parameter = param;
        } else if ((activityType & typeBit6) != 0) {
            this.activityType = typeBit6;
            this.channel = activityType & 0x0F;
            // For class 0x40 only bits 4 and 5 form the routing, so 0x53 gives channel 3 and
            // routing 1.
            this.routing = (activityType & 0x30) >> 4;
            this.parameter = param;
        } else if ((activityType & typeBit5) != 0) {
            this.activityType = typeBit5;
            // Class 0x20 keeps the five low bits as the channel (0 to 31) and zeroes the
            // parameter, so 0x35 gives channel 21.
            this.channel = activityType & 0x1F;
            this.routing = 0;
            this.parameter = 0;
        } else {
            this.activityType = 0;
            // Class 0 stores the input unmasked as the channel, so 0x07 gives coin type 7.
            this.channel = activityType;
            this.routing = 0;
            this.parameter = 0;
        }
    }

    public final int getActivityType() {
        return this.activityType;
    }

    public final int getSorter() {
        // The routing value is exposed here only for class 0x80, while getRouting exposes it only
        // for class 0x40.
        if (this.activityType == typeBit7) {
            return this.routing;
        } else {
            return -1;
        }
    }

    public final int getChannel() {
        if ((this.activityType == typeBit7) ||
                (this.activityType == typeBit6)) {
            return this.channel;
        } else {
            return -1;
        }
    }

    private int getParameter() {
        if ((this.activityType == typeBit7) ||
                (this.activityType == typeBit6)) {
            return this.parameter;
        } else {
            return -1;
        }
    }

    public final int getRouting() {
        if (this.activityType == typeBit6) {
            return this.routing;
        } else {
            return -1;
        }
    }

    public final int getCoinType() {
        if (this.activityType == 0) {
            return this.channel;
        } else {
            return -1;
        }
    }

    public final int getTubeType() {
        if (this.activityType == typeBit5) {
            return this.channel;
        } else {
            return -1;
        }
    }

    @Override
    public final int hashCode() {
        int hash = 7;
        // Folds the four fields with factor 97, matching the fields compared in equals.
        hash = 97 * hash + this.activityType;
        hash = 97 * hash + this.channel;
        hash = 97 * hash + this.routing;
        hash = 97 * hash + this.parameter;
        return hash;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final CoinAcceptorStatus other = (CoinAcceptorStatus) obj;
        if (this.activityType != other.activityType) {
            return false;
        }
        if (this.channel != other.channel) {
            return false;
        }
        if (this.routing != other.routing) {
            return false;
        }
        if (this.parameter != other.parameter) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        // Channel, routing and parameter are labelled x, y and z in this output.
        return "CoinAcceptorMDBStatus{" +
                "activityType=" + activityType +
                ", x=" + channel +
                ", y=" + routing +
                ", z=" + parameter +
                '}';
    }

}
