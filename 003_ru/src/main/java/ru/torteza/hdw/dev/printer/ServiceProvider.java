/*
 * Holds a service provider's inn, name and phone set, with toString as the only public view of
 * them.
 */
package ru.torteza.hdw.dev.printer;

import java.util.Set;

public final class ServiceProvider {
    private final String inn;
    private final String name;
    private final Set<String> phones;

    public ServiceProvider(String inn, String name, Set<String> phones) {
        this.inn = inn;
        this.name = name;
        // The set is stored as given, not copied, so later changes to the caller's set show in
        // this object and its toString.
        this.phones = phones;
    }

    private String getInn() {
        return inn;
    }

    private String getName() {
        return name;
    }

    private Set<String> getPhones() {
        return phones;
    }


    @Override
    public String toString() {
        return "ServiceProvider{" +
                "inn='" + inn + '\'' +
                ", name='" + name + '\'' +
                ", phones=" + phones +
                '}';
    }
}
