/*
 * Turns item elements into a list of SelectorItem and wraps it in a store. The universal path
 * reads the text, text-id, value, img, enable and sum attributes and uses the parser context to
 * attach custom data for nested screen sequences and redirects. The advanced path reads image,
 * title, title-id, value, enabled and sum, parses nested set actions into Data elements and adds
 * help texts. createAdv hands its list to getItemsStore, which subclasses override to choose the
 * store type, while createUni always builds a StaticStore.
 */
package ru.torteza.parser.factory.selector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.advanced.actions.simple.Set;
import ru.torteza.input.model.field.ScreenSequence;
import ru.torteza.input.model.field.selector.ItemsStore;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.field.selector.custom.RedirectCustomData;
import ru.torteza.input.model.field.selector.custom.SequenceCustomData;
import ru.torteza.parser.BaseElementParser;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.v2.actions.SetAction;
import ru.torteza.parser.uni.v2.FormParserContext;
import ru.torteza.parser.uni.v2.FormParserHelper;

public class StaticStoreFactory extends BaseElementParser implements ConcreteFactory {

    @Override
    public ItemsStore createUni(FormParserContext context, Element e) throws ParseException {
        List<SelectorItem> items = new LinkedList<>();
        // Children that are not item elements are skipped, so other markup can sit beside the
        // items.
        for (Element el : getChildElements(e)) {
            if (!"item".equals(el.getTagName())) {
                continue;
            }
            // A new map is made on each iteration and set even when empty, so custom data is never
            // shared between items.
            Map<String, Object> custom = new HashMap<>();
            ScreenSequence ss = FormParserHelper.parceLayer(context, el);
            if (ss != null) {
                SequenceCustomData sequenceCustomData = new SequenceCustomData(ss);
                custom.put("#sequence", sequenceCustomData);
            }
            String redirect = getAttribute(el, "redirect");
            if (redirect != null) {
                RedirectCustomData redirectCustomData = new RedirectCustomData(
                    Short.valueOf(Short.parseShort(redirect)),
                    context.getRedirectParams());
                custom.put("#redirect", redirectCustomData);
            }
            String enable = getAttribute(el, "enable");
            // An absent enable means enabled; otherwise parseBoolean decides, so "TRUE" enables
            // the item and "yes" disables it.
            SelectorItem si = new SelectorItem(
                getAttribute(el, "text"),
                getAttribute(el, "text-id"),
                getAttribute(el, "value"),
                getAttribute(el, "img"),
                (enable == null || Boolean.parseBoolean(enable)));
            si.setCustomData(custom);

            String sum = getAttribute(el, "sum");
            if (sum != null) {
                Data d = new Data();
                // sum is parsed as a float, so "150.5" becomes TransactionSum(150.5).
                d.setSum(new TransactionSum(Float.parseFloat(sum)));
                si.setData(d);
            }
            items.add(si);
        }
        return new StaticStore(items);
    }


    @Override
    public ItemsStore createAdv(Element e) throws ParseException {
        List<SelectorItem> items = new LinkedList<>();
        for (Element el : getElements(e, "item")) {
            SelectorItem si = new SelectorItem();
            // Advanced attribute names differ from the universal ones: image, title and title-id
            // here, where the universal path reads img, text and text-id.
            si.setImage(getAttribute(el, "image"));
            si.setTitle(getAttribute(el, "title"));
            si.setTitleId(getAttribute(el, "title-id"));
            si.setValue(getAttribute(el, "value"));

            String sum = getAttribute(el, "sum");
            List<Element> setElements = getElements(el, "set");
            Data data = null;
            if (setElements != null && !setElements.isEmpty()) {
                data = new Data();
                SetAction setParser = new SetAction();
                List<InputElement> elements = new ArrayList<>();
                for (Element setElement : setElements) {
                    // Each set element is parsed by SetAction with null as the second argument,
                    // and only the resulting InputElement is kept.
                    Set setValue = setParser.parse(setElement, null);
                    elements.add(setValue.getElement());
                }
                data.setElements(elements);
            }

            // Data is created on demand: for sets, for a sum, or for both sharing one object; it
            // stays null when the item has neither.
            if (sum != null) {
                if (data == null) {
                    data = new Data();
                }
                data.setSum(new TransactionSum(Float.parseFloat(sum)));                
            }           
            si.setData(data);
            si.setHelpBySoftwareType(getHelp(el));
            si.setHelpTplBySoftwateType(getHelp(el, "help-template"));

            String enabled = getAttribute(el, "enabled");
            // enabled is applied only when present; otherwise SelectorItem keeps its own default.
            if (enabled != null) {
                si.setEnable(Boolean.parseBoolean(enabled));
            }
            items.add(si);
        }
        return getItemsStore(items);
    }

    /**
     * Hook called only by createAdv; StaticExtendedStoreFactory overrides it to return an
     * ExtendedStaticStore.
     */
    protected ItemsStore getItemsStore(List<SelectorItem> items) {
        return new StaticStore(items);
    }
}
