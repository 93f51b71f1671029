/*
 * Keeps an agent's tax number, name and phones in final fields and exposes them only through
 * toString; the phone set is stored as passed, not copied.
 */
package ru.torteza.hdw.dev.printer;

import java.util.Set;

/**
 * Сведения об агенте для чека: ИНН, наименование и телефоны.
 */
public final class AgentInfo {
    private final String taxNumber;
    private final String name;
    private final Set<String> phones;

    public AgentInfo(String taxNumber, String name, Set<String> phones) {
        this.taxNumber = taxNumber;
        this.name = name;
        this.phones = phones;
    }

    @Override
    public String toString() {
        return "AgentInfo{taxNumber='" + taxNumber + "', name='" + name + "', phones=" + phones + '}';
    }
}
