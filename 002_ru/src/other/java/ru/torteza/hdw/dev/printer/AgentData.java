/*
 * Validated value object describing agent details for a receipt item or operation. Its
 * constructor, visible only in this package, insists on a transfer operator or at least one
 * pay-operator phone, at least one agent phone, and a non-empty description. The lists are stored
 * as passed, without copying.
 */
package ru.torteza.hdw.dev.printer;

import java.util.List;

public class AgentData {
    private final RuLaw54.AgentType agentType;
    private final Company transferOperator;
    private final List<String> payOperatorPhones;
    private final List<String> agentPhones;
    private final ServiceProvider provider;
    private final String description;

    AgentData(RuLaw54.AgentType agentType,
              Company transferOperator,
              List<String> payOperatorPhones,
              List<String> agentPhones,
              ServiceProvider provider,
              String description){
        // Either source suffices: a null operator with phones ["1"] passes, and a present operator
        // with null phones passes; only both missing fails.
        if (transferOperator==null && (payOperatorPhones == null || payOperatorPhones.isEmpty())){
            throw new IllegalArgumentException("Transfer operator or pay operator phones should be specified");
        }
        if (agentPhones == null || agentPhones.isEmpty()){
            throw new IllegalArgumentException("Agent phones should be specified");
        }
        if (description == null || description.isEmpty()){
            throw new IllegalArgumentException("Description should be specified");
        }
        // agentType and provider are not checked and may be null.
        this.agentType = agentType;
        this.transferOperator = transferOperator;
        this.payOperatorPhones = payOperatorPhones;
        this.agentPhones = agentPhones;
        this.provider = provider;
        this.description = description;
    }

    public Company getTransferOperator() {
        return transferOperator;
    }

    public List<String> getPayOperatorPhones() {
        return payOperatorPhones;
    }

    public List<String> getAgentPhones() {
        return agentPhones;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Prints four of the six fields; agentType and provider are not shown.
     */
    @Override
    public String toString() {
        return "AgentData{" +
                "transferOperator=" + transferOperator +
                ", payOperatorPhones=" + payOperatorPhones +
                ", agentPhones=" + agentPhones +
                ", description='" + description + '\'' +
                '}';
    }
}
