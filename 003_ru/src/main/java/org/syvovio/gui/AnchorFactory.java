/*
 * Turns an XML anchor element into a layout constraint chosen by its type attribute. This gives
 * HIGConstraints for "hig" or no type, a BoxAnchor with x and y alignment for "box", a
 * BorderLayout position string for "border", and a string for "tablelayout". Callers use the
 * shared instance from getInstance. Bad or missing data surfaces as GUIException rather than a
 * parse error.
 */
package org.syvovio.gui;

import cz.autel.dmi.HIGConstraints;

import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * Класс строитель
 * 
 */
public class AnchorFactory {

    /**
     * One HIGConstraints object is shared by every call and every factory, and each HIG anchor is
     * obtained from its rc or rcwh methods.
     */
    public static HIGConstraints constraints = new HIGConstraints();
    private static AnchorFactory factoryInstance = new AnchorFactory();

    /**
     * As an inner class, a BoxAnchor needs an enclosing AnchorFactory. An alignment stays 0 when
     * its attribute is absent.
     */
    public class BoxAnchor {

        // Private members of class.
        private float alignmentX = 0;
        private float alignmentY = 0;


        // Beging of inline accessors
        public float getAlignmentX() {
            return alignmentX;
        }

        public float getAlignmentY() {
            return alignmentY;
        }

        public void setAlignmentX(final float alignmentX) {
            this.alignmentX = alignmentX;
        }

        public void setAlignmentY(final float alignmentY) {
            this.alignmentY = alignmentY;
        }

    }

    public Object constructAnchor(final Element anchorNode) throws GUIException {
        final String type = anchorNode.getAttribute("type");
        // DOM getAttribute returns an empty string for a missing attribute, so an element without
        // type gets a HIG anchor. The match is case-sensitive, so "HIG" is rejected.
        if (type.equals("hig") || type.equals("")) {
            return constructHIGAnchor(anchorNode);
        } else if (type.equals("box")) {
            return constructBoxAnchor(anchorNode);
        } else if (type.equals("border")) {
            return constructBorderAnchor(anchorNode);
        } else if (type.equals("tablelayout")) {
            return constructTableLayoutAnchor(anchorNode);
        }
        throw new GUIException("Unknown anchor type [" + type + "]");
    }

    /**
     * Compass names become capitalised strings, and any other non-empty constraint is returned
     * unchanged. A missing or empty constraint is an error.
     */
    public String constructTableLayoutAnchor(final Element anchorNode) throws GUIException {

        final String constraint = anchorNode.getAttribute("constraint");
        if ("center".equals(constraint)) {
            return "Center";
        }

        if ("north".equals(constraint)) {
            return "North";
        }

        if ("east".equals(constraint)) {
            return "East";
        }

        if ("south".equals(constraint)) {
            return "South";
        }

        if ("west".equals(constraint)) {
            return "West";
        }

        if (constraint == null || constraint.isEmpty()) {
            throw new GUIException("Invalid border anchor data");
        }

        return constraint;
    }

    /**
     * Only the five lower-case names are accepted, giving the same strings as the BorderLayout
     * constants. "North" or an absent attribute throws.
     */
    public String constructBorderAnchor(final Element anchorNode) throws GUIException {
        final String border = anchorNode.getAttribute("border");
        if ("center".equals(border)) {
            return "Center";
        }

        if ("north".equals(border)) {
            return "North";
        }

        if ("east".equals(border)) {
            return "East";
        }

        if ("south".equals(border)) {
            return "South";
        }

        if ("west".equals(border)) {
            return "West";
        }

        throw new GUIException("Invalid border anchor data");
    }

    public BoxAnchor constructBoxAnchor(final Element anchorNode) throws GUIException {
        final BoxAnchor anchor = new BoxAnchor();
        try {
            // Each alignment is parsed only when present. For example, alignx="0.5" sets 0.5f,
            // while "abc" turns the NumberFormatException into a GUIException.
            if (!anchorNode.getAttribute("alignx").equals("")) {
                anchor.setAlignmentX(Float.parseFloat(anchorNode.getAttribute("alignx")));
            }
            if (!anchorNode.getAttribute("aligny").equals("")) {
                anchor.setAlignmentY(Float.parseFloat(anchorNode.getAttribute("aligny")));
            }
        } catch (final NumberFormatException e) {
            throw new GUIException("Invalid box anchor data", e);
        }
        return anchor;
    }

    @SuppressWarnings("static-access")
    public HIGConstraints constructHIGAnchor(final Element anchorNode) throws GUIException {
        final StringTokenizer pos = new StringTokenizer(anchorNode.getAttribute("pos"), ",");
        String align = anchorNode.getAttribute("align");
        final int posCount = pos.countTokens();
        try {
            // An absent align attribute defaults to "rltb", but one that is present and empty
            // stays empty. getNamedItem tells the two apart, since getAttribute gives "" for both.
            if (align.equals("")) {
                if (anchorNode.getAttributes().getNamedItem("align") == null) {
                    align = "rltb";
                }
            }
            // For example, pos="2,3" calls rc(2, 3, align). Three tokens fill the first three rcwh
            // arguments, with 1 as the fourth. Tokens are not trimmed, so "2, 3" fails to parse.
            // Zero, one or more than four tokens are rejected.
            if (posCount == 2) {
                return constraints.rc(Integer.parseInt(pos.nextToken()), Integer.parseInt(pos.nextToken()), align);
            } else if (posCount == 3) {
                return constraints.rcwh(Integer.parseInt(pos.nextToken()), Integer.parseInt(pos.nextToken()), Integer.parseInt(pos.nextToken()), 1, align);
            } else if (posCount == 4) {
                return constraints.rcwh(Integer.parseInt(pos.nextToken()), Integer.parseInt(pos.nextToken()), Integer.parseInt(pos.nextToken()),
                        Integer.parseInt(pos.nextToken()), align);
            } else {
                throw new GUIException("Bad anchor argument count");
            }
        } catch (final NumberFormatException e) {
            throw new GUIException("Invalid anchor data", e);
        }
    }

    public static AnchorFactory getInstance() {
        return factoryInstance;
    }
}
