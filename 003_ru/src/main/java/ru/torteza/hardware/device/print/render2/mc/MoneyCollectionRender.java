package ru.torteza.hardware.device.print.render2.mc;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.render2.RenderData;

/**
 * Turns a money collection into the text of its receipt, one string per document.
 */
public interface MoneyCollectionRender {

    String[] process(MoneyCollection moneyCollection, RenderData data);
}
