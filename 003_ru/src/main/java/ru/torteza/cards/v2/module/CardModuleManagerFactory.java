/*
 * Picks a module manager implementation at run time from a type name and builds it through one of
 * several constructor shapes. Two overloads take the devices and settings as separate arguments,
 * and two take a PosTerminalConfiguration. In each pair, the overload with a CloseDaySchedule
 * first tries the constructor that accepts it and, on any exception, falls back to the overload
 * without it. The overloads without a schedule log each reflection failure and turn it into an
 * InstantiationException.
 */
package ru.torteza.cards.v2.module;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.ServerConnector;
import ru.torteza.cards.v2.posterminal.PosTerminalConfiguration;
import ru.torteza.cards.v2.processor.PanFilter;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.epp.EppDevice;

/**
 * Creates a CardModuleManager by reflection from the class
 * ru.torteza.cards.v2.module.<type>.ModuleManager. For example, type "Abc" gives
 * ru.torteza.cards.v2.module.abc.ModuleManager.
 */
public class CardModuleManagerFactory
{

    /**
     * Loads the manager class and calls its seven-argument constructor; the logger is used only to
     * log failures and is not passed to the manager.
     */
    public static CardModuleManager createCardModuleManager(String type,
                                                            CardReader cardReader, EppDevice epp,
                                                            ServerConnector serverConnector,
                                                            PanFilter panFilter, String processorCode,
                                                            EmergencyEventListener emListener, Logger logger,
                                                            Locale locale) throws InstantiationException
    {
        // A null or empty type is rejected with NullPointerException rather than
        // InstantiationException.
        if ((type == null) || (type.isEmpty()))
        {
            throw new NullPointerException("ModuleManager type is not set");
        }
        // The type is lowercased, so "ABC" and "abc" load the same class.
        String classesPkg = "ru.torteza.cards.v2.module."+type.toLowerCase()+".ModuleManager";
        try
        {
            Class manager = Class.forName(classesPkg);
            // An InstantiationException thrown by newInstance itself, as for an abstract class, is
            // not caught here and reaches the caller unchanged.
            return (CardModuleManager)manager.getConstructor(new Class[] {CardReader.class, EppDevice.class,
            ServerConnector.class,
            PanFilter.class, String.class, EmergencyEventListener.class, Locale.class}).newInstance(cardReader,
            epp, serverConnector, panFilter, processorCode, emListener, locale);
        }
        catch (ClassNotFoundException e)
        {
            // Each catch logs the exception and rethrows it as InstantiationException whose
            // message starts with the caught exception's class name, so callers handle one checked
            // type.
            logger.error(e, e);
            throw new InstantiationException("ClassNotFoundException:"+e.getMessage());
        }
        catch (NoSuchMethodException e)
        {
            logger.error(e, e);
            throw new InstantiationException("NoSuchMethodException:"+e.getMessage());
        }
        catch (SecurityException e)
        {
            logger.error(e, e);
            throw new InstantiationException("SecurityException:"+e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            logger.error(e, e);
            throw new InstantiationException("IllegalAccessException:"+e.getMessage());
        }
        catch (IllegalArgumentException e)
        {
            logger.error(e, e);
            throw new InstantiationException("IllegalArgumentException:"+e.getMessage());
        }
        catch (InvocationTargetException e)
        {
            logger.error(e, e);
            throw new InstantiationException("InvocationTargetException:"+e.getMessage());
        }
    }

    /**
     * Tries the eight-argument constructor that also takes the schedule, before falling back to
     * the seven-argument form.
     */
    public static CardModuleManager createCardModuleManager(String type,
                                                            CardReader cardReader, EppDevice epp,
                                                            ServerConnector serverConnector,
                                                            PanFilter panFilter, String processorCode,
                                                            EmergencyEventListener emListener, Logger logger,
                                                            Locale locale,
                                                            CloseDaySchedule closeDaySchedule) 
                                                            throws InstantiationException
    {
        if ((type == null) || (type.isEmpty()))
        {
            throw new NullPointerException("ModuleManager type is not set");
        }
        String classesPkg = "ru.torteza.cards.v2.module."+type.toLowerCase()+".ModuleManager";
        try
        {
            Class manager = Class.forName(classesPkg);
            return (CardModuleManager)manager.getConstructor(new Class[] {CardReader.class, EppDevice.class,
            ServerConnector.class,
            PanFilter.class, String.class, EmergencyEventListener.class, Locale.class, CloseDaySchedule.class
            }).newInstance(cardReader,
            epp, serverConnector, panFilter, processorCode, emListener, locale, closeDaySchedule);
        }
        catch (Exception e)
        {
            // Any exception, including one thrown inside the constructor, leads to a retry without
            // the schedule; if the class cannot be loaded at all, the retry reports that as
            // InstantiationException.
            return createCardModuleManager(type, cardReader, epp, serverConnector, panFilter, processorCode, emListener, logger, locale);
        }
    }

    public static CardModuleManager createCardModuleManager(String type,
                                                            PosTerminalConfiguration posTerminalConfiguration,
                                                            EmergencyEventListener emListener, Logger logger,
                                                            CloseDaySchedule closeDaySchedule) 
                                                            throws InstantiationException
    {
        if ((type == null) || (type.isEmpty()))
        {
            throw new NullPointerException("ModuleManager type is not set");
        }
        String classesPkg = "ru.torteza.cards.v2.module."+type.toLowerCase()+".ModuleManager";
        try
        {
            Class manager = Class.forName(classesPkg);
            // Only the configuration, emergency listener and schedule are passed; the logger is
            // used only by the fallback.
            return (CardModuleManager)manager.getConstructor(
                    new Class[] {PosTerminalConfiguration.class, EmergencyEventListener.class, 
                        CloseDaySchedule.class}).
                    newInstance(posTerminalConfiguration, emListener, closeDaySchedule);
        }
        catch (Exception e)
        {
            // Falls back to the two-argument constructor on any failure, so a manager that has no
            // schedule-taking constructor is still built.
            return createCardModuleManager(type, posTerminalConfiguration, emListener, logger);
        }
    }


    /**
     * Has the same null check and failure mapping as the first overload, but calls the constructor
     * that takes the terminal configuration and emergency listener.
     */
    public static CardModuleManager createCardModuleManager(String type,
                                                            PosTerminalConfiguration posTerminalConfiguration,
                                                            EmergencyEventListener emListener, Logger logger) throws InstantiationException
    {
        if ((type == null) || (type.isEmpty()))
        {
            throw new NullPointerException("ModuleManager type is not set");
	}
        String classesPkg = "ru.torteza.cards.v2.module."+type.toLowerCase()+".ModuleManager";
	try
	{
            Class manager = Class.forName(classesPkg);
            // Arguments are passed as an explicit Object array, which is equivalent to the varargs
            // form used in the other overloads.
            return (CardModuleManager)manager.getConstructor(new Class[] {PosTerminalConfiguration.class, EmergencyEventListener.class}).
	    	newInstance(new Object[] {posTerminalConfiguration, emListener});
	}
	catch (ClassNotFoundException e)
	{
            logger.error(e, e);
            throw new InstantiationException("ClassNotFoundException:"+e.getMessage());
	}
	catch (NoSuchMethodException e)
	{
	    logger.error(e, e);
	    throw new InstantiationException("NoSuchMethodException:"+e.getMessage());
	}
	catch (SecurityException e)
	{
            logger.error(e, e);
            throw new InstantiationException("SecurityException:"+e.getMessage());
	}
	catch (IllegalAccessException e)
	{
            logger.error(e, e);
            throw new InstantiationException("IllegalAccessException:"+e.getMessage());
	}
	catch (IllegalArgumentException e)
	{
            logger.error(e, e);
            throw new InstantiationException("IllegalArgumentException:"+e.getMessage());
	}
	catch (InvocationTargetException e)
	{
            logger.error(e, e);
            throw new InstantiationException("InvocationTargetException:"+e.getMessage());
	}
    }
}
