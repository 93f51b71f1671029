/*
 * Renders receipts from a user-chosen Velocity template file under a home directory, and falls
 * back to a render from RenderFactory chosen by device type when that template cannot be used.
 * Each call builds a new VelocityEngine from the stored properties, loads the template as UTF-8,
 * and merges it with a RenderHelper context holding the operation, service, provider, operator and
 * helpers. The methods differ in detail. process sends its text through RenderHelper.processImage,
 * catches every Exception, and falls back via createDefaultOperationRender. processGroup splits on
 * "<cut/>" itself, catches only Velocity errors, and falls back via createOperationRender.
 */
package ru.torteza.hardware.device.print.render2.op;

import java.io.StringWriter;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderFactory;
import ru.torteza.hardware.device.print.render2.RenderHelper;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.PathUtils;

/**
 * <p>Рендер операций с использованием произвольного шаблона. При ошибке шаблона
 * используется типовой рендер</p>
 */
public class TemplateOperationRender implements OperationRender {


    private final String template;
    private final Properties properties;
    /**
     * Passed only to the fallback render, and not used when loading or merging the template.
     */
    private final Locale locale;

    /**
     * <p>Создаем новый рендер шаблонов</p>
     * <p>Шаблон читается в кодировке utf-8</p>
     *
     * @param home     A home catalog
     * @param template A template name from home
     */
    public TemplateOperationRender(String home, String template, Locale locale) {

        this.template = template;
        this.locale = locale;
        properties = new Properties();
        // Velocity's file resource loader resolves the template name relative to this directory.
        properties.setProperty("file.resource.loader.path", home);
        properties.setProperty("runtime.log.logsystem.log4j.logger", "test");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
    }

    @Override
    public String[] process(Operation operation, RenderData data) {

        VelocityEngine ve;
        Template t;
        try {
            ve = new VelocityEngine(properties);
            t = ve.getTemplate(template, "utf-8");
            VelocityContext context = RenderHelper.createContext(operation.getDealer(), operation.getPoint(),
                    operation.getPaymentSystem(), operation.getBank(), data);
            context.put("operation", operation);
            context.put("service", operation.getService());
            context.put("provider", operation.getService().getProvider());
            context.put("operator", operation.getService().getOperator());
            context.put("app_path", PathUtils.getAppHome());
            context.put("SumFormatter", SumFormatter.class);
            context.put("cashless", operation.getCashlessData());
            StringWriter sw = new StringWriter();
            t.merge(context, sw);
            return RenderHelper.processImage(sw.toString());
        } catch (Exception ex) {
            Logger.getLogger("print").error("Ошибка при использовании шаблонного рендера", ex);
            Logger.getLogger("print").info("Использую типовой рендер");
            // The fallback is selected by the device type in data with the same locale, and its
            // result, null included, is returned unchanged.
            OperationRender render = RenderFactory.createDefaultOperationRender(data.getDeviceType(), locale);
            if (render != null) {
                Logger.getLogger("print").info("Создаю образ чека стандартным рендером");
                return render.process(operation, data);
            } else {
                Logger.getLogger("print").error("Образ чека не создан");
                // When no fallback render exists, the caller gets a one-element array holding an
                // empty string instead of null.
                return new String[]{""};
            }
        }
    }

    @Override
    public String[] processGroup(GroupOperation operation, RenderData data) {
        try {
            VelocityEngine ve = new VelocityEngine(properties);
            Template t = ve.getTemplate(template, "utf-8");
            VelocityContext context = RenderHelper.createContext(operation.getDealer(), operation.getPoint(),
                    operation.getPaymentSystem(), operation.getBank(), data);
            context.put("operation", operation);
            context.put("service", operation.getService());
            context.put("provider", operation.getService().getProvider());
            context.put("operator", operation.getService().getOperator());
            // Group templates receive app_path and SumFormatter but no cashless data.
            context.put("app_path", PathUtils.getAppHome());
            context.put("SumFormatter", SumFormatter.class);
            StringWriter sw = new StringWriter();
            t.merge(context, sw);
            // CRLF is converted before LF so each Windows line end becomes a single <br>, and
            // pages are then cut at "<cut/>". String.split drops trailing empty pages, so
            // "x\r\n<cut/>" gives ["x<br>"].
            return sw.toString().replace("\r\n", "<br>").replace("\n", "<br>").split("<cut/>");
        } catch (MethodInvocationException | ParseErrorException | ResourceNotFoundException e) {
            Logger.getLogger("print").error("Ошибка при использовании шаблонного рендера", e);
            Logger.getLogger("print").info("Использую типовой рендер");
            // Unlike process, the fallback comes from createOperationRender with null as its
            // second argument, and its processGroup result is returned.
            OperationRender render = RenderFactory.createOperationRender(data.getDeviceType(), null, locale);
            if (render != null) {
                Logger.getLogger("print").info("Создаю образ чека стандартным рендером");
                return render.processGroup(operation, data);
            } else {
                Logger.getLogger("print").error("Образ чека не создан");
                return new String[]{""};
            }
        }
    }
}
