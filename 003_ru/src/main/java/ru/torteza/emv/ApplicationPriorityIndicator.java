package ru.torteza.emv;

/**
 * Application Priority Indicator (tag 87): bit 8 asks for cardholder confirmation, bits 4-1 hold
 * the priority order, 1 the highest and 0 none assigned.
 */
public class ApplicationPriorityIndicator {

    private final byte value;

    public ApplicationPriorityIndicator(byte value) {
        this.value = value;
    }

    public boolean isPriorityAssigned() {
        return (value & 0x0F) != 0;
    }

    public boolean isConfirmationRequired() {
        return (value & 0x80) != 0;
    }

    /**
     * The priority as a rank where larger is preferred: order 1 gives 15, order 15 gives 1, none 0.
     */
    public int getSelectionPriority() {
        int order = value & 0x0F;
        return order == 0 ? 0 : 16 - order;
    }
}
