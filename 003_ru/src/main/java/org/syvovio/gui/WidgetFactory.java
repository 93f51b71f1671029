/*
 * Builds trees of GUI widgets from XML description documents. A public constructWidget call gets a
 * document either by file name through XMLUtils or by URL, where the parsed document is kept for
 * reuse. It then looks up the named top-level widget and builds it recursively. Each widget is
 * created from the custom class storage or by reflection on its class attribute. It then receives
 * its property and layout settings, then its child widgets (inline, or included from another file
 * or the same document) with their anchors, and finally the data model before finalizeConstruction
 * runs. One shared instance owns both caches.
 */
package org.syvovio.gui;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.util.CustomClassStorage;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.IconLabelButton;
import org.syvovio.gui.widgets.Panel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.components.button.ClickButton;

/**
 * A factory that constructs the controls specified in an xml description
 * file.
 */
public class WidgetFactory {
   /**
    * Prepended to a class attribute that has no '.', so class="Button" resolves to
    * org.syvovio.gui.widgets.Button.
    */
   public static final String DEFAULT_PREFIX = "org.syvovio.gui.widgets.";
   
   /**
    * Created eagerly when the class loads; the constructor is private, so getInstance always hands
    * out this one object and its caches.
    */
   private static WidgetFactory factoryInstance = new WidgetFactory();
   private DocumentBuilderFactory dbf;
   private PropertyFactory pf;
   private LayoutFactory lf;
   private AnchorFactory af;
   /**
    * Maps the raw class attribute, with "_P" appended when a preset is present, to the reflective
    * constructor. A class used both ways therefore gets two entries, e.g. "Button" for (Widget,
    * String) and "Button_P" for (Widget, String, String).
    */
   private HashMap constructorCache;
   /**
    * Keyed by url.toString() and filled only by the URL overload; entries are never removed, so a
    * second request for the same URL reuses the first parse.
    */
   private HashMap documentCache;
   private Logger log = Logger.getLogger("gui");

   /**
    * The collaborating factories are fetched once here and shared by every construction.
    */
   private WidgetFactory() {
      dbf = DocumentBuilderFactory.newInstance();
      pf = PropertyFactory.getInstance();
      lf = LayoutFactory.getInstance();
      af = AnchorFactory.getInstance();

      constructorCache = new HashMap();
      documentCache = new HashMap();
   }

   public static WidgetFactory getInstance() {
      return factoryInstance;
   }

   /**
    * 
    * @param filename The name of the xml description file
    * @param topLevelName The name of the top level element to fetch.  For multiple controls in a single file.
    * @param parentWidget 
    * @return 
    */
   public Widget constructWidget(String filename, String topLevelName, MapDataModel dataModel, Widget parentWidget) throws GUIException {
      // ".xml" is appended here and XMLUtils lower-cases the result. A null document raises a
      // GUIException inside the try, but the catch below replaces it, so a missing file is also
      // reported as "Could not parse".
      Document descriptionFile;
      try {
         if ((descriptionFile = XMLUtils.getDocument(filename + ".xml")) == null) {
            throw new GUIException("Class [" + filename + "] has no gui description file");
         }
      } catch (Exception e) {
            throw new GUIException("Could not parse widget [" + topLevelName + "] file [" + filename + "]");
      }
      return constructWidget(descriptionFile, topLevelName, dataModel, parentWidget);
   }

   /**
    * Like other constructWidget but gets a URL.  Parsed documents are cached by URL.
    * @param url 
    * @param topLevelName 
    * @param parentWidget 
    * @return 
    */
   public Widget constructWidget(URL url, String topLevelName, MapDataModel dataModel, Widget parentWidget) throws GUIException {
      Document descriptionFile;
      try {
         // A cache hit skips opening and parsing the URL; only a successful parse is stored.
         if ((descriptionFile = (Document) documentCache.get(url.toString())) == null) {
            DocumentBuilder db = dbf.newDocumentBuilder();
            descriptionFile = db.parse(url.openStream());
            documentCache.put(url.toString(), descriptionFile);
         }
      } catch (Exception e) {
         throw new GUIException("Could not parse widget file", e);
      }
      return constructWidget(descriptionFile, topLevelName, dataModel, parentWidget);
   }

   private Widget constructWidget(Document descriptionFile, String topLevelName, MapDataModel dataModel, Widget parentWidget) throws GUIException {
      Element root = descriptionFile.getDocumentElement();
      // getAttribute yields "" when the attribute is absent, so a root without version="1.0" is
      // rejected just like a wrong version.
      String version = root.getAttribute("version");
      NodeList topLevelWidgets = root.getChildNodes();

      if (!version.equals("1.0")) {
         throw new GUIException("Invalid XML description file version [" + version + "]");
      }

      Node widgetNode;
      // Find the node that represents the top level widget by
      // iterating through the widgets trying to find the right name
      for (int i = 0; i < topLevelWidgets.getLength(); i++) {
         // Only direct children of the root element named "widget" are searched, and the first one
         // whose name matches wins; widgets nested deeper cannot be top-level targets.
         if ((widgetNode = topLevelWidgets.item(i)).getNodeType() == Node.ELEMENT_NODE && widgetNode.getNodeName().equals("widget")) {
            if (((Element) widgetNode).getAttribute("name").equals(topLevelName)) {
               return constructWidget(descriptionFile, (Element) widgetNode, dataModel, parentWidget);
            }
         }
      }

      throw new GUIException("Widget [" + topLevelName + "] could not be found");
   }

   /**
    * Creates a widget based on a widget node from the description.
    *
    * @param parentWidget The parent of the new widget.
    * @return the constructed widget
    */
   private Widget constructWidget(Document descriptionFile, Element widgetNode, MapDataModel dataModel, Widget parentWidget) throws GUIException {
      String widgetClass = widgetNode.getAttribute("class");
      String widgetName = widgetNode.getAttribute("name");
      String widgetPreset = widgetNode.getAttribute("preset");
      // An empty preset attribute counts as no preset, so preset="" selects the two-argument
      // constructor.
      boolean hasPreset = !"".equals(widgetPreset);
      Constructor widgetConstructor = (Constructor) constructorCache.get(widgetClass + (hasPreset ? "_P" : ""));
      NodeList childNodes = widgetNode.getChildNodes();
      Widget widget = null;

      // The custom class storage is consulted first; when it returns a widget, the reflective path
      // and the constructor cache are skipped entirely.
      widget = createCustomWidget(parentWidget, widgetClass, widgetName, widgetPreset);
      try {
         try {

            if (widget == null) {


               // Get the widget constructor if not from cache
               if (widgetConstructor == null) {
                  Class wClass;
                  String classAttribute = widgetNode.getAttribute("class");
                  // Example: class="Button" resolves to org.syvovio.gui.widgets.Button, while
                  // class="a.b.MyWidget" is used unchanged.
                  String className = DEFAULT_PREFIX + classAttribute;

                  // Class name can be qualified with a '.' or just the class name.
                  if (classAttribute.indexOf('.') != -1) {
                     className = classAttribute;
                  }

                  wClass = Class.forName(className);
                  // Widget classes must expose a public constructor taking (parent, name) or, with
                  // a preset, (parent, name, preset).
                  if (hasPreset) {
                     widgetConstructor = wClass.getConstructor(new Class[]{Widget.class, String.class, String.class});
                  } else {
                     widgetConstructor = wClass.getConstructor(new Class[]{Widget.class, String.class});
                  }
                  constructorCache.put(widgetClass + (hasPreset ? "_P" : ""), widgetConstructor);
               }

               if (hasPreset) {
                  // An empty name attribute is passed as null, not "".
                  widget = (Widget) widgetConstructor.newInstance(new Object[]{parentWidget, "".equals(widgetName) ? null : widgetName, widgetPreset});
               } else {
                  widget = (Widget) widgetConstructor.newInstance(new Object[]{parentWidget, "".equals(widgetName) ? null : widgetName});
               }
            }


         } catch (ClassNotFoundException e) {
            // Could not find the widget class
            throw new GUIException("Unknown widget class [" + widgetNode.getAttribute("class") + "]", e);
         } catch (NoSuchMethodException e) {
            // Could not find the widget constructor
            throw new GUIException("Widget constructor not found", e);
         } catch (IllegalAccessException e) {
            // Could not access the widget constructor
            throw new GUIException("Widget constructor could not be called", e);
         } catch (InstantiationException e) {
            // An abstract widget could not be instantiated.
            throw new GUIException("Widget is abstract; message = ", e);
         } catch (InvocationTargetException e) {
            // The widget's constructor has thows an error
            throw new GUIException("Widget constructor threw an exception", e);
         }

         // Properties and layout are applied in document order before any child widget is built.
         // The layout is built from this widget, so it exists before children are added to it.
         for (int i = 0; i < childNodes.getLength(); i++) {
            // Process property nodes
            if (childNodes.item(i).getNodeName().equals("property")) {
               Element propertyNode = (Element) childNodes.item(i);
               widget.setProperty(propertyNode.getAttribute("name"), pf.constructProperty(propertyNode));
            } // Process layout nodes
            else if (childNodes.item(i).getNodeName().equals("layout")) {
               Element layoutNode = (Element) childNodes.item(i);
               widget.setProperty("layout", lf.constructLayout(widget, layoutNode));
            }
         }

      } catch (IllegalArgumentException | SecurityException | GUIException e) {
         throw new GUIException("Error while creating a widget of class ["
                 + widgetClass + "], name [" + widgetName + "] and preset ["
                 + widgetPreset + "]", e);
      }

      // Add anything inside of this widget
      for (int i = 0; i < childNodes.getLength(); i++) {
         // Non-widget children such as property, layout or anchor are skipped by this loop.
         if (childNodes.item(i).getNodeName().equals("widget")) {
            Element childNode = (Element) childNodes.item(i);
            Object anchor = null;
            // The anchor is read from the child widget's own element, so it describes how that
            // child sits in this widget.
            Element anchorNode = XMLUtils.getChild(childNode, "anchor");

            Widget childWidget;
            // An include needs a name and resolves that name as a top-level widget. With
            // include="this" it is looked up in the current document; otherwise the file is
            // located by XMLUtils.getUrl and parsed through the URL cache.
            if (!"".equals(childNode.getAttribute("include"))) {
               String includeName = childNode.getAttribute("name");
               String includeFile = childNode.getAttribute("include");

               if ("".equals(includeName)) {
                  throw new GUIException("The name attribute needs to be specified for includes");
               }

               if (!includeFile.equals("this")) {
                  URL url;

                  if ((url = XMLUtils.getUrl(includeFile)) == null) {
                     throw new GUIException("Include file [" + includeFile + "] does not exist");
                  }

                  childWidget = constructWidget(url, includeName, dataModel, widget);
               } else {
                  childWidget = constructWidget(descriptionFile, includeName, dataModel, widget);
               }

               if (childWidget == null) {
                  throw new GUIException("Widget [" + includeName + "] not found in include file [" + includeFile + "]");
               }
            } else {
               childWidget = constructWidget(descriptionFile, childNode, dataModel, widget);

            }

            if (anchorNode != null) {
               // A BoxAnchor is applied directly as the child's alignment and then cleared, so
               // addChild receives a null anchor. This path casts the child's component to
               // JComponent. Other anchor objects are passed through to addChild.
               if ((anchor = af.constructAnchor(anchorNode)) instanceof AnchorFactory.BoxAnchor) {
                  AnchorFactory.BoxAnchor ba = (AnchorFactory.BoxAnchor) anchor;
                  JComponent component = (JComponent) childWidget.getWidget();
                  component.setAlignmentX(ba.getAlignmentX());
                  component.setAlignmentY(ba.getAlignmentY());
                  anchor = null;
               }
            } else {
               // Without an anchor, Swing children get alignment 0 on both axes; other AWT
               // components are left as they are.
               Component comp = childWidget.getWidget();
               if (comp instanceof JComponent) {
                  JComponent component = (JComponent) comp;
                  component.setAlignmentX(0f);
                  component.setAlignmentY(0f);
               }
            }

            widget.addChild(childWidget, anchor);
         }
      }

      try {
         // The data model is set only after all children are built, and each recursive call has
         // already set it on its own subtree. So children receive it, and are finalized, before
         // their parent.
         if (dataModel != null) {
            widget.setDataModel(dataModel);
         }

         widget.finalizeConstruction();
      } catch (GUIException e) {
         throw new GUIException("Error while finalizing a widget of class ["
                 + widgetClass + "], name [" + widgetName + "] and preset ["
                 + widgetPreset + "]", e);
      }

      return widget;
   }

   /**
    * Creates a widget for a class registered in the custom class storage,
    * or returns null if the class is not registered.
    */
   public Widget createCustomWidget(Widget parentWidget, String className,
           String widgetName, String present) throws GUIException {
      Component nComp = null;
      final Class wClass;
      // The storage is keyed by the raw class attribute, not by the prefixed class name.
      if ((wClass = CustomClassStorage.getInstance().classMap.get(className)) == null) {
         return null;
      }
      // IconLabelButton is mapped to Button without instantiating the class.
      if (wClass == IconLabelButton.class) {
         return new Button(parentWidget, widgetName, present, className);
      }
      // A no-argument public constructor is preferred, otherwise the first one returned.
      // getConstructors has no defined order, and a constructor that needs arguments fails in
      // newInstance with IllegalArgumentException.
      Constructor currentConstr = wClass.getConstructors()[0];
      for (final Constructor ctor : wClass.getConstructors()) {
         if (ctor.getParameterTypes().length == 0) {
            currentConstr = ctor;
            break;
         }
      }
      try {
         // This instance is created only to test its type. On failure it is logged and nComp stays
         // null, which leads to the generic anonymous widget below.
         nComp = (Component) currentConstr.newInstance();
      } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
         log.error("Error on create custom widget", ex);
      }
      // The class attribute is passed on to Button, together with the preset.
      if ((nComp instanceof ClickButton) || (nComp instanceof IconLabelButton)) {
         return new Button(parentWidget, widgetName, present, className);
      }

      // ImagePanel classes become a Panel; the preset is not passed to it.
      if (nComp instanceof ImagePanel) {
         return new Panel(parentWidget, widgetName, className);
      }

      // getWidget builds the component on its first call and returns that same instance
      // afterwards. It returns null if construction fails.
      Widget widget = new Widget(parentWidget, widgetName) {
         private Component cachedComponent;

         @Override
         public java.awt.Component getWidget() {
            // A failed construction leaves the field null, so the next call tries again; the
            // component is separate from the probe instance made above.
            if (cachedComponent != null) {
               return cachedComponent;
            }
            Constructor currentConstr = wClass.getConstructors()[0];
            for (final Constructor ctor : wClass.getConstructors()) {
               if (ctor.getParameterTypes().length == 0) {
                  currentConstr = ctor;
                  break;
               }
            }
            try {
               cachedComponent = (Component) currentConstr.newInstance();
               return cachedComponent;
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
               WidgetFactory.this.log.error("Error on create custom widget", ex);
            }
            return null;
         }
      };
      return widget;
   }
}
