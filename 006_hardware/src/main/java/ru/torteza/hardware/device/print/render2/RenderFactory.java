/*
 * Picks the render that turns an operation, a money collection or a custom document into printed
 * text, based on the device class of the given DeviceType. Operation renders are resolved by
 * getRender, which searches locale-specific and default template folders under the application
 * home and falls back to a built-in render for each class. Money-collection renders check a single
 * collection folder and fall back the same way. Custom renders always use the named template in
 * the custom folder. Device classes other than PosPrinter, IppPrinter and FiscalPrinter get null
 * from every method except createCustomRender.
 */
package ru.torteza.hardware.device.print.render2;

import i18n.LocalizedMessages;

import java.io.File;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.render2.custom.CustomRender;
import ru.torteza.hardware.device.print.render2.custom.TemplateCustomRender;
import ru.torteza.hardware.device.print.render2.mc.DefaultIppMoneyCollectionRender;
import ru.torteza.hardware.device.print.render2.mc.DefaultMoneyCollectionRender;
import ru.torteza.hardware.device.print.render2.mc.MoneyCollectionRender;
import ru.torteza.hardware.device.print.render2.mc.TemplateMoneyCollectionRender;
import ru.torteza.hardware.device.print.render2.op.DefaultIppOperationRender;
import ru.torteza.hardware.device.print.render2.op.DefaultKkmOperationRender;
import ru.torteza.hardware.device.print.render2.op.DefaultOperationRender;
import ru.torteza.hardware.device.print.render2.op.OperationRender;
import ru.torteza.hardware.device.print.render2.op.TemplateOperationRender;
import ru.torteza.system.util.PathUtils;

public class RenderFactory {
    private static final Logger log = Logger.getLogger("print");

    /**
     * These renders use no template: POS printers get the plain render, IPP printers the IPP one
     * and fiscal printers the KKM one, and each receives the locale.
     */
    public static OperationRender createDefaultOperationRender(DeviceType deviceType, Locale locale) {
        switch (deviceType.getDeviceClass()) {
            case PosPrinter:
                return new DefaultOperationRender(locale);
            case IppPrinter:
                return new DefaultIppOperationRender(locale);
            case FiscalPrinter:
                return new DefaultKkmOperationRender(locale);
            default:
                return null;
        }
    }

    /**
     * Each device class has its own default template name, which getRender uses when render names
     * no template or that template's file is not found. deviceType must be non-null because
     * getDeviceClass is called on it.
     */
    public static OperationRender createOperationRender(DeviceType deviceType, String render, Locale locale) {
        log.info(LocalizedMessages.log("split"));
        log.info(MessageFormat.format(LocalizedMessages.log("hdw.print.render.create"), deviceType, deviceType.getDeviceClass(), render));
        switch (deviceType.getDeviceClass()) {
            case PosPrinter:
                return getRender(deviceType, render, "default_pos", locale);
            case IppPrinter:
                return getRender(deviceType, render, "default_ipp", locale);
            case FiscalPrinter:
                return getRender(deviceType, render, "default_kkm", locale);
            default:
                return null;
        }
    }

    /**
     * Fiscal printers share the POS money-collection render; only IPP printers get a dedicated
     * one.
     */
    public static MoneyCollectionRender createDefaultMoneyCollectionRender(DeviceType deviceType) {
        switch (deviceType.getDeviceClass()) {
            case PosPrinter:
                return new DefaultMoneyCollectionRender();
            case IppPrinter:
                return new DefaultIppMoneyCollectionRender();
            case FiscalPrinter:
                return new DefaultMoneyCollectionRender();
            default:
                return null;
        }
    }

    public static MoneyCollectionRender createMoneyCollectionRender(DeviceType deviceType, String render) {
        // Collection templates are looked up only in this one folder, with no locale subfolders as
        // operation templates have.
        String templateHome = PathUtils.getAppHome() + "/templates/default/collection/";
        log.info(LocalizedMessages.log("split"));
        log.info(MessageFormat.format(LocalizedMessages.log("hdw.print.render.create"), deviceType, deviceType.getDeviceClass(), render));

        switch (deviceType.getDeviceClass()) {
            case PosPrinter: {
                // A non-empty name other than "render1" or "render2" is used as a template name
                // without checking that its file exists; for example "mycheck" gives a template
                // render for collection/mycheck, while null, "" or "render2" fall through to the
                // default_pos check.
                if (render != null && !render.isEmpty() && !render.equals("render1") && !render.equals("render2")) {
                    return new TemplateMoneyCollectionRender(templateHome, render);
                } else
                if (new File(templateHome + "default_pos").canRead()) {
                    return new TemplateMoneyCollectionRender(templateHome, "default_pos");
                } else {
                    return new DefaultMoneyCollectionRender();
                }
            }
            case IppPrinter: {
                if (render != null && !render.isEmpty() && !render.equals("render1") && !render.equals("render2")) {
                    return new TemplateMoneyCollectionRender(templateHome, render);
                } else
                if (new File(templateHome + "default_ipp").canRead()) {
                    return new TemplateMoneyCollectionRender(templateHome, "default_ipp");
                } else {
                    return new DefaultIppMoneyCollectionRender();
                }
            }
            case FiscalPrinter: {
                if (render != null && !render.isEmpty() && !render.equals("render1") && !render.equals("render2")) {
                    return new TemplateMoneyCollectionRender(templateHome, render);
                } else
                if (new File(templateHome + "default_kkm").canRead()) {
                    return new TemplateMoneyCollectionRender(templateHome, "default_kkm");
                } else {
                    return new DefaultMoneyCollectionRender();
                }
            }
            default:
                return null;
        }
    }

    /**
     * There is no device-class switch and no fallback here: the name is passed straight to the
     * template render, even when it is null.
     */
    public static CustomRender createCustomRender(DeviceType deviceType, String render) {
        String templateHome = PathUtils.getAppHome() + "/templates/default/custom/";
        log.info(LocalizedMessages.log("split"));
        log.info(MessageFormat.format(LocalizedMessages.log("hdw.print.render.create"), deviceType, deviceType.getDeviceClass(), render));
        return new TemplateCustomRender(templateHome, render);
    }

    /**
     * Returns a render for the first readable file in the search list; for locale ru_RU the
     * folders are tried as templates/ru_RU/, then templates/ru/, then templates/default/.
     */
    private static OperationRender getRender(DeviceType deviceType, String templateName, String defaultTemplate, Locale locale) {
        List<String> searchPaths = new LinkedList<>();
        searchPaths.add(PathUtils.getAppHome() + "/templates/default/");
        // A null locale is replaced by the JVM default before the folder names are built, and this
        // replaced locale is also passed to the created render.
        if (locale == null) locale = Locale.getDefault();
        // Inserting at index 0 twice puts the most specific folder first, giving the order
        // language_country, language, default.
        searchPaths.add(0, PathUtils.getAppHome() + "/templates/" + locale.getLanguage() + "/");
        searchPaths.add(0, PathUtils.getAppHome() + "/templates/" + locale.getLanguage() + "_" + locale.getCountry() + "/");
        // A null or empty name, or any name starting with "render" such as "render1", means no
        // custom template, so only the device class's default template is looked for.
        if (templateName == null || templateName.isEmpty() || templateName.startsWith("render")) {
            for (String path: searchPaths) {
                if (new File(path, defaultTemplate).canRead()) {
                    return new TemplateOperationRender(path, defaultTemplate, locale);
                }
            }
            // If no default template file is readable, the built-in render for the device class
            // is returned.
            return createDefaultOperationRender(deviceType, locale);
        }
        for (String path: searchPaths) {
            if (new File(path, templateName).canRead()) {
                return new TemplateOperationRender(path, templateName, locale);
            }
        }
        // When the named template is not found in any folder, the class default template is tried
        // next, in the same folder order.
        for (String path: searchPaths) {
            if (new File(path, defaultTemplate).canRead()) {
                return new TemplateOperationRender(path, defaultTemplate, locale);
            }
        }
        // If neither file is readable, a template render is still created for the requested name
        // in the last folder, templates/default/, instead of returning a built-in render.
        return new TemplateOperationRender(searchPaths.get(searchPaths.size() - 1), templateName, locale);
    }
}
