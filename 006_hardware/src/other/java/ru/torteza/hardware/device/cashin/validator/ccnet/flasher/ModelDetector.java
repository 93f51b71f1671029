/*
 * Holds at most one detector per class and runs them by ascending priority, returning the first
 * result whose model is not the unknown placeholder.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class ModelDetector
{
    private final List<Detector> detectors;

    {
        detectors = new LinkedList<Detector>();
    }

    public void addDetector(Detector detector)
    {
        Iterator<Detector> iterator = detectors.iterator();
        while(iterator.hasNext())
        {
            Detector item = iterator.next();
            // Exact class match, so a new detector of a class replaces the old one; subclasses
            // count as different.
            if(item.getClass().equals(detector.getClass()))
                iterator.remove();
        }
        detectors.add(detector);
    }

    public ModelInfo detectModel()
    {
        // Sorted in place on each call; the stable sort gives 0 forced, 1 sme, 2 ident, 3 gx.
        Collections.sort(detectors, new Comparator<Detector>()
        {
            @Override
            public int compare(Detector o1, Detector o2)
            {
                return o1.getPriority() - o2.getPriority();
            }
        });
        for(Detector detector : detectors)
        {
            ModelInfo info = detector.detect();
            if(!ModelInfo.UNKNOWN.equals(info.getModel()))
                return info;
        }
        // Also the result when no detector is registered.
        return new ModelInfo(ModelInfo.UNKNOWN, ModelInfo.State.UNKNOWN, ModelInfo.UNKNOWN);
    }
}
