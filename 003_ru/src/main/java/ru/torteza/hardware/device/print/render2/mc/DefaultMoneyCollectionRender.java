/*
 * Produces the built-in cash collection document from a template packaged in the jar. process
 * looks up the template text under the path prefix plus "collection" for the default locale. It
 * stores that text in Velocity's string resource repository under "default" and loads it through
 * the shared engine from RenderHelper. The context holds the common render data, the collection,
 * the currency's banknote and coin sets, a total, and the set matching the device class. A missing
 * template or a Velocity parse, lookup or method error is logged and gives null.
 */
package ru.torteza.hardware.device.print.render2.mc;

import i18n.LocalizedMessages;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderHelper;

public class DefaultMoneyCollectionRender implements MoneyCollectionRender {

	private Logger log;
    /**
     * Jar directory prefix; the template name collection is appended directly, so the prefix needs
     * its trailing slash.
     */
    private String path;


    public DefaultMoneyCollectionRender() {
    	this("/i18n/docs/pos/");
    }

    public DefaultMoneyCollectionRender(String path) {

        this.path  = path;
        
        log        = Logger.getLogger("print");
        
    }
    
	@Override
    public String[] process(MoneyCollection mc, RenderData data) {
		try {
	        VelocityEngine   engine = RenderHelper.getVelocityEngine();
	        
	        String templateImage;
	        
	        if ((templateImage = RenderHelper.getTemplateFromJar(path + "collection", Locale.getDefault())) == null) {
	            log.error(LocalizedMessages.log("hdw.print.render.default.template.error"));
	            return null;
	        }
	
	        // The repository is the library's default one, and the operation render writes the
	        // same "default" key, so the text is stored right before getTemplate reads it.
	        StringResourceRepository repository;
	        (repository = StringResourceLoader.getRepository()).putStringResource("default",templateImage);
	    
	        Template     template  =  engine.getTemplate("default", "utf-8");
	        
	        int			 total     = 0;
	        
	        // Adds up the values of the keeper's cash unit map, so entries of 3 and 2 give a total
	        // of 5.
	        for (CashUnit unit : mc.getKeeper().getCashUnits().keySet()) 
	        	total += mc.getKeeper().getCashUnits().get(unit);
	        
	        // The TreeSet orders the units by their natural order and drops duplicates, so the
	        // template iterates them sorted.
	        TreeSet<CashUnit> banknotes = new TreeSet<CashUnit>(Arrays.asList(CashSchemeRegistry.forConfiguredCurrency().getBanknotes()));
	        TreeSet<CashUnit> coins = new TreeSet<CashUnit>(Arrays.asList(CashSchemeRegistry.forConfiguredCurrency().getCoins()));
	        
	        VelocityContext       context = RenderHelper.createContext(mc.getDealer(), mc.getPoint(), mc.getPaymentSystem(), mc.getBank(), data);
	     
	        context.put("mc", mc);
	        context.put("banknotes", banknotes);
	        context.put("coins", coins);
	        context.put("total", total);
	        
	        // A cash acceptor lists banknotes; any other device class, null included, lists coins.
	        if (mc.getDeviceClass() == DeviceClass.CashAcceptor) 
	        	context.put("units", banknotes);
	        else
	        	context.put("units", coins);
	        
	        
	        StringWriter          sw = new StringWriter();
	        
	        template.merge(context, sw);
			
			// CRLF is replaced before LF so each Windows line end becomes a single <br>. The text
			// is then split at <cut/> into separate printable pieces.
			return sw.toString().replace("\r\n", "<br>").replace("\n", "<br>").split("<cut/>");
		} catch (MethodInvocationException | ParseErrorException | ResourceNotFoundException e) {
			log.error(e, e);
			return null;
		}	
    }
	
}
