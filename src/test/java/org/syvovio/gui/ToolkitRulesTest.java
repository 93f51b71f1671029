/*
 * Each test turns single XML elements, built from string literals by the element helper, into
 * toolkit objects through a factory singleton or a widget built by hand: layouts, anchor
 * constraints, typed property values, label text and a check box bound to a model key. Each group
 * checks an accepted form and then a rejected one, which must raise GUIException. No screen file
 * is involved.
 */
package org.syvovio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.widgets.CheckBox;
import org.syvovio.gui.widgets.Label;
import org.w3c.dom.Element;

import info.clearthought.layout.TableLayout;

/**
 * The rules the XML screen toolkit applies to a layout description: layouts, anchors, typed
 * properties, label text, and a widget bound to its data model key.
 */
class ToolkitRulesTest {

    /**
     * Parses the literal with a default DocumentBuilder and returns its root element, so the
     * single-quoted attributes in the tests are ordinary XML.
     */
    private static Element element(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    void layoutsAndAnchorsFromDescription() throws Exception {
        // horiz lists the columns and vert the rows, comma-separated; fill and pref become
        // TableLayout.FILL and TableLayout.PREFERRED, and a plain number such as 0.5 stays a
        // fraction.
        TableLayout table = (TableLayout) LayoutFactory.getInstance()
                .constructLayout(null, element("<layout type='tablelayout' horiz='fill,pref' vert='0.5'/>"));
        assertEquals(TableLayout.FILL, table.getColumn(0));
        assertEquals(TableLayout.PREFERRED, table.getColumn(1));
        assertEquals(0.5, table.getRow(0));
        // An unknown layout type is an error, not a fallback to some default layout.
        assertThrows(GUIException.class,
                () -> LayoutFactory.getInstance().constructLayout(null, element("<layout type='grid'/>")));

        AnchorFactory anchors = AnchorFactory.getInstance();
        // A border anchor yields the BorderLayout constraint string, so north becomes North; a
        // tablelayout anchor passes its constraint text through unchanged.
        assertEquals("North", anchors.constructAnchor(element("<anchor type='border' border='north'/>")));
        assertEquals("1, 2", anchors.constructAnchor(element("<anchor type='tablelayout' constraint='1, 2'/>")));
        // A box anchor yields a BoxAnchor object, with alignx parsed as a float.
        assertEquals(0.5f, ((AnchorFactory.BoxAnchor) anchors.constructAnchor(
                element("<anchor type='box' alignx='0.5'/>"))).getAlignmentX());
        // Both a border name outside the known set and a non-numeric alignment are rejected.
        assertThrows(GUIException.class, () -> anchors.constructAnchor(element("<anchor type='border' border='up'/>")));
        assertThrows(GUIException.class, () -> anchors.constructAnchor(element("<anchor type='box' alignx='left'/>")));
    }

    @Test
    void typedProperties() throws Exception {
        PropertyFactory pf = PropertyFactory.getInstance();
        // The type attribute picks the conversion: int gives the Integer 42, bool a Boolean, and
        // color turns the hex text into a Color.
        assertEquals(42, pf.constructProperty(element("<property name='n' type='int'>42</property>")));
        assertEquals(Boolean.TRUE, pf.constructProperty(element("<property name='b' type='bool'>true</property>")));
        assertEquals(new Color(255, 0, 0), pf.constructProperty(element("<property name='c' type='color'>#ff0000</property>")));
        // Without a type, the element text comes back as a String with its spaces kept.
        assertEquals(" as is ", pf.constructProperty(element("<property name='s'> as is </property>")));
        // Text that does not parse for its type and an unknown type both raise GUIException.
        assertThrows(GUIException.class, () -> pf.constructProperty(element("<property name='n' type='int'>x</property>")));
        assertThrows(GUIException.class, () -> pf.constructProperty(element("<property name='n' type='blob'>1</property>")));
    }

    @Test
    void labelTextAndCheckBoxBinding() throws Exception {
        // The widgets are built directly with a null first argument, outside any factory or
        // screen.
        Label label = new Label(null, "title");
        label.setProperty("text", "Hello world");
        assertEquals("Hello world", ((JLabel) label.getWidget()).getText());
        // A newline in the text makes the toolkit wrap it in html and turn each newline into br,
        // so the JLabel shows two lines.
        label.setProperty("text", "a\nb");
        assertEquals("<html>a<br>b</html>", ((JLabel) label.getWidget()).getText());

        CheckBox box = new CheckBox(null, "agreeBox");
        // The key names the model entry the box reads and writes, and it is set before the model
        // is bound.
        box.setProperty("key", "agree");
        MapDataModel model = new MapDataModel();
        box.setDataModel(model);
        // An absent key is filled from the box when the model is bound.
        assertEquals(Boolean.FALSE, model.getValue("agree"));
        // A change to the bound key in the model updates the box's selection.
        model.setValue("agree", Boolean.TRUE);
        assertTrue(((JCheckBox) box.getWidget()).isSelected());

        MapDataModel next = new MapDataModel();
        next.setValue("agree", Boolean.FALSE);
        // The second model takes over at binding: the box shows its false value, and a later true
        // in the first model leaves the box unselected.
        box.setDataModel(next);
        assertFalse(((JCheckBox) box.getWidget()).isSelected());
        model.setValue("agree", Boolean.TRUE);
        assertFalse(((JCheckBox) box.getWidget()).isSelected());
        // An unknown property name is rejected, not ignored.
        assertThrows(GUIException.class, () -> box.setProperty("noSuchProperty", "x"));
    }
}
