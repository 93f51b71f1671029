package ru.torteza.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;

class CashRouterTest {

    /** A router made for the two boxes counts a note in the cash box and a coin in the coin box. */
    @Test
    void notesGoToTheCashBoxAndCoinsToTheCoinBox(@TempDir Path dir) {
        CashBox cash = new CashBox(dir.resolve("cash.obj").toString(), DeviceClass.CashAcceptor);
        CashBox coins = new CashBox(dir.resolve("coin.obj").toString(), DeviceClass.CoinAcceptor);
        CashUnit note = new CashUnit(1, new Sum(10000), CashUnit.NOTE);
        CashUnit coin = new CashUnit(2, new Sum(1000), CashUnit.COIN);
        CashRouter router = new CashRouter(cash, coins);
        router.accept(note);
        router.accept(coin);
        assertEquals(Integer.valueOf(1), cash.getKeeper().getCashUnits().get(note));
        assertEquals(Integer.valueOf(1), coins.getKeeper().getCashUnits().get(coin));
        assertEquals(1, cash.getKeeper().getCashUnits().size());
        assertEquals(1, coins.getKeeper().getCashUnits().size());
    }
}
