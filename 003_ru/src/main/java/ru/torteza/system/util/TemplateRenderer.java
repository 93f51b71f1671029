/*
 * Renders text as a Velocity template. render puts the parameter map into a new VelocityContext,
 * evaluates the text, and trims the output. The private loaders pick a template file by
 * substituting a locale suffix into the {0} placeholder of a path pattern, read it as UTF-8, and
 * pass it to render. Read and parse failures go to ProblemNotifier instead of being thrown.
 */
package ru.torteza.system.util;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.event.EventCartridge;

import ru.torteza.app.ProblemNotifier;

public final class TemplateRenderer {

    /**
     * Uses the JVM default locale and an empty parameter map.
     */
    private static String loadTemplate(String full) {
        return loadTemplate(full, Locale.getDefault(), new HashMap<String, Object>());
    }

    private static String loadTemplate(String path, Locale locale, Map<String, Object> params) {
        if (path == null) {
            throw new NullPointerException("Template path is not found");
        }
        if (locale == null) {
            throw new NullPointerException("Locale path is not found");
        }

        // ищем шаблон для языка и страны, затем для языка, затем общий
        String resourcePath;
        // The fallback runs from language plus country, to language only, to no suffix. For
        // pattern "t{0}.vm" and locale ru_RU, it tries "t_ru_RU.vm", then "t_ru.vm", then "t.vm".
        // The last name is used without a readability check.
        resourcePath = MessageFormat.format(path, new StringBuilder("_").append(locale.getLanguage()).append("_").append(locale.getCountry()).toString());
        if (!new File(resourcePath).canRead()) {
            resourcePath = MessageFormat.format(path, new StringBuilder("_").append(locale.getLanguage()).toString());
            if (!new File(resourcePath).canRead()) {
                resourcePath = MessageFormat.format(path, "");
            }
        }
        try {
            String text = FileUtils.readFileToString(new File(resourcePath), "UTF-8");
            return render(text, params, resourcePath);
        } catch (IOException e) {
            ProblemNotifier.notifyProblem(new StringBuilder("Error on locate template: ").append(resourcePath).append(", error=").append(e.getMessage()).toString());
            // A read failure is reported and yields an empty string, not a render of anything.
            return "";
        }
    }

    public static String render(String text, Map<String, Object> params, String templateName) {
        VelocityContext context = new VelocityContext();
        // params must not be null, because its entries are copied into the context.
        for (Map.Entry<String, Object> e : params.entrySet()) {
            context.put(e.getKey(), e.getValue());
        }
        EventCartridge ec = new EventCartridge();
        ec.attachToContext(context);
        try {
            StringWriter sw = new StringWriter();
            // The empty log tag means Velocity error messages do not carry the template name.
            // templateName is used only in the notice below.
            Velocity.evaluate(context, sw, "", text);
            return sw.toString().trim();
        } catch (Exception e) {
            ProblemNotifier.notifyProblem(new StringBuilder("Error on parce template: ").append(templateName).append(", error=").append(e.getMessage()).toString());
        }
        // On a parse or evaluation error the raw template text comes back untrimmed.
        return text;
    }
}
