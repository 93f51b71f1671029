/*
 * Collects phones for a service provider whose inn and name are checked up front, then creates a
 * ServiceProvider from them.
 */
package ru.torteza.hdw.dev.printer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class ServiceProviderBuilder {
    private String inn;
    private String name;
    /**
     * A HashSet, so adding the same phone string twice keeps one copy.
     */
    private Set<String> phones = new HashSet<>();

    private ServiceProviderBuilder(String inn, String name) {
        // Both inn and name must be non-null and non-empty, or the constructor throws
        // IllegalArgumentException.
        if (inn == null || inn.isEmpty()) {
            throw new IllegalArgumentException("Inn is empty");
        }

        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Name is empty");
        }
        this.inn = inn;
        this.name = name;
    }

    private ServiceProviderBuilder addPhones(Collection<String> phones) {
        this.phones.addAll(phones);
        return this;
    }

    private ServiceProviderBuilder addPhone(String phone) {
        this.phones.add(phone);
        return this;
    }

    private ServiceProvider build() {
        // Passes this builder's own set, so phones added after build also appear in the already
        // built ServiceProvider.
        return new ServiceProvider(inn, name, phones);
    }
}
