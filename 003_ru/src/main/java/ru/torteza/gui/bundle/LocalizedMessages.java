/*
 * Holds one process-wide "input" bundle loaded through FileControl from resources/i18n under the
 * app home. setLocale replaces the bundle, and getString reads keys from it.
 */
package ru.torteza.gui.bundle;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.system.util.PathUtils;

public class LocalizedMessages {
    private static FileControl control = new FileControl(new File(PathUtils.getAppHome(), "/resources/i18n/"));

    private static Locale locale;

    private static ResourceBundle bundle;

	public static void setLocale(Locale id) {
    	try {
	    	if (id == null)
	    		id = Locale.getDefault();
	    	// The bundle is reloaded only when the locale changes, and null means the default
	    	// locale. Any failure is swallowed and the previous bundle stays.
	    	if (!id.equals(locale)){
	    		locale = id;
	    		bundle = ResourceBundle.getBundle("input", locale, control);
	    	}
    	} catch (Throwable e) {
		}
	}
    
    public static String getString(String key){
    	if (key == null || key.isEmpty())
    		return null;
    	try {
			// If the bundle that was found is the base one with no language, and the requested
			// language differs from the default one, null is returned instead of base text.
			if ((bundle.getLocale() == null || bundle.getLocale().getLanguage().isEmpty())) {
				if (Locale.getDefault() != null &&  locale != null){
					if (!Locale.getDefault().getLanguage().equals(locale.getLanguage()))
						return null;
				}
			}
    		return bundle.getString(key);
    	} catch (Throwable e) {
    		ProblemNotifier.notifyProblemOnce("No Message: " + key + "," + locale);
			return null;
		}
    }
}
