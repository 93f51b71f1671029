/*
 * Renders an operation or a group operation from templates packaged in the jar under a path
 * prefix, for a fixed or default locale. Both methods fetch the template text for the prefix plus
 * "operation" or "group" and store it in Velocity's string resource repository under "default".
 * They load it through the shared engine from RenderHelper and merge it with the common render
 * data, the operation, its service, provider and operator. Single operations also get the
 * application home, the SumFormatter class and cashless data. The merged text goes through
 * RenderHelper.processImage; a missing template or a Velocity error is logged and gives null.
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

public class DefaultOperationRender implements OperationRender {

    private Logger              log;
    private String              path;
    /**
     * May be null; each call then uses the JVM default locale current at that moment.
     */
    private Locale              locale;
    
    public DefaultOperationRender(Locale locale) {
        // With this constructor the single-operation template is looked up as
        // /i18n/docs/pos/operation.
        this("/i18n/docs/pos/", locale);
    }

    public DefaultOperationRender(String path, Locale locale) {

        this.path   = path;
        this.locale = locale;
        log         = Logger.getLogger("print");
    }  
    
    @Override
    public String[] process(Operation operation, RenderData data) {
        
        try {
            VelocityEngine   engine = RenderHelper.getVelocityEngine();
            
            String templateImage;
            
            // The lookup key is the prefix with operation appended, so the prefix must end with a
            // slash.
            if ((templateImage = RenderHelper.getTemplateFromJar(path + "operation", locale == null ? Locale.getDefault() : locale)) == null) {
                log.error(LocalizedMessages.log("hdw.print.render.default.template.error"));
                return null;
            }

            // The "default" key in the shared repository is rewritten on each call and also by the
            // collection render, so it is set just before getTemplate reads it.
            StringResourceRepository  repository;
            (repository = StringResourceLoader.getRepository()).putStringResource("default",templateImage);
        
            Template     template  =  engine.getTemplate("default", "utf-8");
        
            VelocityContext       context = RenderHelper.createContext(operation.getDealer(), operation.getPoint(), operation.getPaymentSystem(), operation.getBank(), data);
         
            context.put("operation", operation);
            
            context.put("service", operation.getService());
            // getService must return non-null here; a NullPointerException is not among the caught
            // exceptions and goes to the caller.
            context.put("provider", operation.getService().getProvider());
            context.put("operator", operation.getService().getOperator());
            
            context.put("app_path", PathUtils.getAppHome());
            // The Class object is put rather than an instance, so the template can call
            // SumFormatter's static methods.
            context.put("SumFormatter", SumFormatter.class);
            
            context.put("cashless", operation.getCashlessData());
            
            StringWriter sw = new StringWriter();
        
            template.merge(context, sw);
            // Page splitting is left to RenderHelper.processImage, rather than done inline as in
            // the collection renders.
            return RenderHelper.processImage(sw.toString());
        
        } catch (MethodInvocationException | ParseErrorException | ResourceNotFoundException e) {
            log.error(e, e);
            return null;
        }
    }

    @Override
    public String[] processGroup(GroupOperation operation, RenderData data) {
        
        try {
            VelocityEngine   engine = RenderHelper.getVelocityEngine();
            
            String templateImage;
            
            // Group operations use the template named group and receive no app_path, SumFormatter
            // or cashless entries.
            if ((templateImage = RenderHelper.getTemplateFromJar(path + "group", locale == null ? Locale.getDefault() : locale)) == null) {
                log.error(LocalizedMessages.log("hdw.print.render.default.template.error"));
                return null;
            }

            StringResourceRepository  repository;
            (repository = StringResourceLoader.getRepository()).putStringResource("default",templateImage);
        
            Template     template  =  engine.getTemplate("default", "utf-8");
        
            VelocityContext       context = RenderHelper.createContext(operation.getDealer(), operation.getPoint(), operation.getPaymentSystem(), operation.getBank(), data);
         
            context.put("operation", operation);
            
            context.put("service", operation.getService());
            context.put("provider", operation.getService().getProvider());
            context.put("operator", operation.getService().getOperator());
            
            StringWriter sw = new StringWriter();
        
            template.merge(context, sw);
            return RenderHelper.processImage(sw.toString());
        
        } catch (MethodInvocationException | ParseErrorException | ResourceNotFoundException e) {
            log.error(e, e);
            return null;
        }
    }
}
