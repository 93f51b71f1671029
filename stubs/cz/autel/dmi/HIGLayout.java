package cz.autel.dmi;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the HIGLayout grid layout (the library is not on Maven Central). Column widths and
 * row heights are given in pixels; 0 takes the largest preferred size of the one-cell components
 * in that column or row, -n takes the size of column or row n. Space beyond the total goes to the
 * columns and rows with a weight, in proportion to it. Components are placed by HIGConstraints.
 */
public class HIGLayout implements LayoutManager2 {

    private final int[] widths;
    private final int[] heights;
    private final int[] columnWeights;
    private final int[] rowWeights;
    private final Map<Component, HIGConstraints> constraints = new HashMap<Component, HIGConstraints>();

    public HIGLayout(int[] widths, int[] heights) {
        this.widths = widths.clone();
        this.heights = heights.clone();
        this.columnWeights = new int[widths.length];
        this.rowWeights = new int[heights.length];
    }

    /**
     * Column numbers start at 1.
     */
    public void setColumnWeight(int column, int weight) {
        columnWeights[column - 1] = weight;
    }

    /**
     * Row numbers start at 1.
     */
    public void setRowWeight(int row, int weight) {
        rowWeights[row - 1] = weight;
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraint) {
        if (constraint instanceof HIGConstraints) {
            constraints.put(comp, (HIGConstraints) constraint);
        } else if (constraint != null) {
            throw new IllegalArgumentException("HIGLayout takes HIGConstraints, not " + constraint);
        }
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    private int[] sizes(Container parent, boolean columns) {
        final int[] spec = columns ? widths : heights;
        final int[] result = new int[spec.length];
        for (int i = 0; i < spec.length; i++) {
            if (spec[i] > 0) {
                result[i] = spec[i];
            } else if (spec[i] == 0) {
                for (Map.Entry<Component, HIGConstraints> e : constraints.entrySet()) {
                    final HIGConstraints c = e.getValue();
                    if (e.getKey().getParent() == parent && e.getKey().isVisible()
                            && (columns ? c.column == i + 1 && c.width == 1 : c.row == i + 1 && c.height == 1)) {
                        final Dimension p = e.getKey().getPreferredSize();
                        result[i] = Math.max(result[i], columns ? p.width : p.height);
                    }
                }
            }
        }
        for (int i = 0; i < spec.length; i++) {
            if (spec[i] < 0 && -spec[i] <= spec.length) {
                result[i] = result[-spec[i] - 1];
            }
        }
        return result;
    }

    private static int sum(int[] values) {
        int total = 0;
        for (int v : values) {
            total += v;
        }
        return total;
    }

    private static void spread(int[] sizes, int[] weights, int extra) {
        final int totalWeight = sum(weights);
        if (extra <= 0 || totalWeight == 0) {
            return;
        }
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] += extra * weights[i] / totalWeight;
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        final Insets in = parent.getInsets();
        return new Dimension(sum(sizes(parent, true)) + in.left + in.right,
                sum(sizes(parent, false)) + in.top + in.bottom);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void layoutContainer(Container parent) {
        final Insets in = parent.getInsets();
        final int[] w = sizes(parent, true);
        final int[] h = sizes(parent, false);
        spread(w, columnWeights, parent.getWidth() - in.left - in.right - sum(w));
        spread(h, rowWeights, parent.getHeight() - in.top - in.bottom - sum(h));
        for (Component comp : parent.getComponents()) {
            final HIGConstraints c = constraints.get(comp);
            if (c == null || c.column < 1 || c.row < 1 || c.column + c.width - 1 > w.length || c.row + c.height - 1 > h.length) {
                continue;
            }
            int x = in.left;
            for (int i = 0; i < c.column - 1; i++) {
                x += w[i];
            }
            int y = in.top;
            for (int i = 0; i < c.row - 1; i++) {
                y += h[i];
            }
            int cellW = 0;
            for (int i = c.column - 1; i < c.column - 1 + c.width; i++) {
                cellW += w[i];
            }
            int cellH = 0;
            for (int i = c.row - 1; i < c.row - 1 + c.height; i++) {
                cellH += h[i];
            }
            final Dimension p = comp.getPreferredSize();
            final boolean l = c.align.indexOf('l') >= 0;
            final boolean r = c.align.indexOf('r') >= 0;
            final boolean t = c.align.indexOf('t') >= 0;
            final boolean b = c.align.indexOf('b') >= 0;
            final int compW = l && r ? cellW : Math.min(p.width, cellW);
            final int compH = t && b ? cellH : Math.min(p.height, cellH);
            final int compX = l ? x : r ? x + cellW - compW : x + (cellW - compW) / 2;
            final int compY = t ? y : b ? y + cellH - compH : y + (cellH - compH) / 2;
            comp.setBounds(compX, compY, compW, compH);
        }
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }
}
