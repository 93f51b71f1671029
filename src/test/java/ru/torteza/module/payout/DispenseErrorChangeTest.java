/*
 * Calls reset on a HopperCallback of a PayoutModuleDispatcher whose environment and pack are set
 * by reflection, then reads the payback type and the card nominal that the pack holds afterwards.
 * The context and the processing module are proxies that return null from every call, so only the
 * pack's sum result and its change shape the outcome.
 */
package ru.torteza.module.payout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.module.input.Environment;
import ru.torteza.module.processing.SmsAgreeModule;
import ru.torteza.service.comission.SumResult;
import ru.torteza.skin.smoke.HeadlessSkin;

/**
 * Change paid in cash: the dispenser gave notes, then the hopper failed; the PIN card carries only
 * the change the notes left.
 */
class DispenseErrorChangeTest {

    @Test
    void theCardAfterAHopperErrorHoldsOnlyWhatTheNotesLeft(@TempDir Path home) throws Exception {
        String terminalDir = HeadlessSkin.install(home);
        try {
            // Every AppContext method returns null, so the dispatcher gets a context with no real
            // services behind it.
            AppContext ctx = (AppContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {AppContext.class}, (p, m, a) -> null);
            PayoutModuleDispatcher payout = new PayoutModuleDispatcher(ctx);
            Pack pack = new Pack();
            // A sum result of 300 with two amounts of 150; the assertion message treats 150 as the
            // change that was owed.
            pack.setSumResult(new SumResult(new Sum(300.0), new Sum(), new Sum(), new Sum(150.0), new Sum(),
                    new Sum(150.0), null, null));
            Keeper notes = new Keeper();
            // One 100 note is recorded as the change the dispenser already gave.
            notes.addCash(new CashUnit(3, new Sum(100.0), CashUnit.NOTE), 1);
            pack.setChange(notes);
            Environment env = new Environment();
            env.setProcessingModule((SmsAgreeModule) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {SmsAgreeModule.class}, (p, m, a) -> null));
            // environment and pack are private fields; the loop sets each one by name, pack to the
            // pack and environment to env.
            for (String name : new String[] {"environment", "pack"}) {
                Field f = PayoutModuleDispatcher.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(payout, "pack".equals(name) ? pack : env);
            }

            // HopperCallback is an inner class, so it is created on this dispatcher instance and
            // works with that instance's fields.
            payout.new HopperCallback().reset();

            assertEquals(1, pack.getPaybackType());
            // The card holds 150 - 100 = 50.
            assertEquals(new Sum(50.0), pack.getCbc().getNominal(), "150 of change less the 100 note given");
        } finally {
            HeadlessSkin.remove(terminalDir);
        }
    }
}
