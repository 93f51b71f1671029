package ru.torteza.payout;

import java.util.Comparator;

import ru.torteza.hdw.dev.cpd.CashOutModule;

class CashOutModuleComparator implements Comparator<CashOutModule> {

    @Override
    public int compare(CashOutModule o1, CashOutModule o2) {
        // Ascending by priority: a lower value comes first.
        return o1.getPriority() - o2.getPriority();
    }

}
