package ru.torteza.cards.v2.processor;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.equipment.Equipment;
import ru.torteza.cards.v2.model.PosCreatingException;

public class CardProcessorFactory {

    /**
     * The type is lower-cased into a package name. For example, "Abc" loads
     * ru.torteza.cards.v2.processor.abc.Processor. That class must have a public (Equipment,
     * Logger) constructor.
     */
    public static CardProcessor createProcessor(String type, Logger logger, Equipment equip) throws PosCreatingException {
        if (type == null) {
            throw new NullPointerException("Processor type is not set");
        }
        String pkg = "ru.torteza.cards.v2.processor." + type.toLowerCase() + ".Processor";
        try {
            Class<?> processorClass = Class.forName(pkg);
            return (CardProcessor) processorClass.getConstructor(Equipment.class, Logger.class).newInstance(equip, logger);
        } catch (Throwable th) {
            throw new PosCreatingException("Error on create connector", th);
        }
    }
}
