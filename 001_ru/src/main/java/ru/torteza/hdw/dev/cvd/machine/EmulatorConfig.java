package ru.torteza.hdw.dev.cvd.machine;

import java.util.Arrays;

import ru.torteza.hdw.dev.cvd.DispenseOperation;

/**
 * The YAML script of a card dispenser emulator: the cards it holds at start and the test cases it
 * plays in turn, one per dispense.
 */
public class EmulatorConfig {

    /**
     * One dispense: the pause before each step (s), the barcode read from the card, and the states
     * the card goes through.
     */
    public static class TestCase {
        private int pauseSec;
        private String barcode;
        private DispenseOperation.State[] states;

        public int getPauseSec() {
            return pauseSec;
        }

        public void setPauseSec(int pauseSec) {
            this.pauseSec = pauseSec;
        }

        public String getBarcode() {
            return barcode;
        }

        public void setBarcode(String barcode) {
            this.barcode = barcode;
        }

        public DispenseOperation.State[] getStates() {
            return states;
        }

        public void setStates(DispenseOperation.State[] states) {
            this.states = states;
        }

        public boolean contains(DispenseOperation.State state) {
            return states != null && Arrays.asList(states).contains(state);
        }

        @Override
        public String toString() {
            return "TestCase{pauseSec=" + pauseSec + ", barcode='" + barcode + "', states=" + Arrays.toString(states) + '}';
        }
    }

    private int cardCount;
    private TestCase[] testCases;

    public int getCardCount() {
        return cardCount;
    }

    public void setCardCount(int cardCount) {
        this.cardCount = cardCount;
    }

    public TestCase[] getTestCases() {
        return testCases;
    }

    public void setTestCases(TestCase[] testCases) {
        this.testCases = testCases;
    }

    @Override
    public String toString() {
        return "EmulatorConfig{cardCount=" + cardCount + ", testCases=" + Arrays.toString(testCases) + '}';
    }
}
