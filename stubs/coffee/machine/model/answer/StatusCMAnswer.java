package coffee.machine.model.answer;

/**
 * Stand-in for the coffee machine vendor API: the machine's status.
 */
public class StatusCMAnswer extends Answer {
    private final int status;
    private final int mode;
    private final int statusError;
    private final double temperature;
    private final int countDrink;

    public StatusCMAnswer(int blockCode, int status, int mode, int statusError, double temperature, int countDrink) {
        super(blockCode);
        this.status = status;
        this.mode = mode;
        this.statusError = statusError;
        this.temperature = temperature;
        this.countDrink = countDrink;
    }

    public int getStatus() {
        return status;
    }

    public int getMode() {
        return mode;
    }

    public int getStatusError() {
        return statusError;
    }

    public double getTemperature() {
        return temperature;
    }

    public int getCountDrink() {
        return countDrink;
    }
}
