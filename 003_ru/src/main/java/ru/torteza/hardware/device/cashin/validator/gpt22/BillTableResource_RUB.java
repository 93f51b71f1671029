/*
 * Supplies the RUB bill table, which maps the bill type numbers 1 to 5 reported by the validator
 * to cash units. Each unit is found by face value in the RUB cash scheme registry. GptCashAcceptor
 * loads this class by name when it is built for currency "RUB".
 */
package ru.torteza.hardware.device.cashin.validator.gpt22;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;

public class BillTableResource_RUB implements BillTableProvider {

    /**
     * Built once when the class loads and shared by every instance. getBillTable hands out this
     * same map.
     */
    private static final Map<Integer, CashUnit> table= new HashMap<Integer, CashUnit>();
    
    static{
        CashSchemeRegistry registry=CashSchemeRegistry.forCurrency("RUB");
        table.put(1, registry.findBanknote(new Sum(10.0)));
        table.put(2, registry.findBanknote(new Sum(50.0)));
        table.put(3, registry.findBanknote(new Sum(100.0)));
        table.put(4, registry.findBanknote(new Sum(500.0)));
        table.put(5, registry.findBanknote(new Sum(1000.0)));
    }

    @Override
    public Map<Integer, CashUnit> getBillTable(){
        return table;
    }
}
