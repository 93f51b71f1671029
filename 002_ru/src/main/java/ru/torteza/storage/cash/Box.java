/*
 * Defines one cash box: its id and configuration, queries for its counts in three forms, and
 * operations that add, refill, withdraw, transfer, empty and reset its content. Add, refill and
 * empty declare WrongOperationException, while getPhysicalBox links the box to its device side.
 */
package ru.torteza.storage.cash;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hardware.currency.set.Keeper;

public interface Box {

    short getId();

    BoxInfo getBoxInfo();

    Set<Denomination> getSupportedDenominations();

    Map<Denomination, Integer> getCounts();

    DenominationSet getCountsEx();

    Keeper getKeeper();

    boolean isEmpty();

    void add(Denomination denomination, int count) throws WrongOperationException;

    void refill(Map<Denomination, Integer> counts) throws WrongOperationException;

    void refill(Denomination den, int count) throws WrongOperationException;

    void withdraw(Map<Denomination, Integer> counts);

    void transferTo(Box box);

    Date getLastRefill();

    Collection empty() throws WrongOperationException;

    Date getLastEmpty();

    void reset(DenominationSet counts, Date lastEmpty, Date lastRefill);

    PhysicalBox getPhysicalBox();
}
