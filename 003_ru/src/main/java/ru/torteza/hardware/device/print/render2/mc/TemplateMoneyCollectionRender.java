/*
 * Renders a cash collection from a template file in a given directory and falls back to a default
 * render when the template fails. Each process call builds a new engine from the stored settings.
 * It fills the same context as the packaged render: collection, banknote and coin sets, total and
 * device-matched units. It then merges and splits the text into printable pieces. On a Velocity
 * parse, lookup or method error it logs, asks RenderFactory for a default render for the device
 * type, and returns that render's result.
 */
package ru.torteza.hardware.device.print.render2.mc;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderFactory;
import ru.torteza.hardware.device.print.render2.RenderHelper;

public class TemplateMoneyCollectionRender implements MoneyCollectionRender {
	
	private final String           template;
	private final Properties       properties;
	
	public TemplateMoneyCollectionRender(String home, String template) {
	    
	    this.template   = template;
	    
	    properties = new Properties();
	
	    // Template names given to process are resolved against this directory by the file resource
	    // loader.
	    properties.setProperty("file.resource.loader.path", home);
	    properties.setProperty("runtime.log.logsystem.log4j.logger", "test");
	    properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
	
	}

	@Override
	public String[] process(MoneyCollection mc, RenderData data) {

    	try {
	        // A new engine is built on every call, so the template is loaded afresh each time.
	        VelocityEngine      ve = new VelocityEngine(properties);
	        Template 			t = ve.getTemplate(template, "utf-8");
	        
	        int			 total     = 0;
	        
	        // Same sum as the packaged render: the map values are added together, so entries 4 and
	        // 1 give 5.
	        for (CashUnit unit : mc.getKeeper().getCashUnits().keySet()) 
	        	total += mc.getKeeper().getCashUnits().get(unit);
	        
	        TreeSet<CashUnit> banknotes = new TreeSet<CashUnit>(Arrays.asList(CashSchemeRegistry.forConfiguredCurrency().getBanknotes()));
	        TreeSet<CashUnit> coins = new TreeSet<CashUnit>(Arrays.asList(CashSchemeRegistry.forConfiguredCurrency().getCoins()));
	        
	        VelocityContext       context = RenderHelper.createContext(mc.getDealer(), mc.getPoint(), mc.getPaymentSystem(), mc.getBank(), data);
	     
	        context.put("mc", mc);
	        context.put("banknotes", banknotes);
	        context.put("coins", coins);
	        context.put("total", total);

	        // A cash acceptor gets banknotes as units; every other device class gets coins.
	        if (mc.getDeviceClass() == DeviceClass.CashAcceptor) 
	        	context.put("units", banknotes);
	        else
	        	context.put("units", coins);
	        
	        StringWriter        sw = new StringWriter();
	        
	        t.merge(context, sw);
	        // Replacing CRLF first keeps a Windows line end as one <br>. Java's split drops
	        // trailing empty pieces, so text ending in <cut/> yields no empty last page.
	        return sw.toString().replace("\r\n", "<br>").replace("\n", "<br>").split("<cut/>");

    	} catch (MethodInvocationException | ParseErrorException | ResourceNotFoundException e) {
    		Logger.getLogger("print").error("Ошибка при использовании шаблонного рендера",e);
    		Logger.getLogger("print").error("Использую типовой рендер");

    		MoneyCollectionRender render;
    		
    		// When the factory returns no render, the result is an array with one empty string
    		// rather than null.
    		if ((render = RenderFactory.createDefaultMoneyCollectionRender(data.getDeviceType())) != null) {
    			 Logger.getLogger("print").info("Создаю образ чека стандартным рендером");
    			 return render.process(mc, data);
    		}
    		else {
    			 Logger.getLogger("print").error("Образ чека не создан");
                 return new String[]{""};
    		}
    	}
	
	}
}
