/*
 * Builds a money-collection report from the "collection" template stored under a resource path
 * (default /i18n/docs/pos/), always looked up with the JVM default locale. The template text is
 * read through RenderHelper, registered in Velocity's static string repository as "default" and
 * fetched from the shared engine. The context gets the collection, the banknote and coin sets, a
 * summed total and the set matching the device class. The merged text is split into pages at
 * "<cut/>". A missing template, or a Velocity parse, lookup or method error, is logged and gives
 * null.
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

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderHelper;

/**
 * Рендеринг отчета по инкассации по умолчанию для кпп
 */
public class DefaultMoneyCollectionRender implements MoneyCollectionRender {

    private Logger log;
    private String path;

    public DefaultMoneyCollectionRender() {
        this("/i18n/docs/pos/");
    }

    public DefaultMoneyCollectionRender(String path) {
        this.path = path;
        log = Logger.getLogger("print");
    }

    @Override
    public String[] process(MoneyCollection mc, RenderData data) {
        try {
            VelocityEngine engine = RenderHelper.getVelocityEngine();

            String templateImage = RenderHelper.getTemplateFromJar(path + "collection", Locale.getDefault());
            if (templateImage == null) {
                log.error(LocalizedMessages.log("hdw.print.render.default.template.error"));
                return null;
            }
            StringResourceRepository repository = StringResourceLoader.getRepository();
            // DefaultOperationRender stores its templates under the same name "default" in this
            // static repository, so each call replaces the stored text right before fetching it.
            repository.putStringResource("default", templateImage);
            Template template = engine.getTemplate("default", "utf-8");

            // Adds up the integer value stored for every cash unit in the keeper, so values 3 and
            // 2 give a total of 5. The units' own denominations play no part.
            int total = 0;
            for (CashUnit unit : mc.getKeeper().getCashUnits().keySet()) {
                total += mc.getKeeper().getCashUnits().get(unit);
            }

            // A TreeSet orders the units by their natural ordering and collapses duplicates.
            TreeSet<CashUnit> banknotes = new TreeSet<CashUnit>(Arrays.asList(CashFactory.getDefaultInstance().getCashUnits()));
            TreeSet<CashUnit> coins = new TreeSet<CashUnit>(Arrays.asList(CashFactory.getDefaultInstance().getCoinUnits()));

            VelocityContext context = RenderHelper.createContext(mc.getDealer(), mc.getPoint(),
                    mc.getPaymentSystem(), mc.getBank(), data);

            context.put("mc", mc);
            context.put("banknotes", banknotes);
            context.put("coins", coins);
            context.put("total", total);
            // Cash acceptors list banknote units, and every other device class lists coin units.
            if (mc.getDeviceClass() == DeviceClass.CashAcceptor) {
                context.put("units", banknotes);
            } else {
                context.put("units", coins);
            }

            StringWriter sw = new StringWriter();
            template.merge(context, sw);
            return sw.toString().replace("\r\n", "<br>").replace("\n", "<br>").split("<cut/>");
        } catch (MethodInvocationException | ParseErrorException | ResourceNotFoundException e) {
            log.error(e, e);
            return null;
        }

    }
}
