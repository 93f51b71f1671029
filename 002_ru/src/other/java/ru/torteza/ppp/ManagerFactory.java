/*
 * Eagerly builds one shared factory that picks its manager once from the OS name. Exactly "Linux"
 * selects the script-based manager, and any name containing "windows" in any case selects the
 * native one. Any other name, or null, leaves getManager returning null.
 */
package ru.torteza.ppp;

import ru.torteza.app.configuration.SystemProp;

public class ManagerFactory {
    
    private static ManagerFactory instance = new ManagerFactory();
    private ConnectionManager manager;
    
    private ManagerFactory() {
        String osName = SystemProp.getOSName();
        if(osName != null) {
            if(osName.equals("Linux")) {
                manager = new LinuxConnectionManager();
            } else if(osName.toLowerCase().indexOf("windows") != -1) {
                manager = new WindowsConnectionManager();
            }
        }
    }
    
    public static ManagerFactory getInstance() {
        return instance;
    }
    
    public ConnectionManager getManager() {
        return manager;
    }
    
}
