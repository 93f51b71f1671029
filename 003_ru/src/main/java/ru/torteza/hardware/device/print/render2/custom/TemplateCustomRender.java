/*
 * Renders custom data through a Velocity template file read from a configured directory. The
 * constructor only records the template name and engine settings. Each process call builds a fresh
 * engine from them, loads the template as UTF-8, and fills a context from RenderHelper plus the
 * custom data. It then merges the template and splits the text into printable pieces. A failure to
 * build, load or merge is logged and yields null.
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

public class TemplateCustomRender implements CustomRender {

    private final String           template;
    private final Properties       properties;
    
    public TemplateCustomRender(String home, String template) {
        
        this.template   = template;
        
        properties = new Properties();
    
        // The file resource loader resolves the template name passed to process against this
        // directory.
        properties.setProperty("file.resource.loader.path", home);
        properties.setProperty("runtime.log.logsystem.log4j.logger", "test");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
    
    }
    

    @Override
    public String[] process(CustomData customData, RenderData data) {
        
        VelocityEngine   ve;
        Template         t;
        
        try {
            ve = new VelocityEngine(properties);
            t  = ve.getTemplate(template, "utf-8");
        }
        catch(Exception ex) {
            Logger.getLogger("print").error(ex,ex);
            return null;
        }
        
        // The context is built only after the template has loaded, so a load failure returns
        // before any custom data is read.
        VelocityContext       context = RenderHelper.createContext(customData.getDealer(), customData.getPoint(), customData.getPaymentSystem(), customData.getBank(), data);
        context.put("custom", customData);
        
        StringWriter          sw = new StringWriter();
        
        try {
            t.merge(context, sw);
            // CRLF is replaced before LF so a Windows line end becomes one <br> rather than a
            // stray CR plus <br>. The text is then cut at each <cut/> marker, so "A\r\nB<cut/>C"
            // gives ["A<br>B", "C"].
            return sw.toString().replace("\r\n", "<br>").replace("\n", "<br>").split("<cut/>");
        }
        catch(Exception ex) {
            Logger.getLogger("print").error("Генерация чека не может быть произведена",ex);
            return null;
        }
            
         
    }
    
}
