/*
 * Renders receipts for single and grouped operations from Velocity templates packaged as resources
 * under a path (default /i18n/docs/pos/): "operation" for single operations and "group" for
 * groups. Both methods follow the same order. They resolve the locale, read the template text
 * through RenderHelper, and store it in Velocity's static string repository as "default". They
 * then fetch it from the shared engine, fill a context, merge it, and hand the text to
 * RenderHelper.processImage. A missing template, or a Velocity parse, lookup or method error, is
 * logged to "print" and yields null.
 */
package ru.torteza.hardware.device.print.render2.op;

import i18n.LocalizedMessages;

import java.io.StringWriter;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;

import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderHelper;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.PathUtils;

/**
 * Обобщенный рендеринг чеков на основе velocity шаблонов, расположенных в ресурсах
 */
public class DefaultOperationRender implements OperationRender {

    private Logger log;
    private String path;
    /**
     * May be null, in which case each call uses the JVM default locale current at that moment.
     */
    private Locale locale;

    public DefaultOperationRender(Locale locale) {
        this("/i18n/docs/pos/", locale);
    }

    public DefaultOperationRender(String path, Locale locale) {
        this.path = path;
        this.locale = locale;
        log = Logger.getLogger("print");
    }

    @Override
    public String[] process(Operation operation, RenderData data) {
        try {
            VelocityEngine engine = RenderHelper.getVelocityEngine();

            String templateImage = RenderHelper.getTemplateFromJar(path + "operation",
                    locale == null ? Locale.getDefault() : locale);
            if (templateImage == null) {
                log.error(LocalizedMessages.log("hdw.print.render.default.template.error"));
                return null;
            }
            StringResourceRepository repository = StringResourceLoader.getRepository();
            // This is the same name DefaultMoneyCollectionRender uses, so the text put here
            // replaces any earlier one just before the engine fetches it.
            repository.putStringResource("default", templateImage);
            Template template = engine.getTemplate("default", "utf-8");

            VelocityContext context = RenderHelper.createContext(operation.getDealer(), operation.getPoint(),
                    operation.getPaymentSystem(), operation.getBank(), data);

            context.put("operation", operation);
            context.put("service", operation.getService());
            // Provider and operator are read through the service, so a null service throws a
            // NullPointerException, which is outside the caught exception types and reaches the
            // caller.
            context.put("provider", operation.getService().getProvider());
            context.put("operator", operation.getService().getOperator());
            // app_path, the SumFormatter class (whose static methods templates can call) and
            // cashless data are exposed only to single-operation templates, and processGroup omits
            // them.
            context.put("app_path", PathUtils.getAppHome());
            context.put("SumFormatter", SumFormatter.class);
            context.put("cashless", operation.getCashlessData());

            StringWriter sw = new StringWriter();
            template.merge(context, sw);
            return RenderHelper.processImage(sw.toString());
        } catch (MethodInvocationException | ParseErrorException | ResourceNotFoundException e) {
            log.error(e, e);
            return null;
        }
    }

    @Override
    public String[] processGroup(GroupOperation operation, RenderData data) {
        try {
            VelocityEngine engine = RenderHelper.getVelocityEngine();

            // Group receipts use the "group" template from the same path, with the same
            // null-locale rule as process.
            String templateImage = RenderHelper.getTemplateFromJar(path + "group",
                    locale == null ? Locale.getDefault() : locale);
            if (templateImage == null) {
                log.error(LocalizedMessages.log("hdw.print.render.default.template.error"));
                return null;
            }
            StringResourceRepository repository = StringResourceLoader.getRepository();
            repository.putStringResource("default", templateImage);
            Template template = engine.getTemplate("default", "utf-8");

            VelocityContext context = RenderHelper.createContext(operation.getDealer(), operation.getPoint(),
                    operation.getPaymentSystem(), operation.getBank(), data);

            context.put("operation", operation);
            context.put("service", operation.getService());
            context.put("provider", operation.getService().getProvider());
            context.put("operator", operation.getService().getOperator());

            StringWriter sw = new StringWriter();
            template.merge(context, sw);
            // Passes through the same RenderHelper.processImage step as single receipts, so both
            // receipt kinds are post-processed the same way.
            return RenderHelper.processImage(sw.toString());
        } catch (MethodInvocationException | ParseErrorException | ResourceNotFoundException e) {
            log.error(e, e);
            return null;
        }
    }

}
