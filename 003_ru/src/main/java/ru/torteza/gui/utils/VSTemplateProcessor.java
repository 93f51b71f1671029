/*
 * Renders Velocity templates from a home directory into strings. The context holds reference data
 * from ReferenceManager plus optional caller values. The constructor only prepares engine
 * settings; each process call builds a new engine, loads the template as UTF-8 and merges it.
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

public class VSTemplateProcessor {
    private Logger log;
    private Properties properties;

    public VSTemplateProcessor(String home) {
        if(home==null){
            throw new IllegalArgumentException("Нуждаюсь в домашней директории");
        }
        log = Logger.getLogger("test");
        properties = new Properties();
        // Template names passed to process are resolved relative to this directory, and Velocity
        // logs through the log4j logger "test".
        properties.setProperty("file.resource.loader.path", home);
        properties.setProperty("runtime.log.logsystem.log4j.logger", "test");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
    }

    public String process(String templateName){
        return process(templateName, null);
    }
    
    public String process(String templateName, Map<String, Object> customProperties){
        VelocityEngine engine;
        Template template;
        try {
            // If creating the engine or loading the template fails, the method returns null; it
            // does the same if getting the ReferenceManager fails below.
            engine = new VelocityEngine(properties);
            template = engine.getTemplate(templateName, "utf-8");
        } catch (Exception e) {
            log.debug("Ошибка при получении шаблона", e);
            return null;
        }

        ReferenceManager ref;
        try {
            ref = ReferenceManager.getInstance();
        } catch (ReferenceException e) {
            log.debug("Ошибка при получении справочников", e);
            return null;
        }
        log.info(ref.getDealer());
        VelocityContext context = new VelocityContext();
        // A new formatter is created on every call, with the day.month.year hours:minutes:seconds
        // pattern.
        context.put("dateFormat",new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"));
        context.put("dealer",ref.getDealer());
        context.put("point",ref.getPoint());
        context.put("bank",ref.getBank());
        context.put("paysys", ref.getPaymentSystem());
        context.put("menu", ref.getMenu());
        context.put("terminal_home",PathUtils.getAppHome());
        // Caller values are put after the standard entries, so a key such as "point" replaces the
        // reference object.
        if(customProperties !=null){
            for (Map.Entry<String, Object> entry : customProperties.entrySet()) {
                context.put(entry.getKey(), entry.getValue());
            }
        }
        StringWriter writer = new StringWriter();
        try {
            template.merge(context, writer);
            return writer.toString();
        } catch (Exception e) {
            log.error("Ошибка при построении отчета", e);
        }
        // Reached only when merging failed, and the result is an empty string, unlike the null
        // returned when setup fails.
        return "";
    }
}
