/*
 * Payment operation built from receipt items, an optional commission item, a message, cash and
 * cashless sums and an optional recipient. The constructor rejects an empty item list and sums
 * that are negative or add up to zero. Agent data is attached later by a setter.
 */
package ru.torteza.hdw.dev.printer;

import java.util.List;

public class Operation {
    private final List<Item> items;
    private final Item commission;
    private final int cashSum;
    private final int cashlessSum;
    private final String message;
    private final String recipient;
    /**
     * Not set by either constructor, so it stays null until setAgentData is called.
     */
    private AgentData agentData;

    public Operation(List<Item> items, Item commission, String message, int cashSum, int cashlessSum) {
        // Passes a null recipient, so hasRecipient returns false.
        this(items, commission, message, cashSum, cashlessSum, null);
    }

    /**
     * commission, message and recipient are stored without checks and may be null.
     */
    public Operation(List<Item> items, Item commission, String message, int cashSum, int cashlessSum, String recipient) {
        if (items == null || items.isEmpty()){
            throw new IllegalArgumentException("Items is null or empty");
        }
        if (cashSum<0){
            throw new IllegalArgumentException("Cash sum must be great or equals zero");
        }
        if (cashlessSum<0){
            throw new IllegalArgumentException("Cashless sum must be great or equals zero");
        }
        // Both sums are already non-negative here, so this rejects only 0 and 0; cash 100 with
        // cashless 0 passes.
        if ((cashSum + cashlessSum)==0){
            throw new IllegalArgumentException("Total sum must be positive");
        }
        this.items = items;
        this.commission = commission;
        this.message = message;
        this.cashSum = cashSum;
        this.cashlessSum = cashlessSum;
        this.recipient = recipient;
    }

    public List<Item> getItems() {
        return items;
    }

    public Item getCommission() {
        return commission;
    }

    public String getMessage() {
        return message;
    }

    public int getCashSum() {
        return cashSum;
    }

    public int getCashlessSum() {
        return cashlessSum;
    }

    public String getRecipient() {
        return recipient;
    }

    public AgentData getAgentData() {
        return agentData;
    }

    public void setAgentData(AgentData agentData) {
        this.agentData = agentData;
    }

    public boolean hasRecipient(){
        // A recipient made only of whitespace counts as absent.
        return recipient != null && !recipient.trim().isEmpty();
    }

    @Override
    public String toString() {
        return "Operation{" +
                "items=" + items +
                ", commission=" + commission +
                ", cashSum=" + cashSum +
                ", cashlessSum=" + cashlessSum +
                ", message='" + message + '\'' +
                ", agentData=" + agentData +
                ", recipient='" + recipient + '\'' +
                '}';
    }
}
