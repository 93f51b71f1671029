/*
 * Turns numeric device result codes into text from the "messages" resource bundle in this package,
 * which is loaded once when the class initializes. The addRes methods log only non-zero codes, and
 * the addResEx methods also throw TreasurerResultException, so a code of 0 counts as success and
 * is ignored.
 */
package ru.torteza.hardware.device.print.kkm.treasurer.msg;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.kkm.treasurer.TreasurerResult;

public class TreasurerMessages {
	
	private static final ResourceBundle bundle;
	
	private final static Logger log;
	
	static {
		// If the bundle is missing, getBundle throws during static initialization, and the class
		// then fails to load.
		bundle = ResourceBundle.getBundle(TreasurerMessages.class.getPackage().getName()+".messages");
		log = Logger.getLogger("print");
	}
	
	public static String getMessage(int error) {
		try {
			// The key is the decimal code, so 5 looks up "5". Any failure, including a missing
			// key, falls back to the "undefined" entry.
			return bundle.getString(String.format("%d", error));
		} catch (Throwable ex) {
			return bundle.getString("undefined");
		}
	}
	

	public static String getMessage(TreasurerResult error) {
		return getMessage(error.getError());
	}

	public static void addRes(int result) {
		if (result != 0) {
			log.info("Результат: "+result+", message="+getMessage(result));
		}
	}
	
	public static void addRes(String id, int result) {
		if (result != 0) {
			log.info(id+", результат: "+result+", message="+getMessage(result));
		}
	}
	
	public static void addResEx(int result) throws TreasurerResultException {
		if (result != 0) {
			log.info("Результат: "+result+", message="+getMessage(result));
            // The message is looked up again for the exception, after being used in the log line.
            throw new TreasurerResultException(result, getMessage(result));
		}
	}
    public static void addResEx(TreasurerResult error) throws TreasurerResultException {
        addResEx(error.getError());
    }
}
