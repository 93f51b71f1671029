/*
 * Creates a card processor by loading a class named from the type string through reflection and
 * calling its constructor.
 */
package ru.torteza.cards.v2.processor;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.equipment.Equipment;
import ru.torteza.cards.v2.model.PosCreatingException;

public class CardProcessorFactory
{
    public static CardProcessor createProcessor(String type, final Logger logger, final Equipment equip) throws PosCreatingException
    {
        // A null type fails at once with a NullPointerException instead of the wrapped exception
        // below.
        if (type == null)
            throw new NullPointerException("Processor type is not set");
        // The type is lowercased into a subpackage name. For example, "Abc" loads
        // ru.torteza.cards.v2.processor.abc.Processor, which needs an (Equipment, Logger)
        // constructor.
        String pkg = "ru.torteza.cards.v2.processor." + type.toLowerCase() + ".Processor";
        // Any failure, including a missing class or constructor, a constructor that throws, or a
        // class that does not implement CardProcessor, is wrapped in PosCreatingException.
        try
        {
            Class<?> cl = Class.forName(pkg);
            CardProcessor cp = (CardProcessor) cl.getConstructor(Equipment.class, Logger.class).newInstance(equip, logger);
            return cp;
        }
        catch (Throwable ex)
        {
            throw new PosCreatingException("Error on create connector", ex);
        }
    }

}
