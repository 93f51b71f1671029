package coffee.machine.api;

import java.io.IOException;

import coffee.machine.model.answer.Answer;

/**
 * Stand-in for the coffee machine vendor API (not available here): there is no coffee machine, so
 * connecting fails and every request reports that the machine is not connected.
 */
public class CoffeeMachineAPI {
    private final String host;
    private final int port;

    public CoffeeMachineAPI(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public boolean isConnected() {
        return false;
    }

    public void connect() throws IOException {
        throw new IOException("No coffee machine at " + host + ":" + port);
    }

    private Answer notConnected() throws IOException {
        throw new IOException("Coffee machine not connected");
    }

    public Answer getRecipeDrink(int drink) throws IOException {
        return notConnected();
    }

    public Answer getStatus() throws IOException {
        return notConnected();
    }

    public Answer getVersionData() throws IOException {
        return notConnected();
    }

    public Answer changeMode(int mode) throws IOException {
        return notConnected();
    }

    public Answer getFullnessContainer(int container) throws IOException {
        return notConnected();
    }

    public Answer updateFullness(int container, double fullness) throws IOException {
        return notConnected();
    }

    public Answer isReadyForPrepare(int drink, int sugar) throws IOException {
        return notConnected();
    }

    public Answer makeDrink(int drink, int sugar, int topping, int needCup) throws IOException {
        return notConnected();
    }

    public Answer isNeedCupAsks() throws IOException {
        return notConnected();
    }

    public Answer getTopping(int topping) throws IOException {
        return notConnected();
    }
}
