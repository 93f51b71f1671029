/*
 * Renders an arbitrary custom document from a named Velocity template file under a caller-supplied
 * directory. The constructor only records engine settings. Each process call builds a fresh
 * VelocityEngine from them, loads the template as UTF-8, fills a RenderHelper context plus the
 * CustomData under "custom", and splits the merged text into pages. Any failure is logged to
 * "print" and yields null, with no fallback render.
 */
package ru.torteza.hardware.device.print.render2.custom;

import java.io.StringWriter;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderHelper;

/**
 * <p>Рендер произвольных документов с использованием шаблона из указанного каталога</p>
 */
public class TemplateCustomRender implements CustomRender {

    private final String template;
    /**
     * Velocity settings reused by every process call: the file loader resolves the template name
     * relative to home, and engine logging goes through log4j.
     */
    private final Properties properties;

    /**
     * Создаем новый рендер шаблонов
     *
     * @param home     A home catalog
     * @param template A template name from home
     */
    public TemplateCustomRender(String home, String template) {
        this.template = template;
        properties = new Properties();
        properties.setProperty("file.resource.loader.path", home);
        properties.setProperty("runtime.log.logsystem.log4j.logger", "test");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
    }

    @Override
    public String[] process(CustomData customData, RenderData data) {
        VelocityEngine ve;
        Template t;
        try {
            ve = new VelocityEngine(properties);
            t = ve.getTemplate(template, "utf-8");
        } catch (Exception ex) {
            Logger.getLogger("print").error(ex, ex);
            return null;
        }
        VelocityContext context = RenderHelper.createContext(customData.getDealer(), customData.getPoint(),
                customData.getPaymentSystem(), customData.getBank(), data);

        context.put("custom", customData);

        StringWriter sw = new StringWriter();
        try {
            t.merge(context, sw);
            // CRLF is replaced before LF so each Windows line end becomes one <br> rather than a
            // stray \r followed by <br>. Pages are then cut at "<cut/>", so "a\nb<cut/>c" gives
            // ["a<br>b", "c"].
            return sw.toString().replace("\r\n", "<br>").replace("\n", "<br>").split("<cut/>");
        } catch (Exception ex) {
            Logger.getLogger("print").error("Генерация чека не может быть произведена", ex);
            return null;
        }
    }
}
