package coffee.machine.model;

import coffee.machine.model.answer.StatusCMAnswer;

/**
 * Stand-in for the coffee machine vendor API: the machine's status (status code, mode, error
 * code, temperature, drinks made, block code).
 */
public class StatusCM {
    private final int status;
    private final int mode;
    private final int statusError;
    private final double temperature;
    private final int countDrink;
    private final int blockCode;

    public StatusCM(StatusCMAnswer answer) {
        this(answer.getStatus(), answer.getMode(), answer.getStatusError(), answer.getTemperature(),
                answer.getCountDrink(), answer.getBlockCode());
    }

    public StatusCM(int status, int mode, int statusError, double temperature, int countDrink, int blockCode) {
        this.status = status;
        this.mode = mode;
        this.statusError = statusError;
        this.temperature = temperature;
        this.countDrink = countDrink;
        this.blockCode = blockCode;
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

    public int getBlockCode() {
        return blockCode;
    }

    @Override
    public String toString() {
        return "status=" + status + ", mode=" + mode + ", statusError=" + statusError + ", temperature="
                + temperature + ", countDrink=" + countDrink + ", blockCode=" + blockCode;
    }
}
