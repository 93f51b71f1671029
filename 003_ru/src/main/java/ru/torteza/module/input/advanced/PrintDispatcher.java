/*
 * Turns a map of form data into a CustomData print job: entries whose value is an InputElement are
 * split into three maps that share the entry's key, logged, and then queued on the PrintQueue
 * together with the template name.
 */
package ru.torteza.module.input.advanced;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.queue.PrintQueue;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.ActionHandler;

public final class PrintDispatcher implements ActionHandler {

    private PrintQueue queue;

    public PrintDispatcher(PrintQueue queue) {
        this.queue = queue;
    }

    @Override
    public final void handle(String template, Map<String, Object> data) {
        CustomData customData = new CustomData();

        Map<String, String> map = new HashMap<String, String>();
        Map<String, String> titles = new HashMap<String, String>();
        Map<String, String> values = new HashMap<String, String>();
        // Entries whose value is not an InputElement, including null values, are skipped, so the
        // three maps always end up with exactly the same keys.
        for (String key : data.keySet()) {
            Object obj;
            if ((obj = data.get(key)) instanceof InputElement) {
                InputElement ie = (InputElement) obj;
                map.put(key, ie.getValueTitle());
                titles.put(key, ie.getKeyTitle());
                values.put(key, ie.getValue());
            }
        }
        // Logged under the "pay" logger before queuing, so the collected maps appear in the log
        // even if enqueueing fails afterwards.
        Logger.getLogger("pay").info("Prn=" + map + " titles=" + titles + " values=" + values);
        customData.setData(map);
        customData.setTitles(titles);
        customData.setValues(values);
        customData.setTemplate(template);
        queue.enqueueCustomData(customData);
    }
}
