/*
 * A sale operation: its positions, an optional commission position, cash and cashless sums, a
 * message and an optional recipient. Every instance passes the checks in the private constructor;
 * the public constructor delegates to it with a null recipient. Positions, commission, message and
 * sums have public getters, while recipient and agent data stay private to the class.
 */
package ru.torteza.hdw.dev.printer;

import java.util.List;

/**
 * Продажная операция
 */
public final class Operation2 {
    private final List<Item2> items; //позиции
    private final Item2 commission; //комиссия
    private final int cashSum; //сумма наличными
    private final int cashlessSum; //сумма безналичными
    private final String message; //сообщение/примечание
    private final String recipient; //получатель
    private AgentData agentData;

    public Operation2(List<Item2> items, Item2 commission, String message, int cashSum, int cashlessSum) {
        this(items, commission, message, cashSum, cashlessSum, null);
    }

    /**
     * Requires a non-empty item list, two non-negative sums and a non-zero total. For example,
     * cash 0 with cashless 0 fails with "Total sum must be positive", while cash 100 with cashless
     * 0 passes. commission and message are not checked and may be null.
     */
    private Operation2(List<Item2> items, Item2 commission, String message, int cashSum, int cashlessSum, String recipient) {
        if (items == null || items.isEmpty())
            throw new IllegalArgumentException("Items is null or empty");
        if (cashSum < 0)
            throw new IllegalArgumentException("Cash sum must be great or equals zero");
        if (cashlessSum < 0)
            throw new IllegalArgumentException("Cashless sum must be great or equals zero");
        if ((cashSum + cashlessSum) == 0)
            throw new IllegalArgumentException("Total sum must be positive");
        this.items = items;
        this.commission = commission;
        this.message = message;
        this.cashSum = cashSum;
        this.cashlessSum = cashlessSum;
        this.recipient = recipient;
    }

    /**
     * Returns the list reference given at construction, so a caller's changes to that list show up
     * here.
     */
    public final List<Item2> getItems() {
        return items;
    }

    public final Item2 getCommission() {
        return commission;
    }

    public final String getMessage() {
        return message;
    }

    public final int getCashSum() {
        return cashSum;
    }

    public final int getCashlessSum() {
        return cashlessSum;
    }

    private String getRecipient() {
        return recipient;
    }

    private AgentData getAgentData() {
        return agentData;
    }

    private void setAgentData(AgentData agentData) {
        this.agentData = agentData;
    }

    /**
     * The recipient counts only if it has a non-whitespace character: "   " gives false and " A1"
     * gives true.
     */
    private boolean hasRecipient() {
        return recipient != null && !recipient.trim().isEmpty();
    }

    @Override
    public final String toString() {
        return "Operation{" + "items=" + items +
                ", commission=" + commission +
                ", cashSum=" + cashSum +
                ", cashlessSum=" + cashlessSum +
                ", message='" + message + '\'' +
                ", agentData=" + agentData +
                ", recipient='" + recipient + '\'' +
                '}';
    }
}
