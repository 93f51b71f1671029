package ru.torteza.payout;

import java.util.Comparator;

import ru.torteza.hdw.dev.cpd.CashOutModule;

class CashOutModuleComparator implements Comparator<CashOutModule> {

    @Override
    public int compare(CashOutModule o1, CashOutModule o2) {
        // Ascending by priority: a lower value comes first; equal priorities are told apart by
        // identity, so the set keeps two modules of the same priority.
        int res = o1.getPriority() - o2.getPriority();
        return res != 0 ? res : Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
    }

}
