/*
 * Picks the localized text record of a service type, service or point for a locale. Each method
 * first tries the entity's language map with the key language_country, then with the bare
 * language. Failing both, it builds a record from the entity's own fields, tagged with the
 * locale's language. A null entity or locale gives a record filled with "?".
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
    public static ServiceTypeLang get(ServiceType st, Locale locale) {
        if (locale==null||st==null){
            return new ServiceTypeLang("?","?","?");
        }

        if (st.getLangs()!=null){
            // For Locale("ru","RU") the keys tried are "ru_RU" and then "ru". A locale with no
            // country tries "ru_" first.
            ServiceTypeLang stl=st.getLangs().get(locale.getLanguage()+"_"+locale.getCountry());
            if (stl!=null)return stl;
            stl=st.getLangs().get(locale.getLanguage());
            if (stl!=null) return stl;
        }
        // The fallback is built fresh on each call and is not stored in the map.
        return new ServiceTypeLang(locale.getLanguage(),st.getName(),st.getInvitation());
    }

    public static ServiceLang get(Service s, Locale l) {
        if (s==null||l==null){
            return new ServiceLang("?","?","?","?","?");
        }

        if (s.getLangs()!=null){
            ServiceLang sl=s.getLangs().get(l.getLanguage()+"_"+l.getCountry());
            if (sl!=null)return sl;
            sl=s.getLangs().get(l.getLanguage());
            if (sl!=null) return sl;
        }
        return new ServiceLang(l.getLanguage(),s.getName(),s.getPrintName(),s.getPrintText(),s.getWarning());
    }

    public static PointLang get(Point p, Locale l) {
        if (p==null||l==null){
            return new PointLang("?","?","?");
        }

        if (p.getLangs()!=null){
            PointLang pl=p.getLangs().get(l.getLanguage()+"_"+l.getCountry());
            if (pl!=null)return pl;
            pl=p.getLangs().get(l.getLanguage());
            if (pl!=null) return pl;
        }
        return new PointLang(l.getLanguage(),p.getName(),p.getPrintName());
    }
}
