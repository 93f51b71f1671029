package coffee.machine.model.answer;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * The machine state: mode (0 off, 2 selling, 4 master), status (1000 ready, 1001 fault, other values a
 * drink in progress), error status and the count of drinks made.
 */
public class StatusCMAnswer extends Answer {

    private final int mode;
    private final int status;
    private final int statusError;
    private final int countDrink;

    public StatusCMAnswer(int mode, int status, int statusError, int countDrink) {
        super(0);
        this.mode = mode;
        this.status = status;
        this.statusError = statusError;
        this.countDrink = countDrink;
    }

    public int getMode() {
        return mode;
    }

    public int getStatus() {
        return status;
    }

    public int getStatusError() {
        return statusError;
    }

    public int getCountDrink() {
        return countDrink;
    }
}
