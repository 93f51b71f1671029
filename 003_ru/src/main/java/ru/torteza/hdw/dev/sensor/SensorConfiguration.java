/*
 * Holds one sensor section: the enable flag, the driver name, the Port and the SensorOptions, as
 * built by SensorConfigParser.read and written back by its generate. There are no setters, so the
 * values are fixed once constructed.
 */
package ru.torteza.hdw.dev.sensor;

import ru.torteza.io.Port;

public final class SensorConfiguration{
    private boolean       enable;
    private String        driver;
    private Port          port;
    private SensorOptions options;

    /**
     * Leaves every field at its default: disabled, with a null driver, port and options.
     */
    public SensorConfiguration(){
    }

    /**
     * Same as the four-argument constructor, with enable forced to true.
     */
    private SensorConfiguration(String driver, Port port, SensorOptions options){
        this.enable = true;
        this.driver = driver;
        this.port = port;
        this.options = options;
    }

    public SensorConfiguration(boolean enable, String driver, Port port, SensorOptions options){
        this.enable = enable;
        this.driver = driver;
        this.port = port;
        this.options = options;
    }

    public final String        getDriver(){
        return driver;
    }

    public final Port          getPort(){
        return port;
    }

    private SensorOptions getOptions(){
        return options;
    }

    public final boolean       isEnabled(){
        return enable;
    }

    public final String toString(){
        return "SnrConfiguration{" +
                "enable=" + enable +
                ", driver=" + driver +
                ", port=" + port +
                ", options=" + options +
                '}';
    }
}
