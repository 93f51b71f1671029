/*
 * Builds a Swing LayoutManager from an XML layout element, chosen by its type attribute. The
 * options are HIGLayout for "hig" or no type, BoxLayout along y for "vbox" or x for "hbox",
 * BorderLayout, left, centred or right FlowLayout, and TableLayout. Grid sizes come from
 * comma-separated horiz and vert attributes. Whole-number HIG sizes, and table sizes above 1, go
 * through Scaler.x or Scaler.y before the layout is made. The single instance comes from
 * getInstance, and malformed numbers surface as GUIException.
 */
package org.syvovio.gui;

import cz.autel.dmi.HIGLayout;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;

import org.w3c.dom.Element;

import ru.torteza.gui.utils.Scaler;

/**
 * Строитель для создания элементов интерфейса
 * 
 * 
 */
public class LayoutFactory {

    private static LayoutFactory factoryInstance = new LayoutFactory();

    private LayoutFactory() {
    }

    public LayoutManager constructLayout(final Widget widget, final Element layoutNode) throws GUIException {
        final String type = layoutNode.getAttribute("type");
        // The string switch is exact and case-sensitive, and a missing type attribute reads as "",
        // so it gives a HIG layout.
        switch (type) {
            case "":
            case "hig":
                return constructHIGLayout(layoutNode);
            case "vbox":
            case "hbox":
                return constructBoxLayout(widget, layoutNode);
            case "border":
                return new BorderLayout();
            case "flow":
                return new FlowLayout();
            case "lflow":
                return new FlowLayout(FlowLayout.LEFT);
            case "rflow":
                return new FlowLayout(FlowLayout.RIGHT);
            case "tablelayout":
                return constructTableLayout(layoutNode);

            default:
                throw new GUIException("Unknown layout [" + type + "]");
        }
    }

    /**
     * fill, pref and min map to the TableLayout constants, and anything else must parse as a
     * double. A bad number propagates as NumberFormatException for the caller to wrap.
     */
    public double parseTableLyoutTokens(final String token) throws GUIException {
        if (token != null) {
            switch (token) {
                case "fill":
                    return TableLayout.FILL;
                case "pref":
                    return TableLayout.PREFERRED;
                case "min":
                    return TableLayout.MINIMUM;
                default:
                    return Double.parseDouble(token);
            }
        } else {
            throw new GUIException("Unknown token [" + token + "]");
        }
    }

    private LayoutManager constructTableLayout(final Element layoutNode) throws GUIException {
        final StringTokenizer horiz = new StringTokenizer(layoutNode.getAttribute("horiz"), ",");
        final StringTokenizer vert = new StringTokenizer(layoutNode.getAttribute("vert"), ",");
        // A missing attribute yields no tokens and so an empty array for that axis.
        final int horizCount = horiz.countTokens();
        final int vertCount = vert.countTokens();
        double[] h = new double[horizCount];
        double[] v = new double[vertCount];
        try {
            for (int i = 0; i < horizCount; i++) {
                final double x = parseTableLyoutTokens(horiz.nextToken());
                h[i] = x;
                // Values above 1 are treated as absolute and scaled, while fractions up to 1 and
                // the negative keyword constants pass unchanged. So horiz="fill,100,0.5" gives
                // FILL, Scaler.x(100), 0.5.
                if (x > 1) {
                    h[i] = Scaler.x((float) x);
                }
            }
            for (int i = 0; i < vertCount; i++) {
                final double y = parseTableLyoutTokens(vert.nextToken());
                v[i] = y;
                if (y > 1) {
                    v[i] = Scaler.y((float) y);
                }
            }
            return new TableLayout(h, v);
        } catch (final NumberFormatException e) {
            throw new GUIException("Invalid layout data", e);
        }
    }

    private LayoutManager constructBoxLayout(final Widget widget, final Element layoutNode) {
        // BoxLayout is tied to its target, so the widget's component must be a Container or the
        // cast fails.
        return new BoxLayout((Container) widget.getWidget(), layoutNode.getAttribute("type").equals("vbox") ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS);
    }

    private LayoutManager constructHIGLayout(final Element layoutNode) throws GUIException {
        final StringTokenizer horiz = new StringTokenizer(layoutNode.getAttribute("horiz"), ",");
        final StringTokenizer vert = new StringTokenizer(layoutNode.getAttribute("vert"), ",");
        final int horizCount = horiz.countTokens();
        final int vertCount = vert.countTokens();
        int[] h = new int[horizCount];
        int[] v = new int[vertCount];
        try {
            for (int i = 0; i < horizCount; i++) {
                // Only integers are accepted here, so "0.5" becomes a GUIException.
                h[i] = Scaler.x(Integer.parseInt(horiz.nextToken()));
            }
            for (int i = 0; i < vertCount; i++) {
                v[i] = Scaler.y(Integer.parseInt(vert.nextToken()));
            }
            HIGLayout layout = new HIGLayout(h, v);
            if (!layoutNode.getAttribute("hweights").equals("")) {
                final StringTokenizer hweights = new StringTokenizer(layoutNode.getAttribute("hweights"), ",");
                final int hweightsCount = hweights.countTokens();
                for (int i = 0; i < hweightsCount; i++) {
                    // Weights are numbered from 1, so hweights="0,1" sets weight 0 on column 1 and
                    // weight 1 on column 2. Weights are not scaled, and an absent attribute leaves
                    // them unset.
                    layout.setColumnWeight(i + 1, Integer.parseInt(hweights.nextToken()));
                }
            }
            if (!layoutNode.getAttribute("vweights").equals("")) {
                final StringTokenizer vweights = new StringTokenizer(layoutNode.getAttribute("vweights"), ",");
                final int vweightsCount = vweights.countTokens();
                for (int i = 0; i < vweightsCount; i++) {
                    layout.setRowWeight(i + 1, Integer.parseInt(vweights.nextToken()));
                }
            }
            return layout;
        } catch (final NumberFormatException e) {
            throw new GUIException("Invalid layout data", e);
        }
    }

    public static LayoutFactory getInstance() {
        return factoryInstance;
    }
}
