/*
 * Renders a money-collection report from a user-chosen Velocity template file under a home
 * directory. When that template fails, it falls back to the default render for the device type.
 * Each call builds a new engine from the stored properties, loads the template as UTF-8, and fills
 * the same context entries as DefaultMoneyCollectionRender. It then splits the merged text into
 * pages at "<cut/>". Only Velocity parse, lookup and method-invocation errors trigger the
 * fallback, and other runtime exceptions propagate to the caller.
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

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderFactory;
import ru.torteza.hardware.device.print.render2.RenderHelper;

/**
 * Рендер инкассации на основе шаблона.
 * Все необходимые данные шаблона передаются в контекст автоматически
 */
public class TemplateMoneyCollectionRender implements MoneyCollectionRender {


    private final String template;
    /**
     * Engine settings built once and reused by every call: the template root directory and
     * log4j-backed engine logging.
     */
    private final Properties properties;

    /**
     * Создаем новый рендер шаблонов
     *
     * @param home     A home catalog
     * @param template A template name from home
     */
    public TemplateMoneyCollectionRender(String home, String template) {
        this.template = template;
        properties = new Properties();
        properties.setProperty("file.resource.loader.path", home);
        properties.setProperty("runtime.log.logsystem.log4j.logger", "test");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
    }

    @Override
    public String[] process(MoneyCollection mc, RenderData data) {
        VelocityEngine ve;
        Template t;
        try {
            ve = new VelocityEngine(properties);
            t = ve.getTemplate(template, "utf-8");

            // The total is the sum of the keeper's per-unit values regardless of denomination, so
            // values 4 and 1 give 5.
            int total = 0;
            for (CashUnit unit : mc.getKeeper().getCashUnits().keySet()) {
                total += mc.getKeeper().getCashUnits().get(unit);
            }

            TreeSet<CashUnit> banknotes = new TreeSet<CashUnit>(Arrays.asList(CashFactory.getDefaultInstance().getCashUnits()));
            TreeSet<CashUnit> coins = new TreeSet<CashUnit>(Arrays.asList(CashFactory.getDefaultInstance().getCoinUnits()));

            VelocityContext context = RenderHelper.createContext(mc.getDealer(), mc.getPoint(),
                    mc.getPaymentSystem(), mc.getBank(), data);

            context.put("mc", mc);
            context.put("banknotes", banknotes);
            context.put("coins", coins);
            context.put("total", total);
            // "units" refers to the same set object as "banknotes" or "coins", chosen by whether
            // the collection came from a cash acceptor.
            if (mc.getDeviceClass() == DeviceClass.CashAcceptor) {
                context.put("units", banknotes);
            } else {
                context.put("units", coins);
            }

            StringWriter sw = new StringWriter();
            t.merge(context, sw);
            return sw.toString().replace("\r\n", "<br>").replace("\n", "<br>").split("<cut/>");
        } catch (MethodInvocationException | ParseErrorException | ResourceNotFoundException e) {
            Logger.getLogger("print").error("Ошибка при использовании шаблонного рендера", e);
            Logger.getLogger("print").error("Использую типовой рендер");
            // The fallback is chosen from data.getDeviceType(), so data must be non-null here.
            // Whatever the fallback returns, null included, is passed back unchanged.
            MoneyCollectionRender render = RenderFactory.createDefaultMoneyCollectionRender(data.getDeviceType());
            if (render != null) {
                Logger.getLogger("print").info("Создаю образ чека стандартным рендером");
                return render.process(mc, data);
            } else {
                Logger.getLogger("print").error("Образ чека не создан");
                // When no default render exists, the caller gets a one-element array holding an
                // empty string instead of null.
                return new String[]{""};
            }
        }
    }
}
