/*
 * Converts between the "cardmodule" XML element and a ModuleConfiguration, in both directions.
 * read collects the element's attributes, the text of every valid, invalid, capture and iin
 * element below it, and the first closeday element. It builds a new configuration from these and
 * then lets plug-in parameter sections for the processor, the connector and the module impl add
 * their own parameters to it. generate walks the same configuration back into elements, asking the
 * same plug-in sections for child nodes. Plug-in sections are located by reflection from a kind
 * and an impl name, and both directions rely on the conf field being set first.
 */
package ru.torteza.cards.v2.module.conf;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.cards.v2.module.CloseDaySchedule;
import ru.torteza.config.OptionSection;
import ru.torteza.config.ParseException;

public class CardModuleSection extends OptionSection {

    private static final String MODULE = "cardmodule";
    private static final String IMPL = "impl";
    private static final String CONNECTOR = "connector";
    private static final String PROCESSOR = "processor";
    private static final String PANFILTER = "panfilter";
    private static final String VALID = "valid";
    private static final String INVALID = "invalid";
    private static final String CAPTURE = "capture";
    private static final String IIN = "iin";
    private static final String UID = "uid";
    private static final String UID24 = "uid24";
    private static final String LOCALE = "locale";
    /**
     * Fallbacks that read substitutes when the uid or uid24 attribute is missing or empty;
     * generate writes whatever value conf holds.
     */
    private static final String UID_DEFAULT = "1561830428902120";
    private static final String UID24_DEFAULT = "156183042890212393600285";
    private static final String TYPE = "type";
    private static final String CLOSE_DAY = "closeday";
    private static final String EVERY_DAY = "everydayat";
    /**
     * Written as the type attribute by generate when conf has no name.
     */
    private static final String DEFAULT_TYPE = "softlogicpos";


    /**
     * Set by the constructor or replaced by read. generate emits nothing while it is null, and
     * both addition-params helpers dereference it.
     */
    private ModuleConfiguration conf;

    public CardModuleSection() {
    }

    public CardModuleSection(ModuleConfiguration conf) {
        this.conf = conf;
    }

    @Override
    public String getGroup() {
        return null;
    }

    @Override
    public String getKey() {
        return MODULE;
    }


    @Override
    public void read(Element el) throws ParseException {
        // DOM getAttribute returns an empty string rather than null for an absent attribute, so
        // impl, con, proc and locale can arrive here empty.
        String impl = el.getAttribute(IMPL);
        String con = el.getAttribute(CONNECTOR);
        String proc = el.getAttribute(PROCESSOR);
        String uid = el.getAttribute(UID);
        String uid24 = el.getAttribute(UID24);
        String locale = el.getAttribute(LOCALE);
        String type = el.getAttribute(TYPE).toLowerCase();
        List<String> panValid = new ArrayList<String>();
        List<String> panInvalid = new ArrayList<String>();
        List<String> panCapture = new ArrayList<String>();
        List<String> panIin = new ArrayList<String>();
        CloseDaySchedule closeDaySchedule = new CloseDaySchedule();

        NodeList nodes;
        // getElementsByTagName searches all descendants in document order, not only direct
        // children, so matching tags nested anywhere below, including under panfilter, are
        // collected. Duplicates are kept, and an empty element adds an empty string.
        if ((nodes = el.getElementsByTagName(VALID)) != null && nodes.getLength() > 0) {
            for (int i = 0; i < nodes.getLength(); i++) {
                Node item = nodes.item(i);
                String val;
                if ((val = item.getTextContent()) != null) {
                    panValid.add(val);
                }
            }
        }


        if ((nodes = el.getElementsByTagName(INVALID)) != null && nodes.getLength() > 0) {
            for (int i = 0; i < nodes.getLength(); i++) {
                Node item = nodes.item(i);
                String val;
                if ((val = item.getTextContent()) != null) {
                    panInvalid.add(val);
                }
            }
        }


        if ((nodes = el.getElementsByTagName(CAPTURE)) != null && nodes.getLength() > 0) {
            for (int i = 0; i < nodes.getLength(); i++) {
                Node item = nodes.item(i);
                String val;
                if ((val = item.getTextContent()) != null) {
                    panCapture.add(val);
                }
            }
        }


        if ((nodes = el.getElementsByTagName(IIN)) != null && nodes.getLength() > 0) {
            for (int i = 0; i < nodes.getLength(); i++) {
                Node item = nodes.item(i);
                String val;
                if ((val = item.getTextContent()) != null) {
                    panIin.add(val);
                }
            }
        }

        // The null checks guard only the empty case in practice, since getAttribute returns empty
        // strings; both ids then take their defaults.
        if (uid == null || uid.isEmpty()){uid = UID_DEFAULT;}
        if (uid24 == null || uid24.isEmpty()){uid24 = UID24_DEFAULT;}

        Node item;

        // Only the first closeday element found is used; any later ones are ignored.
        if ((nodes = el.getElementsByTagName(CLOSE_DAY)) != null && nodes.getLength()>0 && (item =nodes.item(0)) != null
                && item.getNodeType() == Node.ELEMENT_NODE) {
            Element element = (Element) item;
            String everyDayTime = element.getAttribute(EVERY_DAY);
            // everydayat wins over per-day attributes: when it is present, the same time is set
            // for every Day value. Otherwise each day reads the attribute named by d.toString(),
            // and days without one keep the schedule's initial state.
            if (everyDayTime != null && !everyDayTime.isEmpty()){
                for (CloseDaySchedule.Day d:CloseDaySchedule.Day.values()){
                    closeDaySchedule.setTimeAtDay(d,everyDayTime);
                }
            }else
            {
                for (CloseDaySchedule.Day d:CloseDaySchedule.Day.values()){
                    String time = element.getAttribute(d.toString());
                    if (time != null && !time.isEmpty())
                    {
                        closeDaySchedule.setTimeAtDay(d,element.getAttribute(d.toString()));
                    }
                }
            }
        }

        // The configuration must exist before the parceAdditionParams calls below, because they
        // store their results into conf.
        conf = new ModuleConfiguration(
                impl,
                type,
                con,
                proc,
                panValid,
                panInvalid,
                panCapture,
                panIin,
                uid,
                uid24,
                locale,
                closeDaySchedule
        );
        // Each plug-in section reads from the whole cardmodule element, not from a child of it. An
        // empty attribute gives a class name with an empty package segment, which fails to load,
        // so that kind is skipped.
        parceAdditionParams(PROCESSOR, proc, el);
        parceAdditionParams(CONNECTOR, con, el);
        // getKey() is "cardmodule", so this looks up the module impl's own parameter section and
        // stores its result under that key.
        parceAdditionParams(getKey(), impl, el);

    }

    @Override
    public Node generate(Document doc) {
        Element root = null;
        if (conf != null) {
            root = doc.createElement(getKey());
            if (conf.getName() != null) {
                root.setAttribute(IMPL, conf.getName());
                Node cmParams = generateAdditionParams(getKey(),conf.getName(),doc);
                if (cmParams!=null){ root.appendChild(cmParams);}

            } else {
                // With no name, the literal text "impl" is written as the attribute value, and no
                // module plug-in child is generated.
                root.setAttribute (IMPL, "impl");
            }

            // The type written depends on whether a name is present: with a name, conf's type is
            // used; without one, DEFAULT_TYPE.
            if (conf.getName() != null) {
                root.setAttribute(TYPE, conf.getType());
            } else {
                root.setAttribute(TYPE, DEFAULT_TYPE);
            }

            // The connector attribute and its plug-in node are written unconditionally, while the
            // processor below is written only when non-empty.
            root.setAttribute(CONNECTOR, conf.getConnector());
            Node conParams = generateAdditionParams(CONNECTOR,conf.getConnector(),doc);
            if (conParams!=null){root.appendChild(conParams);}

            if (conf.getProcessor() != null && !conf.getProcessor().isEmpty()) {
                root.setAttribute(PROCESSOR, conf.getProcessor());
                Node procParams = generateAdditionParams(PROCESSOR,conf.getProcessor(),doc);
                if (procParams!=null){root.appendChild(procParams);}
            }
            // Locale, uid and uid24 are each omitted when null or empty.
            if (conf.getLocale() != null && !conf.getLocale().isEmpty()) {root.setAttribute(LOCALE, conf.getLocale());}
            if (conf.getUid() != null && !conf.getUid().isEmpty()) {root.setAttribute(UID, conf.getUid());}
            if (conf.getUid24() != null && !conf.getUid24().isEmpty()) {root.setAttribute(UID24, conf.getUid24());}


            // panfilter is always appended, even when all four lists are empty. read finds the
            // inner elements by descendant search, so this wrapper does not affect reading back.
            Element filter = doc.createElement(PANFILTER);
            root.appendChild(filter);

            List<String> panValid = conf.getPanValid();
            List<String> panInvalid = conf.getPanInvalid();
            List<String> panCapture = conf.getPanCapture();
            List<String> panIin = conf.getPanIin();




            // Lists are emitted in the order valid, invalid, capture, iin, each in list order, so
            // read rebuilds every list in the same order.
            if (panValid != null && panValid.size()> 0){
                for (int i = 0; i<panValid.size(); i++){
                    Element panElement = doc.createElement(VALID);
                    panElement.setTextContent(panValid.get(i));
                    filter.appendChild(panElement);
                }
            }

            if (panInvalid != null && panInvalid.size()> 0){
                for (int i = 0; i<panInvalid.size(); i++){
                    Element panElement = doc.createElement(INVALID);
                    panElement.setTextContent(panInvalid.get(i));
                    filter.appendChild(panElement);
                }
            }

            if (panCapture != null && panCapture.size()> 0){
                for (int i = 0; i<panCapture.size(); i++){
                    Element panElement = doc.createElement(CAPTURE);
                    panElement.setTextContent(panCapture.get(i));
                    filter.appendChild(panElement);
                }
            }

            if (panIin != null && panIin.size()> 0){
                for (int i = 0; i<panIin.size(); i++){
                    Element panElement = doc.createElement(IIN);
                    panElement.setTextContent(panIin.get(i));
                    filter.appendChild(panElement);
                }
            }

        }
        return root;
    }

    public ModuleConfiguration  getConfiguration() {
        return conf;
    }

    /**
     * Builds a fresh section for the kind and impl, gives it the parameters stored under the kind
     * key, and returns its generated node. The stored value is null when read never stored one for
     * that kind, and it is passed on as is.
     */
    private Node generateAdditionParams(String type,String impl,Document doc){
        AdditionParamsSection sect;
        if ((sect = getAdditionParamsSection(type,impl)) != null){
            AdditionParams params = conf.getAdditionParams().get(type);
            sect.putParams (params);
            return sect.generate(doc);
        }
       return null;
    }
    /**
     * The key used here, "processor", "connector" or "cardmodule", is the same key
     * generateAdditionParams later reads.
     */
    private void parceAdditionParams(String type, String impl, Element parent) throws ParseException {
        AdditionParamsSection sect;
        if ((sect = getAdditionParamsSection(type,impl)) != null){
            sect.read(parent);
            conf.putAdditionParams(type,sect.getParams());
        }
    }

    /**
     * Finds the section class by convention: the package for the type, then impl, then
     * ParamsSection. For type "processor" and impl "abc" this loads
     * ru.torteza.cards.v2.processor.abc.ParamsSection. Null is returned for an unknown type, a
     * missing or non-instantiable class, or a class that is not an AdditionParamsSection. Every
     * call makes a new instance.
     */
    private AdditionParamsSection getAdditionParamsSection(String type, String impl){
        String path;

        // A String switch compares with equals; the constants can serve as case labels because
        // they are compile-time constants.
        switch (type) {
            case  CardModuleSection.PROCESSOR:
                path = "ru.torteza.cards.v2.processor";
                break;
            case  CardModuleSection.CONNECTOR:
                path = "ru.torteza.cards.v2.connector";
                break;
            case  CardModuleSection.MODULE:
                path = "ru.torteza.cards.v2.module";
                break;
            default: return null;
        }

        AdditionParamsSection sect = null;
        try{
            // The raw Class.newInstance needs an accessible no-argument constructor; otherwise
            // InstantiationException or IllegalAccessException is thrown and mapped to null below.
            Class clazz = Class.forName(path + "."+ impl + "." + "ParamsSection" );
            Object obj = clazz.newInstance();
            if (!(obj instanceof AdditionParamsSection)){
                return null;
            }
            sect =(AdditionParamsSection) obj;
        } catch (ClassNotFoundException  | InstantiationException | IllegalAccessException e) {
            return null;
        }
        return sect;
    }
}
