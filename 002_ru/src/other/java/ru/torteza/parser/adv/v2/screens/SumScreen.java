/*
 * Builds the sum screen in two steps: _parse fills a SumScreenDescription from the element's sum,
 * title and decor attributes, and parse wraps it with a fixed action map. The id is always the
 * SUM_SCREEN constant, whatever the element contains.
 */
package ru.torteza.parser.adv.v2.screens;

import java.util.LinkedList;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.parser.ScreenAnnotation;
import ru.torteza.parser.adv.v2.ParserContext;

@ScreenAnnotation(name="sum")
public class SumScreen extends ScreenParser {
    public static final String SUM_SCREEN = "sum-screen";
    @Override
    protected ScreenDescription _parse(Element element) {
        String sumScreen = getAttribute(element, "sum");
        String sumScreenElement = getAttribute(element, "title");
        SumScreenDescription ssd=new SumScreenDescription();
        ssd.setId(SUM_SCREEN);
        // Without a sum attribute the type defaults to "sum". Without a title, both the title and
        // the screen title become "id1".
        ssd.setType(sumScreen==null?"sum":sumScreen);
        ssd.setTitle(sumScreenElement == null ? "id1" : sumScreenElement);
        ssd.setScreenTitle(sumScreenElement == null ? "id1" : sumScreenElement);
        ssd.setDecor(getAttribute(element, "decor"));
        return ssd;
    }

    @Override
	public AdvancedScreenDescription parse(Element element,ParserContext context){
        // The five actions are added in the order next, cbc, prev, exit, comm, each with a null
        // second argument. The context parameter is not used.
        ActionMap am=new ActionMap(new LinkedList<Action>());
        am.getActions().add(new Action("next",null));
        am.getActions().add(new Action("cbc",null));
        am.getActions().add(new Action("prev",null));
        am.getActions().add(new Action("exit",null));
        am.getActions().add(new Action("comm",null));
        return new AdvancedScreenDescription(_parse(element),am,null);
    }

}
