package snack.machine.model;

/*
 * Stand-in for the snack machine vendor library (not available): answers of the machine.
 */
public class Answer {

    /**
     * The answer to a dispense request: the slot, the count asked for and a result code (0 is
     * done). A dispense gives two answers: the first for accepting the request, the second for
     * the dispensing itself.
     */
    public static class ResNumCntAnswer {

        private final int number;
        private final int count;
        private final int result;

        public ResNumCntAnswer(int number, int count, int result) {
            this.number = number;
            this.count = count;
            this.result = result;
        }

        public int getNumber() {
            return number;
        }

        public int getCount() {
            return count;
        }

        public int getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "ResNumCnt[" + number + "," + count + "," + result + "]";
        }
    }
}
