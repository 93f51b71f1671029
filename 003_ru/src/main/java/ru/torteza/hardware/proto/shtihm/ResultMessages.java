/*
 * Maps numeric device result codes to text from the messages resource bundle in this package, and
 * turns nonzero codes into log entries or a StrihResultException. Zero is treated as success and
 * is neither logged nor thrown.
 */
package ru.torteza.hardware.proto.shtihm;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ResultMessages {
        private final static ResourceBundle messages = ResourceBundle.getBundle(ResultMessages.class.getPackage().getName()+".messages");
		private final static Logger logger = Logger.getLogger("print");

        /**
         * Looks the code up by its decimal text, so 5 reads key "5"; any lookup failure falls back
         * to key "undefined", and a missing "undefined" key is not caught.
         */
        public static String getMessage(int error){
			try {
				return messages.getString(String.format("%d", error));
			} catch(Throwable ex) {
				// do nothing
			}
			return messages.getString("undefined");
        }

        public static String getMessage(OperationResult2<?> error){
                if(error != null)
                        return getMessage(error.getError());
                else
                        return null;
        }

        public static void logResult(int result) {
                if(result != 0){
                        logger.info("Результат: "+result+", message="+getMessage(result));
                }
        }

        public static void checkResult(int result) throws StrihResultException {
                if(result != 0) {
                        logger.info("Результат: "+result+", message="+getMessage(result));
                        throw new StrihResultException(result, getMessage(result));
                }
        }

        private static void checkResponse(OperationResult2<?> response) throws StrihResultException {
                checkResult(response.getError());
        }
}
