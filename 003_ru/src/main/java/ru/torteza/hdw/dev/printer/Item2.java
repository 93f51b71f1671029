/*
 * One position of a sale: its number, name, sum and an optional tax id, all fixed at construction.
 * Agent data is the only mutable part and is attached afterwards through its setter. toString
 * prints every field, including a null agentData.
 */
package ru.torteza.hdw.dev.printer;

/**
 * Позиция из продажной операции
 */
public final class Item2 {
    private final int id; // Номер позиции
    private final String name; //Наименование позиции
    private final int sum; // Сумма
    private final Integer taxId;
    private AgentData agentData;

    /**
     * Delegates with a null tax id, which toString then prints as "taxId=null".
     */
    private Item2(int id, String name, int sum) {
        this(id, name, sum, null);
    }

    /**
     * Nothing is checked here: id and sum accept any int, including negative values, and the name
     * may be null.
     */
    private Item2(int id, String name, int sum, Integer taxId) {
        this.id = id;
        this.name = name;
        this.sum = sum;
        this.taxId = taxId;
    }

    private String getName() {
        return name;
    }

    private int getSum() {
        return sum;
    }

    private int getId() {
        return id;
    }

    private AgentData getAgentData() {
        return agentData;
    }

    private void setAgentData(AgentData agentData) {
        this.agentData = agentData;
    }

    @Override
    public final String toString() {
        return "Item{" + "id=" + id +
                ", name='" + name + '\'' +
                ", sum=" + sum +
                ", taxId=" + taxId +
                ", agentData=" + agentData +
                '}';
    }
}
