package ru.torteza.hdw.dev.cvd;

/**
 * How many cards the main box and the reject box of a dispenser hold, as configured.
 */
public class Capacity {

    private int main;
    private int reject;

    public int getMain() {
        return main;
    }

    public void setMain(int main) {
        this.main = main;
    }

    public int getReject() {
        return reject;
    }

    public void setReject(int reject) {
        this.reject = reject;
    }

    @Override
    public String toString() {
        return "Capacity{main=" + main + ", reject=" + reject + '}';
    }
}
