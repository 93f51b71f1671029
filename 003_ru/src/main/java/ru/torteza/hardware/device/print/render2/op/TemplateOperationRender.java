/*
 * Renders operations and group operations from a template file in a configured directory, falling
 * back to a factory-made render when the template cannot be used. Each call builds a new engine
 * from the stored settings and loads the template as UTF-8. The context gets the common render
 * data, the operation, its service, provider and operator, the application home and the
 * SumFormatter class; single operations also get cashless data. process hands the merged text to
 * RenderHelper.processImage, while processGroup splits it inline. When the fallback factory
 * returns nothing, both return a one-element array holding an empty string.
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

public class TemplateOperationRender implements OperationRender {
    
    private final String           template;
    private final Properties       properties;
    /**
     * Used only on the fallback path, where it is passed to RenderFactory together with the device
     * type.
     */
    private final Locale           locale;
    
    public TemplateOperationRender(String home, String template, Locale locale) {
        
        this.template   = template;
        this.locale     = locale;
        
        properties = new Properties();
    
        // Template names given to process and processGroup are resolved against this directory by
        // the file resource loader.
        properties.setProperty("file.resource.loader.path", home);
        properties.setProperty("runtime.log.logsystem.log4j.logger", "test");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
    
    }
    

    @Override
    public String[] process(Operation operation, RenderData data) {

        try {
            // A new engine per call means the template is loaded again on every call.
            VelocityEngine      ve = new VelocityEngine(properties);
            Template            t  = ve.getTemplate(template, "utf-8");
            
            VelocityContext       context = RenderHelper.createContext(operation.getDealer(), operation.getPoint(), operation.getPaymentSystem(), operation.getBank(), data);

            context.put("operation", operation);
            
            context.put("service", operation.getService());
            context.put("provider", operation.getService().getProvider());
            context.put("operator", operation.getService().getOperator());
            
            context.put("app_path", PathUtils.getAppHome());
            // The Class object is stored so the template can call SumFormatter's static methods.
            context.put("SumFormatter", SumFormatter.class);
            
            context.put("cashless", operation.getCashlessData());
            
            StringWriter          sw = new StringWriter();
            
            t.merge(context, sw);
            return RenderHelper.processImage(sw.toString());
        }
        catch(Exception ex) {
            Logger.getLogger("print").error("Ошибка при использовании шаблонного рендера",ex);
            Logger.getLogger("print").info("Использую типовой рендер");

            OperationRender render;
            
            // The fallback comes from createDefaultOperationRender for the device type and this
            // locale; whatever that render returns, null included, is passed back unchanged.
            if ((render = RenderFactory.createDefaultOperationRender(data.getDeviceType(), locale)) != null) {
                 Logger.getLogger("print").info("Создаю образ чека стандартным рендером");
                 return render.process(operation, data);
            }
            else {
                 Logger.getLogger("print").error("Образ чека не создан");
                 // Returning [""] instead of null gives the caller a result with no printable
                 // content.
                 return new String[]{""};
            }
        }
            
         
    }

    @Override
    public String[] processGroup(GroupOperation operation, RenderData data) {
        try {
            VelocityEngine      ve = new VelocityEngine(properties);
            Template            t  = ve.getTemplate(template, "utf-8");
            
            VelocityContext       context = RenderHelper.createContext(operation.getDealer(), operation.getPoint(), operation.getPaymentSystem(), operation.getBank(), data);
            
            context.put("operation", operation);
            
            context.put("service", operation.getService());
            context.put("provider", operation.getService().getProvider());
            context.put("operator", operation.getService().getOperator());

            context.put("app_path", PathUtils.getAppHome());
            // Unlike process, no cashless entry is added for groups.
            context.put("SumFormatter", SumFormatter.class);
            
            StringWriter          sw = new StringWriter();
            
            t.merge(context, sw);
            // CRLF becomes <br> before LF so each Windows line end gives one tag. For example,
            // "a\nb<cut/>c" becomes ["a<br>b", "c"].
            return sw.toString().replace("\r\n", "<br>").replace("\n", "<br>").split("<cut/>");
        }
        catch(MethodInvocationException | ParseErrorException | ResourceNotFoundException ex) {
            Logger.getLogger("print").error("Ошибка при использовании шаблонного рендера",ex);
            Logger.getLogger("print").info("Использую типовой рендер");

            OperationRender render;
            
            // The fallback render here comes from createOperationRender with a null second
            // argument, rather than from createDefaultOperationRender.
            if ((render = RenderFactory.createOperationRender(data.getDeviceType(), null, locale)) != null) {
                 Logger.getLogger("print").info("Создаю образ чека стандартным рендером");
                 return render.process(operation, data);
            }
            else {
                 Logger.getLogger("print").error("Образ чека не создан");
                 return new String[]{""};
            }
        }
            
        
    }
}
