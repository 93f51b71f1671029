/*
 * Renders Velocity templates from a given directory into a string, filling the context with
 * reference data from ReferenceManager plus values supplied by the caller. The constructor only
 * stores engine settings; each process call creates its own engine, loads the template as UTF-8
 * and merges it. A null result means the template or reference data could not be obtained, while
 * an empty string means the merge itself failed.
 */
package ru.torteza.gui.utils;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.system.util.PathUtils;

/**
 * Базовый класс для работы с шиблонами вывода
 */
public class VSTemplateProcessor {

    private Logger log;

    private Properties properties;

    /**
     * дирректория, что бы расположить шаблоны
     *
     * @param home - дирректория
     */
    public VSTemplateProcessor(String home){
        if (home == null){
            throw new IllegalArgumentException("Нуждаюсь в домашней директории");
        }
        log = Logger.getLogger("test");
        properties = new Properties();
        // Templates are resolved relative to this directory, and engine log output goes to the
        // log4j logger named test.
        properties.setProperty("file.resource.loader.path", home);
        properties.setProperty("runtime.log.logsystem.log4j.logger", "test");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
    }

    /**
     * Распечатка очета
     * @param templateName - шаблон распечатки
     * @return строка, в которой расположен подготовленный отчет
     */
    public String process(String templateName)  {
        return process(templateName, null);
    }

    /**
     * Распечатка очета
     * @param templateName - шаблон распечатки
     * @param customProperties - параметры распечатки
     * @return строка, в которой расположен подготовленный отчет
     */
    public String process(String templateName, Map<String, Object> customProperties)  {
        VelocityEngine ve;
        Template template;
        ReferenceManager ref;
        try {
            // A new engine is built on each call, so templates are loaded again every time.
            ve = new VelocityEngine(properties);
            template = ve.getTemplate(templateName, "utf-8");
        } catch (Exception ex) {
            log.debug("Ошибка при получении шаблона", ex);
            return null;
        }

        try {
            // Reference lookup failures are logged at debug level only, like template failures
            // above.
            ref = ReferenceManager.getInstance();
        } catch (ReferenceException ex) {
            log.debug("Ошибка при получении справочников", ex);
            return null;
        }

        log.info(ref.getDealer());

        VelocityContext context = new VelocityContext();
        context.put("dateFormat", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"));
        context.put("dealer" , ref.getDealer());
        context.put("point", ref.getPoint());
        context.put("bank" , ref.getBank());
        context.put("paysys" , ref.getPaymentSystem());
        context.put("menu", ref.getMenu());
        context.put("terminal_home", PathUtils.getAppHome());
        // Standard keys go in first, so a custom entry with the same name, such as dealer,
        // replaces them because it is put later.
        if (customProperties != null){
            for(Map.Entry<String, Object> obj: customProperties.entrySet()){
               context.put(obj.getKey(), obj.getValue());
            }
        }
        StringWriter sw = new StringWriter();
        try{
            template.merge(context, sw);
            return sw.toString();
        } catch (Exception ex){
            log.error("Ошибка при построении отчета", ex);
            return "";
        }


    }

}
