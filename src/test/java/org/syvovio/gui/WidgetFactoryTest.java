/*
 * Writes two screen descriptions into a temporary folder, points XMLGuiConfig at it, and builds
 * widgets from them through WidgetFactory by screen name and widget name. TestScreen is a
 * border-layout panel with a north label and a centre vbox panel holding a key-bound check box,
 * plus a widget of an unknown class. oldscreen.xml declares gui version 0.9. The tests find built
 * children by name, check layout slots and properties, follow the check box through model changes,
 * and expect GUIException for each bad description. The last two tests need no file.
 */
package org.syvovio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.util.CustomClassStorage;
import org.syvovio.gui.widgets.CheckBox;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;

/**
 * Builds a screen from a small XML description, as the skin does, and checks its real rules:
 * widgets found by name, anchors, properties, and the data model binding.
 */
class WidgetFactoryTest {

    /**
     * The field is static because the static BeforeAll method writes into it, so one folder serves
     * every test in the class.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void layouts() throws Exception {
        // constructWidget("TestScreen", ...) below finds this file, so the screen name is matched
        // to the lower-case file name.
        Files.write(dir.resolve("testscreen.xml"), ("<?xml version=\"1.0\"?>\n"
                + "<gui version=\"1.0\">\n"
                + " <widget name=\"TestScreen\" class=\"Panel\">\n"
                + "  <layout type=\"border\"/>\n"
                + "  <widget name=\"titleLabel\" class=\"Label\">\n"
                + "   <property name=\"text\">Hello world</property>\n"
                + "   <anchor type=\"border\" border=\"north\"/>\n"
                + "  </widget>\n"
                + "  <widget name=\"contentPanel\" class=\"Panel\">\n"
                + "   <layout type=\"vbox\"/>\n"
                + "   <property name=\"opaque\" type=\"bool\">false</property>\n"
                + "   <anchor type=\"border\" border=\"center\"/>\n"
                + "   <widget name=\"agreeBox\" class=\"CheckBox\">\n"
                + "    <property name=\"key\">agree</property>\n"
                + "   </widget>\n"
                + "  </widget>\n"
                + " </widget>\n"
                + " <widget name=\"Broken\" class=\"NoSuchWidget\"/>\n"
                + "</gui>\n").getBytes(StandardCharsets.UTF_8));
        // A well-formed screen that differs only in its gui version, 0.9 instead of 1.0; building
        // from it is expected to fail.
        Files.write(dir.resolve("oldscreen.xml"),
                "<gui version=\"0.9\"><widget name=\"Old\" class=\"Panel\"/></gui>".getBytes(StandardCharsets.UTF_8));
        // This is set after both files exist and before any test builds a widget.
        XMLGuiConfig.setDevSourceFolder(dir.toString() + "/");
    }

    @Test
    void buildsScreenFromLayout() throws Exception {
        MapDataModel model = new MapDataModel();
        // The second argument names the widget inside the screen file, and the model given here is
        // bound to the check box built under the root.
        Panel root = (Panel) WidgetFactory.getInstance().constructWidget("TestScreen", "TestScreen", model, null);

        Label title = (Label) Widget.findWidgetInParent("titleLabel", root);
        // Text with a space is shown as given, not looked up as a bundle key.
        assertEquals("Hello world", ((JLabel) title.getWidget()).getText());
        JPanel rootPanel = root.getPanel();
        // The label's component must fill the root panel's NORTH slot, which shows the border
        // anchor was applied when the child was added.
        assertSame(title.getWidget(), ((BorderLayout) rootPanel.getLayout()).getLayoutComponent(BorderLayout.NORTH));

        // findOptionWidgetInParent searches nested children by name and returns null on a miss,
        // while findWidgetInParent throws, as the last two checks show.
        Panel content = Panel.findOptionWidgetInParent("contentPanel", root);
        // The bool property false reached the JPanel's opaque flag.
        assertFalse(content.getPanel().isOpaque());
        // A direct child lookup on the root returns the same object the nested search found.
        assertSame(content, root.getChildWidgetByName("contentPanel"));
        assertNull(Widget.findOptionWidgetInParent("missing", root));
        assertThrows(GUIException.class, () -> Widget.findWidgetInParent("missing", root));
    }

    @Test
    void checkBoxFollowsItsModelKey() throws Exception {
        MapDataModel model = new MapDataModel();
        Panel root = (Panel) WidgetFactory.getInstance().constructWidget("TestScreen", "TestScreen", model, null);
        // findComponentInParent returns the Swing component of the named widget, here the
        // JCheckBox inside contentPanel.
        JCheckBox box = (JCheckBox) Widget.findComponentInParent("agreeBox", root);

        // An absent key is filled from the box when the model is bound.
        assertEquals(Boolean.FALSE, model.getValue("agree"));
        model.setValue("agree", Boolean.TRUE);
        assertTrue(box.isSelected());
        // A change under another key leaves the box as it was.
        model.setValue("other", Boolean.FALSE);
        assertTrue(box.isSelected());

        // A new model takes over; the old one no longer drives the box.
        MapDataModel next = new MapDataModel();
        next.setValue("agree", Boolean.FALSE);
        ((CheckBox) Widget.findWidgetInParent("agreeBox", root)).setDataModel(next);
        assertFalse(box.isSelected());
        model.setValue("agree", Boolean.TRUE);
        assertFalse(box.isSelected());
    }

    @Test
    void rejectsBadDescriptions() {
        WidgetFactory factory = WidgetFactory.getInstance();
        GUIException unknown = assertThrows(GUIException.class,
                () -> factory.constructWidget("TestScreen", "Broken", null, null));
        // The unknown class name is carried in the cause's message, not in the exception's own.
        assertTrue(unknown.getCause().getMessage().contains("NoSuchWidget"));
        // A widget missing from an existing screen, a screen of version 0.9 and a screen with no
        // file all fail with the same exception type.
        assertThrows(GUIException.class, () -> factory.constructWidget("TestScreen", "NoSuchScreen", null, null));
        assertThrows(GUIException.class, () -> factory.constructWidget("OldScreen", "Old", null, null));
        assertThrows(GUIException.class, () -> factory.constructWidget("absent", "Absent", null, null));
    }

    /** A copy of a border-layout template keeps the template's own slots as they were. */
    @Test
    void copyOfABorderPanelLeavesTheTemplateLayout() throws Exception {
        // The template is built by hand, with a border layout set as a property and one child in
        // its NORTH slot.
        Panel template = new Panel(null, "cell");
        template.setProperty("layout", new BorderLayout());
        Label caption = new Label(template, "caption");
        template.addChild(caption, BorderLayout.NORTH);

        // The copy is discarded; only its effect on the template is checked.
        template.getCopy(true);

        // The check is on the template, not on the copy: its layout must still map NORTH to the
        // caption's component.
        assertSame(caption.getWidget(), ((BorderLayout) template.getPanel().getLayout()).getLayoutComponent(BorderLayout.NORTH));
    }

    /** A custom widget that is neither a button nor an image panel shows one component. */
    @Test
    void customWidgetKeepsItsComponent() throws Exception {
        // Registers JTextField under a custom name, so that createCustomWidget can build it by
        // that name.
        CustomClassStorage.getInstance().addClass("TestTextField", JTextField.class);
        Widget field = WidgetFactory.getInstance().createCustomWidget(null, "TestTextField", "field", "");
        // Two calls to getWidget must return the same component rather than a fresh one each time.
        assertSame(field.getWidget(), field.getWidget());
    }
}
