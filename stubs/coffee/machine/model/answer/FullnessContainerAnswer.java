package coffee.machine.model.answer;

/**
 * Stand-in for the coffee machine vendor API: how full one container is.
 */
public class FullnessContainerAnswer extends Answer {
    private final int container;
    private final double fullness;

    public FullnessContainerAnswer(int blockCode, int container, double fullness) {
        super(blockCode);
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
