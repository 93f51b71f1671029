/*
 * Picks localized text for service types, services and points from their per-language maps. Each
 * lookup tries the "language_country" key first, then the bare language, and then builds an entry
 * from the entity's own fields tagged with the language. A null entity or locale gives a "?"
 * placeholder.
 */
package ru.torteza.gui.bundle;

import java.util.Locale;

import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointLang;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLang;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.reference.service.ServiceTypeLang;

public class RefsHelper {

	public static ServiceTypeLang get(ServiceType type, Locale locale){
		ServiceTypeLang result = null;
        if (locale == null || type == null)
        	result = new ServiceTypeLang("?", "?", "?");
        else {
		    if (type.getLangs() != null){
		        // For the ru_RU locale the key is "ru_RU", and "ru" is tried next. A locale with
		        // no country gives "ru_", which falls through to the bare language.
		        result = type.getLangs().get(locale.getLanguage() + "_" + locale.getCountry());
	            if (result == null) {
	            	result = type.getLangs().get(locale.getLanguage());
	            	if (result == null) {
	            		// The fallback is built fresh on each call and is not put into the map.
	            		result = new ServiceTypeLang(locale.getLanguage(), type.getName(), type.getInvitation());
	                }
		        }
		    } else {
	            result = new ServiceTypeLang(locale.getLanguage(), type.getName(), type.getInvitation());
		    }
        }
        return result;
	}

	public static ServiceLang get(Service service, Locale locale){
        if (service == null || locale == null)
        	return new ServiceLang("?", "?", "?", "?", "?");
        if (service.getLangs() != null){
        	ServiceLang result = service.getLangs().get(locale.getLanguage() + "_" + locale.getCountry());
            if (result != null)
                return result;
            result = service.getLangs().get(locale.getLanguage());
            if (result != null)
            	return result;
        }
        // This also covers a null langs map, which skips straight to the entity's own texts.
        return new ServiceLang(locale.getLanguage(), service.getName(), service.getPrintName(), service.getPrintText(), service.getWarning());
	}

	public static PointLang get(Point point, Locale locale){
        if (point == null || locale == null)
        	return new PointLang("?", "?", "?");
        if (point.getLangs() != null){
            PointLang result = point.getLangs().get(locale.getLanguage() + "_" + locale.getCountry());
            if (result != null)
                return result;
            result = point.getLangs().get(locale.getLanguage());
            if (result != null)
                return result;
        }
        return new PointLang(locale.getLanguage(), point.getName(), point.getPrintName());
	}
	
}
