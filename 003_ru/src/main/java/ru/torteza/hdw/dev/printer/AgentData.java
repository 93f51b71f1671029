/*
 * Holds the payment-agent details for a sale. It can be built in two ways. The public constructor
 * takes an agent type code and an AgentInfo from the server, and leaves the operator, phone and
 * description fields null. The private constructor instead checks and stores the operator, phone
 * and description data. toString prints every details field, and adds the type code and agent info
 * only when agentInfo is set, so the output shows which way the object was built.
 */
package ru.torteza.hdw.dev.printer;

import java.util.List;

/**
 * Данные платежного агента
 */
public final class AgentData {
    /**
     * Кредитная организация, выполняющая перевод
     */
    private final Company transferOperator;
    /**
     * Телефоны оператора по приему платежей
     */
    private final List<String> payOperatorPhones;
    /**
     * Телефоны агента
     */
    private final List<String> agentPhones;
    /**
     * Описание
     */
    private final String description;

    private RuLaw54.AgentType agentType;
    private ServiceProvider provider;
    /**
     * Агент по данным сервера: тип (код признака агента) и сведения об агенте
     */
    private int agentTypeCode;
    private AgentInfo agentInfo;

    /**
     * Rejects a null AgentInfo before any field is set. The four final details fields are set to
     * null because every constructor must assign each final field once. agentTypeCode is stored
     * without any range check.
     */
    public AgentData(int agentTypeCode, AgentInfo agentInfo) {
        if (agentInfo == null) throw new IllegalArgumentException("Agent info should be specified");
        this.transferOperator = null;
        this.payOperatorPhones = null;
        this.agentPhones = null;
        this.description = null;
        this.agentTypeCode = agentTypeCode;
        this.agentInfo = agentInfo;
    }

    /**
     * Checks run in this order. Either a transfer operator or a non-empty list of pay operator
     * phones must be given. Agent phones and the description must then be non-empty. For example,
     * a null operator with an empty phone list fails at the first check, even if the agent phones
     * are valid.
     */
    private AgentData(RuLaw54.AgentType agentType, Company transferOperator, List<String> payOperatorPhones,
                      List<String> agentPhones, ServiceProvider provider, String description) {
        if (transferOperator == null && (payOperatorPhones == null || payOperatorPhones.isEmpty()))
            throw new IllegalArgumentException("Transfer operator or pay operator phones should be specified");
        if (agentPhones == null || agentPhones.isEmpty())
            throw new IllegalArgumentException("Agent phones should be specified");
        if (description == null || description.isEmpty())
            throw new IllegalArgumentException("Description should be specified");
        this.transferOperator = transferOperator;
        this.payOperatorPhones = payOperatorPhones;
        this.agentPhones = agentPhones;
        this.description = description;
    }

    private Company getTransferOperator() {
        return transferOperator;
    }

    private List<String> getPayOperatorPhones() {
        return payOperatorPhones;
    }

    private List<String> getAgentPhones() {
        return agentPhones;
    }

    private String getDescription() {
        return description;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("AgentData{");
        sb.append("transferOperator=").append(transferOperator);
        sb.append(", payOperatorPhones=").append(payOperatorPhones);
        sb.append(", agentPhones=").append(agentPhones);
        sb.append(", description='").append(description).append('\'');
        // agentInfo is non-null only for objects built by the public constructor, so only those
        // print the type code and agent info.
        if (agentInfo != null) sb.append(", agentType=").append(agentTypeCode).append(", agentInfo=").append(agentInfo);
        sb.append('}');
        return sb.toString();
    }
}
