package ru.torteza.cards.v2.module;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.ServerConnector;
import ru.torteza.cards.v2.posterminal.PosTerminalConfiguration;
import ru.torteza.cards.v2.processor.PanFilter;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.epp.EncryptedPinPad;

/**
 * Набор фабричных методов для создания необходимых реализаций CardModuleManager
 */
public class CardModuleManagerFactory {

    /**
     * Создание экземпляра класса CardModuleManager с указанием типа.
     *
     * @param type конкретный тип реализации
     * @param serverConnector коннектор к серверу
     * @param panFilter фильтр PAN
     * @param processorCode тип процессора
     * @param emListener обработчик экстренных событий
     * @param logger логгер
     * @param locale локаль
     * @throws NullPointerException если тип не указан
     */
    public static CardModuleManager createCardModuleManager(String type, CardReader cardReader, EncryptedPinPad epp, ServerConnector serverConnector, PanFilter panFilter, String processorCode, EmergencyEventListener emListener,
                                                            Logger logger, Locale locale) throws InstantiationException {
        // An empty type is rejected with NullPointerException too, not only a null one.
        if ((type == null) || type.isEmpty()) {
            throw new NullPointerException("ModuleManager type is not set");
        }
        // The type is lowercased into a package name, for example "Xyz" gives
        // ru.torteza.cards.v2.module.xyz.ModuleManager. getConstructor finds only a public
        // constructor with exactly these seven parameter types.
        String pkg = "ru.torteza.cards.v2.module." + type.toLowerCase() + ".ModuleManager";
        try {
            Class<?> clazz = Class.forName(pkg);
            CardModuleManager manager = (CardModuleManager) clazz.getConstructor(CardReader.class, EncryptedPinPad.class, ServerConnector.class, PanFilter.class, String.class, EmergencyEventListener.class, Locale.class).newInstance(cardReader, epp, serverConnector, panFilter, processorCode, emListener, locale);
            return manager;
        } catch (ClassNotFoundException e) {
            logger.error(e, e);
            throw new InstantiationException("ClassNotFoundException:" + e.getMessage());
        } catch (NoSuchMethodException e) {
            logger.error(e, e);
            throw new InstantiationException("NoSuchMethodException:" + e.getMessage());
        } catch (SecurityException e) {
            logger.error(e, e);
            throw new InstantiationException("SecurityException:" + e.getMessage());
        } catch (IllegalAccessException e) {
            logger.error(e, e);
            throw new InstantiationException("IllegalAccessException:" + e.getMessage());
        } catch (IllegalArgumentException e) {
            logger.error(e, e);
            throw new InstantiationException("IllegalArgumentException:" + e.getMessage());
        } catch (InvocationTargetException e) {
            logger.error(e, e);
            throw new InstantiationException("InvocationTargetException:" + e.getMessage());
        }
    }

    /**
     * Создание экземпляра класса CardModuleManager с указанием типа.
     *
     * @param type конкретный тип реализации
     * @param serverConnector коннектор к серверу
     * @param panFilter фильтр PAN
     * @param processorCode тип процессора
     * @param emListener обработчик экстренных событий
     * @param logger логгер
     * @param locale локаль
     * @throws NullPointerException если тип не указан
     */
    public static CardModuleManager createCardModuleManager(String type, CardReader cardReader, EncryptedPinPad epp, ServerConnector serverConnector, PanFilter panFilter, String processorCode, EmergencyEventListener emListener,
                                                            Logger logger, Locale locale, CloseDaySchedule closeDaySchedule) throws InstantiationException {
        if ((type == null) || type.isEmpty()) {
            throw new NullPointerException("ModuleManager type is not set");
        }
        String pkg = "ru.torteza.cards.v2.module." + type.toLowerCase() + ".ModuleManager";
        try {
            Class<?> clazz = Class.forName(pkg);
            // The variant that takes a CloseDaySchedule is tried first.
            CardModuleManager manager =
                    (CardModuleManager) clazz.getConstructor(CardReader.class, EncryptedPinPad.class, ServerConnector.class, PanFilter.class, String.class, EmergencyEventListener.class, Locale.class, CloseDaySchedule.class)
                            .newInstance(cardReader, epp, serverConnector, panFilter, processorCode, emListener, locale, closeDaySchedule);
            return manager;
        } catch (Exception ignored) {
            return createCardModuleManager(type, cardReader, epp, serverConnector, panFilter, processorCode, emListener, logger, locale);
        }
    }

    /**
     * Создание экземпляра класса CardModuleManager с указанием типа.
     *
     * @param type конкретный тип реализации
     * @param emListener обработчик экстренных событий
     * @param logger логгер
     * @param closeDaySchedule параметры расписания закрытия дня
     * @throws NullPointerException если тип не указан
     */
    public static CardModuleManager createCardModuleManager(String type, PosTerminalConfiguration posTerminalConfiguration, EmergencyEventListener emListener, Logger logger, CloseDaySchedule closeDaySchedule) throws
            InstantiationException {
        if ((type == null) || type.isEmpty()) {
            throw new NullPointerException("ModuleManager type is not set");
        }
        String pkg = "ru.torteza.cards.v2.module." + type.toLowerCase() + ".ModuleManager";
        try {
            Class<?> clazz = Class.forName(pkg);
            // Needs a public constructor taking PosTerminalConfiguration, EmergencyEventListener
            // and CloseDaySchedule, in that order.
            CardModuleManager manager =
                    (CardModuleManager) clazz.getConstructor(PosTerminalConfiguration.class, EmergencyEventListener.class, CloseDaySchedule.class).newInstance(posTerminalConfiguration, emListener, closeDaySchedule);
            return manager;
        } catch (Exception ignored) {
            return createCardModuleManager(type, posTerminalConfiguration, emListener, logger);
        }
    }

    /**
     * Создание экземпляра класса CardModuleManager с указанием типа.
     *
     * @param type конкретный тип реализации
     * @param emListener обработчик экстренных событий
     * @param logger логгер
     * @throws NullPointerException если тип не указан
     */
    public static CardModuleManager createCardModuleManager(String type, PosTerminalConfiguration posTerminalConfiguration, EmergencyEventListener emListener, Logger logger) throws InstantiationException {
        if ((type == null) || type.isEmpty()) {
            throw new NullPointerException("ModuleManager type is not set");
        }
        String pkg = "ru.torteza.cards.v2.module." + type.toLowerCase() + ".ModuleManager";
        try {
            Class<?> clazz = Class.forName(pkg);
            // Needs a public constructor taking PosTerminalConfiguration and
            // EmergencyEventListener. The logger is used only on failure.
            CardModuleManager manager = (CardModuleManager) clazz.getConstructor(PosTerminalConfiguration.class, EmergencyEventListener.class).newInstance(posTerminalConfiguration, emListener);
            return manager;
        } catch (ClassNotFoundException e) {
            logger.error(e, e);
            throw new InstantiationException("ClassNotFoundException:" + e.getMessage());
        } catch (NoSuchMethodException e) {
            logger.error(e, e);
            throw new InstantiationException("NoSuchMethodException:" + e.getMessage());
        } catch (SecurityException e) {
            logger.error(e, e);
            throw new InstantiationException("SecurityException:" + e.getMessage());
        } catch (IllegalAccessException e) {
            logger.error(e, e);
            throw new InstantiationException("IllegalAccessException:" + e.getMessage());
        } catch (IllegalArgumentException e) {
            logger.error(e, e);
            throw new InstantiationException("IllegalArgumentException:" + e.getMessage());
        } catch (InvocationTargetException e) {
            logger.error(e, e);
            throw new InstantiationException("InvocationTargetException:" + e.getMessage());
        }
    }

}
