/*
 * Checks that the process name on a menu item's service picks the processing module, and that an
 * unrecognised name returns the module passed in.
 */
package ru.torteza.module;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import ru.torteza.module.processing.SmartcardProcessingModule;
import ru.torteza.module.processing.SmsAgreeModule;
import ru.torteza.module.processing.VirtualProcessingModule;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceModules;

class PaymentModuleFactoryTest {

    /**
     * Builds the chain of menu item, service 1 and service modules, with only the process name
     * set.
     */
    private static MenuItem itemWithProcess(String process) {
        ServiceModules modules = new ServiceModules();
        modules.setProcess(process);
        Service service = new Service(1);
        service.setModules(modules);
        MenuItem item = new MenuItem();
        item.setService(service);
        return item;
    }

    @Test
    void processNamesPickTheirModules() {
        assertInstanceOf(VirtualProcessingModule.class,
                PaymentModuleFactory.selectProcessModule(null, itemWithProcess("virtual"), null));
        assertInstanceOf(SmartcardProcessingModule.class,
                PaymentModuleFactory.selectProcessModule(null, itemWithProcess("SmartCardProcessingModule"), null));
    }

    @Test
    void unknownProcessNameKeepsTheDefault() {
        SmsAgreeModule current = PaymentModuleFactory.selectProcessModule(null, itemWithProcess("virtual"), null);
        // Names match case-sensitively. "Virtual" is not recognised, so the very same current
        // instance comes back rather than a new module.
        assertSame(current, PaymentModuleFactory.selectProcessModule(null, itemWithProcess("Virtual"), current));
    }
}
