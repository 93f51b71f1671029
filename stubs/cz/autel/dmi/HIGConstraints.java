package cz.autel.dmi;

/*
 * Stand-in for the HIGLayout library's cell constraints (the library is not on Maven Central):
 * a cell position (row, column, 1-based), a span in cells and an alignment string whose letters
 * l, r, t, b attach the component to those cell edges ("lr" stretches it across, no letter
 * centres it). Only what org.syvovio.gui calls.
 */
public class HIGConstraints {

    int row = 1;
    int column = 1;
    int width = 1;
    int height = 1;
    String align = "";

    /**
     * A new constraint for the cell at row, column.
     */
    public HIGConstraints rc(int row, int column, String align) {
        return rcwh(row, column, 1, 1, align);
    }

    /**
     * A new constraint for the cell at row, column spanning width columns and height rows.
     */
    public HIGConstraints rcwh(int row, int column, int width, int height, String align) {
        final HIGConstraints c = new HIGConstraints();
        c.row = row;
        c.column = column;
        c.width = width;
        c.height = height;
        c.align = align == null ? "" : align;
        return c;
    }

    @Override
    public String toString() {
        return row + "," + column + "," + width + "," + height + "," + align;
    }
}
