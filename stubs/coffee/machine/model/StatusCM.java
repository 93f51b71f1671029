package coffee.machine.model;

import coffee.machine.model.answer.StatusCMAnswer;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * The machine state: mode (0 off, 2 selling, 4 master, -1 no answer), status (1000 ready, 1001 fault),
 * error status and the count of drinks made.
 */
public class StatusCM {

    private final int mode;
    private final int status;
    private final int statusError;
    private final double fullness;
    private final int countDrink;
    private final int drink;

    public StatusCM(StatusCMAnswer answer) {
        this(answer.getMode(), answer.getStatus(), answer.getStatusError(), 0.0, answer.getCountDrink(), 0);
    }

    public StatusCM(int mode, int status, int statusError, double fullness, int countDrink, int drink) {
        this.mode = mode;
        this.status = status;
        this.statusError = statusError;
        this.fullness = fullness;
        this.countDrink = countDrink;
        this.drink = drink;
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

    @Override
    public String toString() {
        return "mode=" + mode + " status=" + status + " error=" + statusError + " drinks=" + countDrink;
    }
}
