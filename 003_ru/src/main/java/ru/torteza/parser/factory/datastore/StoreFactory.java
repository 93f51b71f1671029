/*
 * Picks an ItemsStore factory from the root element's type attribute and treats a null type as
 * static. The context-aware create accepts only static and calendar. The one-argument create also
 * accepts static-extended and data. Any other type raises a ParseException that names it.
 */
package ru.torteza.parser.factory.datastore;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.selector.ItemsStore;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.uni.elements.ParserContext;

public final class StoreFactory extends ElementParser {

    private static String staticType = "static";
    private static String staticExtendedType = "static-extended";
    private static String calendarType = "calendar";
    private static String dataType="data";

    public static ItemsStore create(ParserContext parserContext, Element root) throws ParseException {
       String type;
       // Example: type="calendar" skips this branch and goes to CalendarStoreFactory, while
       // type="data" reaches the ParseException, since this overload has no data branch.
       if(((type = getAttribute(root,"type"))==null)||(staticType.equals(type))){
           return new StaticFactory().create(parserContext,root);
       }else if (calendarType.equals(type)){
           return new CalendarStoreFactory().create(parserContext,root);
       }else{
           throw new ParseException("Unknown type of data store: "+type);
       }
    }

    public static ItemsStore create(Element root) throws ParseException {
       String type;
       if(((type = getAttribute(root,"type"))==null)||(staticType.equals(type))){
           return new StaticFactory().create(root);
       }else  if (staticExtendedType.equals(type)){
           return new ExtendedStaticFactory().create(root);
       }else if (calendarType.equals(type)){
           return new CalendarStoreFactory().create(root);
       }else if(dataType.equals(type)){
          return new DataStoreFactory().create(root); 
       }
       else{
           throw new ParseException("Unknown type of data store: "+type);
       }
    }

}
