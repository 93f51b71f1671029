package ru.torteza.hardware.device.print.render2.custom;

import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.render2.RenderData;

/**
 * Turns custom data into the text of its receipt, one string per document.
 */
public interface CustomRender {

    String[] process(CustomData customData, RenderData data);
}
