package ru.torteza.system.util.net;

import ru.torteza.app.configuration.SystemProperties;

public final class NetworkUtil {
	
	/**
	 * Проверяет доступность хоста однократным ping.
	 * 
	 * @param host
	 *            проверяемый хост
	 * @return true если ping прошел или ОС не поддерживается
	 */
	
	public static boolean pingHost(String host) {
		if (host == null || host.isEmpty()) {
			return false;
		}
		try {
			String countOption = null;
			final String operatingSystem = SystemProperties.getOsName();
	                if(operatingSystem.equals("Linux")){
	                   countOption = "-c";
                        }else if (operatingSystem.toLowerCase().indexOf("windows") != -1) {
                           countOption = "-n";
                        }                        
			if (countOption == null)
				return true;
			// хост передается отдельным аргументом, чтобы его нельзя было разбить на дополнительные параметры
			Process p = Runtime.getRuntime().exec(new String[] {"ping", countOption, "1", host});
			if (p.waitFor() == 0)
				return true;
			
		} catch (Exception e) {
		}
		return false;
              
	}
        
        public static boolean isInternetAvailable(){
            for(String host : new String[]{"yandex.ru","google.com","rambler.ru"}){
                if(pingHost(host))
                    return true;
            }
            return false;
        }

}
