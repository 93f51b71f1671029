/*
 * Builds a ServiceProvider from a required INN and name plus any number of phone numbers. The
 * constructor rejects a null or empty INN or name. Phones collect in a set, so duplicates are
 * stored once, and each add method returns the builder for chaining.
 */
package ru.torteza.hdw.dev.printer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ServiceProviderBuilder {
	private String inn;
	private String name;
	/**
	 * A HashSet keeps each distinct number once and does not keep insertion order.
	 */
	private Set<String> phones = new HashSet<String>();

	public ServiceProviderBuilder(String inn, String name) {
		if (inn == null || inn.isEmpty()) {
			throw new IllegalArgumentException("Inn is empty");
		}
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("Name is empty");
		}
		this.inn = inn;
		this.name = name;

	}

	/**
	 * A null collection makes HashSet.addAll throw NullPointerException.
	 */
	public ServiceProviderBuilder addPhones(Collection<String> phones) {
		this.phones.addAll(phones);
		return this;
	}

	public ServiceProviderBuilder addPhone(String phone) {
		this.phones.add(phone);
		return this;
	}

	public ServiceProvider createServiceProvider() {
		return new ServiceProvider(inn, name, phones);
	}
}
