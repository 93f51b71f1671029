package ru.torteza.hdw.dev.cvd.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.hdw.dev.cvd.Capacity;
import ru.torteza.hdw.dev.cvd.CardDispenserDriver;
import ru.torteza.hdw.dev.cvd.CardDispenserRegistry;
import ru.torteza.hdw.dev.cvd.CardType;
import ru.torteza.hdw.dev.cvd.DispenseOperation.State;
import ru.torteza.hdw.dev.cvd.DispenserConfiguration;
import ru.torteza.hdw.dev.cvd.Dispensing;

class EmulatorMachineTest {

    @TempDir
    Path dir;

    @Test
    void emulatedDispenserIssuesTheCardWithItsBarcodeAndCountsIt() throws Exception {
        EmulatorConfig.TestCase taken = new EmulatorConfig.TestCase();
        taken.setBarcode("777");
        taken.setStates(new State[] {State.CardIssued, State.CardTaken});
        EmulatorConfig emulator = new EmulatorConfig();
        emulator.setCardCount(5);
        emulator.setTestCases(new EmulatorConfig.TestCase[] {taken});
        CardType troika = new CardType();
        troika.setType("troika");
        Capacity capacity = new Capacity();
        capacity.setMain(100);
        CardDispenserDriver driver = CardDispenserRegistry.create(new DispenserConfiguration(
                "emulator", null, 0, troika, capacity, new Dispensing(), null, null, emulator));
        DispenserMachine machine = new DispenserMachine(List.of(driver), List.of(), dir.resolve("counts.json").toFile());
        driver.getThreads().forEach(Thread::start);
        try {
            for (int i = 0; i < 250 && !driver.getDispenser().isOk(); i++) Thread.sleep(20);

            BlockingQueue<DispenserJob.DispenserEvent> events = new LinkedBlockingQueue<>();
            machine.dispense(new DispenserJob(null, "troika", null, events::add));

            DispenserJob.DispenserEvent issued = events.poll(10, TimeUnit.SECONDS);
            assertEquals(DispenserJob.Event.Issued, issued.getEvent());
            assertEquals("777", issued.getBarcode());
            assertEquals(DispenserJob.Event.Taken, events.poll(10, TimeUnit.SECONDS).getEvent());
            // one card out of the main box
            assertTrue(machine.getStatus().getDispensers().get(0).toString().contains("count=-1"), machine.getStatus().toString());
        } finally {
            driver.getThreads().forEach(Thread::interrupt);
        }
    }

    @Test
    void aCutOffCounterFileGivesEmptyCounts() throws Exception {
        File file = dir.resolve("counts.json").toFile();
        Files.writeString(file.toPath(), "{\"counts\": [[");
        assertTrue(new CounterStorage(file).getCounts().getCounts().isEmpty());
    }
}
