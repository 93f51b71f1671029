/*
 * Provides the shared pieces for template rendering: loading template text with locale fallbacks
 * from the classpath or the file system, building the Velocity context from point, dealer and
 * RenderData values, creating a Velocity engine that takes templates as strings, and splitting a
 * rendered image into printable parts. Both loaders try name_language_country, then name_language,
 * then the bare name, and read the first one found as UTF-8 text, ending every line with a
 * newline. They return null when the path or locale is null or nothing can be read.
 */
package ru.torteza.hardware.device.print.render2;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.reference.point.Bank;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;

public class RenderHelper {

    /**
     * Class.getResourceAsStream resolves names relative to this class's package unless the path
     * starts with a slash.
     */
    public static String getTemplateFromJar(String path, Locale locale) {
        if (path != null && locale != null) {
            InputStream is;
            is = RenderHelper.class.getResourceAsStream(path + "_" + locale.getLanguage() + "_" + locale.getCountry());
            if (is == null) is = RenderHelper.class.getResourceAsStream(path + "_" + locale.getLanguage());
            if (is == null) is = RenderHelper.class.getResourceAsStream(path);
            return read(is);
        }
        return null;
    }

    /**
     * Each FileNotFoundException moves on to the next, less specific file name; if all three are
     * missing, read receives null and returns null.
     */
    public static String getTemplateFromFile(String path, Locale locale) {
        if (path != null && locale != null) {
            InputStream is = null;
            try {
                is = new FileInputStream(path + "_" + locale.getLanguage() + "_" + locale.getCountry());
            } catch (FileNotFoundException ex) {
                try {
                    is = new FileInputStream(path + "_" + locale.getLanguage());
                } catch (FileNotFoundException ex2) {
                    try {
                        is = new FileInputStream(path);
                    } catch (FileNotFoundException ignored) {
                    }
                }
            }
            return read(is);
        }
        return null;
    }

    /**
     * Every line, including the last, ends up terminated by "\n"; any exception while reading or
     * decoding returns null rather than partial text.
     */
    private static String read(InputStream is) {
        if (is != null) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"))) {
                String line = null;
                StringBuilder sb = new StringBuilder();

                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                br.close();
                return sb.toString();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Point params use Properties syntax, with "<br/>" standing for a line break; for example
     * "a=1<br/>b=2" becomes the map {a=1, b=2} under the key "point-prop". If loading fails, the
     * map stays empty.
     */
    public static VelocityContext createContext(Dealer dealer, Point point, PaymentSystem ps, Bank bank, RenderData data) {
        Map<String, String> res = new HashMap<String, String>();
        if (point != null) {
            String params = point.getParams();
            if (params != null) {
                params = params.replace("<br/>", "\n");
                Properties pr = new Properties();
                try {
                    pr.load(new StringReader(params));
                    for (String name : pr.stringPropertyNames()) {
                        res.put(name, pr.getProperty(name));
                    }
                } catch (IOException ignored) {
                }
            }
        }
        Random rnd = new SecureRandom();
        // The number is padded on the left with spaces up to 12 characters, and a longer number is
        // cut to its first 12 digits, so a 19-digit value keeps only its leading 12.
        String pin = String.format("%12d", Math.abs(rnd.nextLong()));
        if (pin.length() > 12) pin = pin.substring(0, 12);


        VelocityContext context = new VelocityContext();
        // A new formatter is created for each context, with the pattern day.month.two-digit-year
        // hour:minute.
        context.put("dateFormat", new SimpleDateFormat("dd.MM.yy HH:mm"));
        context.put("string", new String());
        context.put("dealer", dealer);
        context.put("point", point);
        context.put("point-prop", res);
        context.put("bank", bank);
        context.put("paysys", ps);
        context.put("object", data.getObject());
        context.put("fiscalMode", data.getFiscalMode());
        context.put("printWidth", data.getPrintWidth());
        context.put("adv", data.getAdvertisement());
        context.put("deviceClass", data.getDeviceClass().toString());
        context.put("deviceType", data.getDeviceType() == null ? "" : data.getDeviceType().toString());
        context.put("printerType", data.getPrinterType() == null ? "" : data.getPrinterType().toString());
        context.put("renderHelper", new TextHelper());
        // These Class objects are placed in the context so templates can reach static members of
        // Math, Double and Integer.
        context.put("Math", Math.class);
        context.put("pin", pin);
        context.put("sumFormatter", new SumFormatter());
        context.put("su", new StringUtils());
        context.put("Double", Double.class);
        context.put("Integer", Integer.class);
        if (data.getAdditional() != null) {
            context.put("add", data.getAdditional());
        }
        return context;
    }

    /**
     * Because of the string resource loader, templates are supplied as strings rather than read
     * from disk by the engine; each call builds and initialises a new engine.
     */
    public static VelocityEngine getVelocityEngine() {
        Properties p = new Properties();
        p.setProperty("resource.loader", "string");
        p.setProperty("string.resource.loader.class", "org.apache.velocity.runtime.resource.loader.StringResourceLoader");
        VelocityEngine engine = new VelocityEngine();
        engine.init(p);
        return engine;
    }

    /**
     * A "<!br>" marker removes the line break that follows it, other line breaks become "<br>",
     * and the text is split on "<cut/>"; for example "A<!br>\nB\nC<cut/>D" gives ["AB<br>C", "D"].
     */
    public static String[] processImage(String image) {
        if (image == null) return null;
        return image.replace("<!br><br>", "").replace("<!br>\r\n", "").replace("<!br>\n", "").replace("\r\n", "<br>").replace("\n", "<br>").split("<cut/>");
    }
}
