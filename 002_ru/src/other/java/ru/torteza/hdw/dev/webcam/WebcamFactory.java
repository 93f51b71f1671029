/*
 * Finds the webcam factory registered for a driver type through HardwareLookup and delegates
 * driver creation to it. It throws CreatingException when no factory matches the type.
 */
package ru.torteza.hdw.dev.webcam;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.BaseFactory;
import ru.torteza.hdw.CreatingException;

public class WebcamFactory extends BaseFactory {
    public static WebcamDriver create(String type, WcmOptions options, Logger log) throws CreatingException
    {
        AbstractWebcamFactory wf = HardwareLookup.lookupWcm(type);
        if (wf == null) throw new CreatingException("Factory for '" + type + "' is not found");
        return wf.create(options, log);
    }
}
