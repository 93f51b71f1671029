/*
 * Receipt line with an id, a name and an integer sum, optionally a tax id, and agent data set
 * after construction. Nothing is validated.
 */
package ru.torteza.hdw.dev.printer;

public class Item {
    private final int id;
    private final String name;
    private final int sum;
    private final Integer taxId;
    /**
     * Not final: null until setAgentData is called.
     */
    private AgentData agentData;

    public Item(int id, String name, int sum){
        // Passes null as the tax id, which shows only in toString since no getter returns it.
        this(id, name, sum, null);
    }

    public Item(int id, String name, int sum, Integer taxId){
        this.id = id;
        this.name = name;
        this.sum = sum;
        this.taxId = taxId;
    }

    public String getName() {
        return name;
    }

    public int getSum() {
        return sum;
    }

    public int getId() {
        return id;
    }

    public AgentData getAgentData() {
        return agentData;
    }

    public void setAgentData(AgentData agentData) {
        this.agentData = agentData;
    }

    @Override
    public String toString() {
        return "Item{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", sum=" + sum +
                ", taxId=" + taxId +
                ", agentData=" + agentData +
                '}';
    }
}
