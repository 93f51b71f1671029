/*
 * Parses the item children of a store element into SelectorItem objects and wraps them in a store.
 * The context version reads text, text-id, img and enable, and adds sequence and redirect custom
 * data. The one-argument version reads title, title-id, image and enabled, plus nested set
 * elements and help. Both turn a sum attribute into a TransactionSum inside Data, and only the
 * one-argument version ends in the create(List) hook that subclasses override to choose the store
 * type.
 */
package ru.torteza.parser.factory.datastore;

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
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.v2.actions.SetAction;
import ru.torteza.parser.uni.elements.ElementParsers;
import ru.torteza.parser.uni.elements.ParserContext;

public class StaticFactory extends ElementParser implements ItemsStoreFactory{
    
    @Override
    public ItemsStore create(ParserContext parserContext, Element root) throws ParseException {
        List<SelectorItem> items = new LinkedList<>();
        for (Element item : getChildElements(root)) {
            if ("item".equals(item.getTagName())) {
                 Map<String,Object> custom = new HashMap<>();
                 ScreenSequence ss;
                // The custom map gets a #sequence entry only when parseSequence returns a non-null
                // sequence for this item.
                if ((ss = ElementParsers.parseSequence(parserContext, item)) != null) {
                    SequenceCustomData sequenceCustomData = new SequenceCustomData(ss);
                    custom.put("#sequence", sequenceCustomData);
                }
                String redirect;
                if ((redirect = getAttribute(item, "redirect")) != null)  {
                    // The redirect text must parse as a short, or NumberFormatException ends the
                    // parse; the redirect parameters come from the shared parser context.
                    RedirectCustomData redirectCustomData = new RedirectCustomData(Short.valueOf(Short.parseShort(redirect)), parserContext.getRedirectParams());
                    custom.put("#redirect", redirectCustomData);
                }
                String enable = getAttribute(item, "enable");
                SelectorItem si;
                (si = new SelectorItem(getAttribute(item, "text"), getAttribute(item, "text-id"), getAttribute(item, "value"), getAttribute(item, "img"), enable == null || Boolean.parseBoolean(enable))).setCustomData(custom);
                // The enable variable is reused to hold the sum attribute; a value such as "12.5"
                // becomes a TransactionSum built from 12.5f in a new Data object.
                if ((enable = getAttribute(item, "sum")) != null) {
                    Data d;
                    (d = new Data()).setSum(new TransactionSum(Float.parseFloat(enable)));
                    si.setData(d);
                }
                items.add(si);
            }
        }
        return new StaticStore(items);
    }
    
    @Override
    public ItemsStore create(Element root)throws ParseException {
        List<SelectorItem> items = new LinkedList<>();
        for(Element item :  getElements(root,"item")){
            SelectorItem si;
            (si = new SelectorItem()).setImage(getAttribute(item, "image"));
            si.setTitle(getAttribute(item, "title"));
            si.setTitleId(getAttribute(item, "title-id"));
            si.setValue(getAttribute(item, "value"));
            String sum = getAttribute(item, "sum");
            List<Element> setElements;
            Data data = null;
            // Each set child is parsed by a SetAction, and only the InputElement of the resulting
            // Set is kept, in child order.
            if ((setElements = getElements(item,"set")) != null && !setElements.isEmpty()){
                data = new Data();
                SetAction setParser = new SetAction();
                List<InputElement> elements = new ArrayList<>();
                for (Element setElement : setElements) {
                    Set setValue = setParser.parse(setElement, null);
                    elements.add(setValue.getElement());
                }
                data.setElements(elements);
            }
            if(sum != null){
                // Data is created lazily: it stays null when the item has neither set children nor
                // a sum, so setData may receive null.
                if (data == null) data = new Data();
                data.setSum(new TransactionSum(Float.parseFloat(sum)));
            }
            si.setData(data);
            si.setHelpBySoftwareType(getHelp(item));
            si.setHelpTplBySoftwateType(getHelp(item,"help-template"));
            String enabled;
            // Unlike the context path, the enabled flag is set only when the attribute is present;
            // otherwise SelectorItem keeps its own default.
            if ((enabled = getAttribute(item, "enabled")) != null) si.setEnable(Boolean.parseBoolean(enabled));
            items.add(si);
        }
        return create(items);
    }
    
    protected ItemsStore create(List<SelectorItem> items){
        return new StaticStore(items);
    }
}
