/*
 * Rewrites an Operation's money state for refund, commission and PIN payout cases. Every method
 * rejects a null operation. Each returns early, without changes, when the operation has no Keeper,
 * except applyCommission, which checks for a SumResult instead. Most methods replace the SumResult
 * with a new one built from the keeper totals or from the old result. Most also set a new change
 * Keeper that pays back an amount with the keeper's protected flag. Several set a PIN code from
 * PinGenerator and a PIN nominal.
 */
package ru.torteza.system.util;

import ru.torteza.app.session.CashBackCard;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;

public final class OperationUtil {
    public static void resetOperation(Operation operation) {
        if (operation == null)
            throw new IllegalArgumentException("Operation не может быть null");
        Keeper keeper;
        if ((keeper = operation.getKeeper()) == null)
            return;
        // Always replaces any existing PIN code.
        operation.setPinCode(PinGenerator.generate());
        if (operation.getSumResult() != null)
            operation.setPinCodeNominal(operation.getSumResult().getOut().add(operation.getSumResult().getCommission()));
        // Keeper cash and cashless amounts, three zero sums, and the keeper total in the sixth
        // position.
        SumResult sumResult = new SumResult(
            keeper.getCashSum(), 
            keeper.getCashlessSum(), 
            new Sum(0), 
            new Sum(0), 
            new Sum(0), 
            keeper.getSum(), 
            null, 
            null);
        operation.setSumResult(sumResult);
        Keeper change = new Keeper();
        // The whole amount held by the keeper is paid back.
        change.addPayback(keeper.getSum(), keeper.isProtected());
        operation.setChange(change);
    }

    public static void applyCommission(Operation operation) {
        if (operation == null)
            throw new IllegalArgumentException("Operation не может быть null");
        SumResult sr;
        if ((sr = operation.getSumResult()) == null)
            return;
        // Out plus commission fills both the third and fourth positions and the fifth becomes
        // zero; cash, cashless, change and the commission service are carried over.
        SumResult sumResult = new SumResult(
            sr.getCash(), 
            sr.getCashLess(), 
            sr.getOut().add(sr.getCommission()), 
            sr.getOut().add(sr.getCommission()), 
            new Sum(0), 
            sr.getChange(), 
            null, 
            sr.getCommService());
        operation.setSumResult(sumResult);
        operation.setCommission(new Commission(1));
        // ORs in bit 0x100 and keeps the other flags; for example, flags 0x3 become 0x103.
        operation.setFlags(operation.getFlags() | 0x100);
    }

    public static void applyCashBack(Operation operation, Pack pack) {
        if (operation == null)
            throw new IllegalArgumentException("Operation не может быть null");
        Keeper keeper;
        if ((keeper = operation.getKeeper()) == null)
            return;
        // An existing PIN code is kept, unlike in resetOperation.
        if (operation.getPinCode() == null)
            operation.setPinCode(PinGenerator.generate());
        operation.setPinCodeNominal(keeper.getSum());
        if (pack != null)
            pack.setCbc(new CashBackCard(operation.getPinCode(), keeper.getSum()));
        SumResult sumResult = new SumResult(
            keeper.getCashSum(), 
            keeper.getCashlessSum(), 
            new Sum(0), 
            new Sum(0), 
            new Sum(0), 
            keeper.getSum(), 
            null, 
            null);
        operation.setSumResult(sumResult);
        Keeper change = new Keeper();
        change.addPayback(keeper.getSum(), keeper.isProtected());
        operation.setChange(change);
        // Zeroes the change in the pack's own sum result, so the pack no longer shows change while
        // the operation pays back the full total.
        if (pack != null && pack.getSumResult() != null)
            pack.getSumResult().setChange(new Sum(0));
    }

    /**
     * Returns true with no changes when there is no keeper. Otherwise pack must not be null, and a
     * zero out plus commission returns false without changes. For example, out 90 and commission
     * 10 set the nominal, the sixth position and the payback all to 100, with every other sum
     * zero.
     */
    public static boolean checkCashBackSum(Operation operation, Pack pack) {
        if (operation == null)
            throw new IllegalArgumentException("Operation не может быть null");
        Keeper keeper;
        if ((keeper = operation.getKeeper()) == null)
            return true;
        SumResult sr;
        if ((sr = pack.getSumResult()).getOut().add(sr.getCommission()).isEmpty())
            return false;
        if (operation.getPinCode() == null)
            operation.setPinCode(PinGenerator.generate());
        operation.setPinCodeNominal(sr.getOut().add(sr.getCommission()));
        SumResult sumResult = new SumResult(
            new Sum(0), 
            new Sum(0), 
            new Sum(0), 
            new Sum(0), 
            new Sum(0), 
            sr.getOut().add(sr.getCommission()), 
            null, 
            null);
        operation.setSumResult(sumResult);
        Keeper change = new Keeper();
        change.addPayback(sr.getOut().add(sr.getCommission()), keeper.isProtected());
        operation.setChange(change);
        return true;
    }

    /**
     * Requires an existing SumResult, whose out amount becomes both the PIN nominal and the
     * payback; the SumResult itself is not replaced.
     */
    private static void fillChangeFromOut(Operation operation) {
        if (operation == null)
            throw new IllegalArgumentException("Operation не может быть null");
        Keeper keeper;
        if ((keeper = operation.getKeeper()) == null)
            return;
        if (operation.getPinCode() == null)
            operation.setPinCode(PinGenerator.generate());
        operation.setPinCodeNominal(operation.getSumResult().getOut());
        Keeper change = new Keeper();
        change.addPayback(operation.getSumResult().getOut(), keeper.isProtected());
        operation.setChange(change);
    }

    /**
     * Also rewrites the session pack: its sum result gets the keeper total in the second and sixth
     * positions. It receives the same change Keeper object as the operation and is marked
     * cancelled. The session must have a pack.
     */
    private static void cancelToPack(Operation operation) {
        if (operation == null)
            throw new IllegalArgumentException("Operation не может быть null");
        Keeper keeper;
        if ((keeper = operation.getKeeper()) == null)
            return;
        SumResult sumResult = new SumResult(
            keeper.getCashSum(), 
            keeper.getCashlessSum(), 
            new Sum(0), 
            new Sum(0), 
            new Sum(0), 
            keeper.getSum(), 
            null, 
            null);
        operation.setSumResult(sumResult);
        Keeper change = new Keeper();
        change.addPayback(keeper.getSum(), keeper.isProtected());
        operation.setChange(change);
        Session.getInstance().getPack().setSumResult(
            new SumResult(
                new Sum(0), 
                keeper.getSum(), 
                new Sum(0), 
                new Sum(0), 
                new Sum(0), 
                keeper.getSum(), 
                null, 
                null));
        Session.getInstance().getPack().setChange(change);
        Session.getInstance().getPack().setCancel(true);
    }

    private static void applyPinDifference(Operation operation) {
        if (operation == null)
            throw new IllegalArgumentException("Operation не может быть null");
        Keeper keeper;
        if ((keeper = operation.getKeeper()) == null)
            return;
        operation.setPinCode(PinGenerator.generate());
        // The nominal comes from the old SumResult before it is replaced. For example, keeper 500
        // with previous out 300 and commission 20 gives a nominal of 320 and a payback of 180.
        if (operation.getSumResult() != null)
            operation.setPinCodeNominal(operation.getSumResult().getOut().add(operation.getSumResult().getCommission()));
        SumResult sumResult = new SumResult(
            keeper.getCashSum(), 
            keeper.getCashlessSum(), 
            new Sum(0), 
            new Sum(0), 
            new Sum(0), 
            keeper.getSum(), 
            null, 
            null);
        operation.setSumResult(sumResult);
        Keeper change = new Keeper();
        // only the part of the sum not covered by the pin code nominal is paid back
        change.addPayback(keeper.getSum().sub(operation.getPinCodeNominal()), keeper.isProtected());
        operation.setChange(change);
    }
}
