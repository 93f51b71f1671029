package ru.torteza.pos;

/**
 * Class describes basic static pos settings.
 */
public class PosProperties {

    /** POS model code */
    private final String modelCode;

    /** Supports contact cards */
    private final boolean contact;

    /** Supports contactless cards */
    private final boolean contactless;

    /** Business day closing time. Value is in HHMM (24h) format */
    private final int closeDayTime;

    /**
     * Create pos setting with following parameters
     *
     * @param modelCode code of this POS model
     * @param contact is contact cards supports
     * @param contactless is contactless cards supports
     * @param closeDayTime business day closing time, 0..2359
     */
    public PosProperties(String modelCode,
                         boolean contact,
                         boolean contactless,
                         int closeDayTime) {

        // Null and empty model codes are rejected.
        if (modelCode == null || modelCode.isEmpty()) {
            throw new IllegalArgumentException("Model code is null or empty");
        }

        // At least one of contact and contactless must be true.
        if (!contact && !contactless) {
            throw new IllegalArgumentException("Pos must support at least one card type option");
        }

        // Only the numeric range 0..2359 is checked; in HHMM, 2200 means 22:00.
        if (closeDayTime < 0 || closeDayTime > 2359) {
            throw new IllegalArgumentException("Close business day time must be in 0..2359");
        }

        this.modelCode = modelCode;
        this.contact = contact;
        this.contactless = contactless;
        this.closeDayTime = closeDayTime;
    }

    public final String getModelCode() {
        return this.modelCode;
    }

    public final boolean isContact() {
        return contact;
    }

    public final boolean isContactless() {
        return contactless;
    }

    public final int getCloseDayTime() {
        return closeDayTime;
    }

    @Override
    public String toString() {
        return "PosProperties{" +
                "modelCode='" + modelCode + '\'' +
                ", contact=" + contact +
                ", contactless=" + contactless +
                ", closeDayTime='" + closeDayTime + '\'' +
                '}';
    }
}
