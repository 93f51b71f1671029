/*
 * Turns an XML property node into a Java value by switching on its type attribute. Numbers and
 * booleans are parsed from the trimmed text, colours go through ColorFactory, and comma lists go
 * through ints. Dimensions, insets and some border sizes are passed through Scaler. Any
 * NumberFormatException raised on this path, including inside border building, is turned into a
 * GUIException that names the property.
 */
package org.syvovio.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

import org.syvovio.gui.swing.RoundedBorder;
import org.syvovio.gui.util.ColorFactory;
import org.w3c.dom.Element;

import ru.torteza.gui.utils.Scaler;

/**
 * Строит значение свойства из узла &lt;property name="..." type="..."&gt;значение&lt;/property&gt;.
 * Типы: string (по умолчанию), istring (перевод по ключу), int, long, float, double, bool,
 * color, dimension ("ш,в"), insets ("в,л,н,п"), border (атрибут border: empty, line, matte,
 * rounded). Размеры в пикселях проходят через Scaler.
 */
public class PropertyFactory {

    /**
     * Created eagerly and holds no state, so one instance serves every caller.
     */
    private static PropertyFactory factoryInstance = new PropertyFactory();

    private PropertyFactory() {
    }

    public static PropertyFactory getInstance() {
        return factoryInstance;
    }

    public Object constructProperty(Element propertyNode) throws GUIException {
        final String type = propertyNode.getAttribute("type");
        // The trimmed text feeds every typed case; only string and the empty type read the text
        // again untrimmed.
        final String text = XMLUtils.extractTextChildren(propertyNode).trim();
        try {
            switch (type) {
                // A missing type attribute gives the empty string, so it falls through to string.
                case "":
                case "string":
                    // Leading and trailing whitespace is kept here, unlike every other type.
                    return XMLUtils.extractTextChildren(propertyNode);
                case "istring":
                    // XMLGuiConfig is asked first; InternationalizationManager is used only when
                    // that returns null.
                    final String translated = XMLGuiConfig.getString(text);
                    return translated != null ? translated : InternationalizationManager.getString(text);
                case "int":
                    // Text such as "12.5" or "" throws NumberFormatException, which the catch
                    // below turns into a GUIException that names the property.
                    return Integer.valueOf(text);
                case "long":
                    return Long.valueOf(text);
                case "float":
                    return Float.valueOf(text);
                case "double":
                    return Double.valueOf(text);
                case "bool":
                case "boolean":
                    // Boolean.valueOf never throws: only "true" in any letter case gives true, and
                    // anything else, including "yes", gives false.
                    return Boolean.valueOf(text);
                case "color":
                    return color(text);
                case "dimension":
                    // For example "200,100" gives Dimension(Scaler.x(200), Scaler.y(100)); any
                    // count other than two numbers is an error.
                    final int[] wh = ints(text, 2);
                    return new Dimension(Scaler.x(wh[0]), Scaler.y(wh[1]));
                case "insets":
                    final int[] in = ints(text, 4);
                    // The order is top, left, bottom, right; top and bottom pass through Scaler.y,
                    // while left and right pass through Scaler.x.
                    return new Insets(Scaler.y(in[0]), Scaler.x(in[1]), Scaler.y(in[2]), Scaler.x(in[3]));
                case "border":
                    return constructBorder(propertyNode, text);
                default:
                    throw new GUIException("Unknown property type [" + type + "]");
            }
        } catch (NumberFormatException e) {
            // The name attribute is read only here, to label the error; the original exception is
            // kept as its cause.
            throw new GUIException("Invalid value [" + text + "] of property [" + propertyNode.getAttribute("name") + "]", e);
        }
    }

    private Border constructBorder(Element propertyNode, String text) throws GUIException {
        // A missing border attribute gives the empty string, which reaches default and is
        // rejected.
        final String kind = propertyNode.getAttribute("border");
        switch (kind) {
            case "empty": {
                final int[] e = ints(text, 4);
                // Same order and scaling as the insets case: top, left, bottom, right.
                return BorderFactory.createEmptyBorder(Scaler.y(e[0]), Scaler.x(e[1]), Scaler.y(e[2]), Scaler.x(e[3]));
            }
            case "line": {
                // An absent thickness means 1. A given thickness is parsed but not passed through
                // Scaler, and a bad number is reported through constructProperty's catch.
                final String thickness = propertyNode.getAttribute("thickness");
                return BorderFactory.createLineBorder(color(propertyNode.getAttribute("color")),
                        thickness.isEmpty() ? 1 : Integer.parseInt(thickness));
            }
            case "matte": {
                final int[] m = ints(text, 4);
                // The four widths go to createMatteBorder exactly as written, with no scaling.
                return BorderFactory.createMatteBorder(m[0], m[1], m[2], m[3], color(propertyNode.getAttribute("color")));
            }
            case "rounded": {
                final String gradient = propertyNode.getAttribute("gradient");
                // Needs exactly two numbers: the first is passed unscaled and the second through
                // Scaler.x. An empty gradient attribute gives null instead of an error.
                final int[] tr = ints(text, 2);
                return new RoundedBorder(color(propertyNode.getAttribute("color")),
                        gradient.isEmpty() ? null : color(gradient), tr[0], Scaler.x(tr[1]));
            }
            case "none":
                // The node's text is ignored for this kind.
                return BorderFactory.createEmptyBorder();
            default:
                throw new GUIException("Unknown border [" + kind + "]");
        }
    }

    private static Color color(String name) throws GUIException {
        // An empty name is treated like an unknown one, so a required colour attribute that is
        // left out fails here.
        final Color color = name.isEmpty() ? null : ColorFactory.getColor(name);
        if (color == null) {
            throw new GUIException("Unknown color [" + name + "]");
        }
        return color;
    }

    /**
     * Splits the text on commas into exactly count integers, trimming each token before parsing
     * it.
     */
    private static int[] ints(String text, int count) throws GUIException {
        final StringTokenizer st = new StringTokenizer(text, ",");
        // StringTokenizer skips empty tokens, so "1,,2" counts as two numbers, while "1,2,3" fails
        // when two are expected.
        if (st.countTokens() != count) {
            throw new GUIException("Expected " + count + " numbers in [" + text + "]");
        }
        final int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            // Trimming lets "10, 20" parse. A token that is not an integer throws
            // NumberFormatException, which reaches the caller's catch in constructProperty.
            result[i] = Integer.parseInt(st.nextToken().trim());
        }
        return result;
    }
}
