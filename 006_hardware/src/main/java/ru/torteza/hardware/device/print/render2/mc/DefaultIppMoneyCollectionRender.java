/*
 * Renders money-collection reports for IPP devices by passing every call to a
 * DefaultMoneyCollectionRender whose templates are read from the /i18n/docs/ipp/ resource
 * directory.
 */
package ru.torteza.hardware.device.print.render2.mc;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.render2.RenderData;

/**
 * Рендеринг отчета по инкассации для ИПП
 */
public class DefaultIppMoneyCollectionRender implements MoneyCollectionRender {

    private final MoneyCollectionRender render;

    public DefaultIppMoneyCollectionRender(){
        // Only the template directory differs from the pos default, and the delegate does all the
        // rendering work.
        render = new DefaultMoneyCollectionRender("/i18n/docs/ipp/");
    }

    @Override
    public String[] process(MoneyCollection moneyCollection, RenderData data) {
        return render.process(moneyCollection,data);
    }
}
