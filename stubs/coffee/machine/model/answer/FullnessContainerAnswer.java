package coffee.machine.model.answer;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * How full one ingredient container is.
 */
public class FullnessContainerAnswer extends Answer {

    private final int container;
    private final double fullness;

    public FullnessContainerAnswer(int container, double fullness) {
        super(0);
        this.container = container;
        this.fullness = fullness;
    }

    public int getContainer() {
        return container;
    }

    public double getFullness() {
        return fullness;
    }
}
