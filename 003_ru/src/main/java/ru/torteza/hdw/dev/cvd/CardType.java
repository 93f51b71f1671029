package ru.torteza.hdw.dev.cvd;

/**
 * Kind of cards a dispenser holds, as named in the dispenser machine's configuration.
 */
public class CardType {

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "CardType{type=" + type + '}';
    }
}
