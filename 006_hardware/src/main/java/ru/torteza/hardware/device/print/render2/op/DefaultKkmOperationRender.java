/*
 * Renders receipts for KKM devices by forwarding both single and group operations to a
 * DefaultOperationRender that reads its templates from /i18n/docs/kkm/ with the given locale.
 */
package ru.torteza.hardware.device.print.render2.op;

import java.util.Locale;

import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

/**
 * Рендеринг чеков для ккм
 */
public class DefaultKkmOperationRender implements OperationRender {

    private final OperationRender render;

    public DefaultKkmOperationRender(Locale locale) {
        // A null locale is accepted, and the delegate then uses the JVM default locale on each
        // call.
        render = new DefaultOperationRender("/i18n/docs/kkm/",locale);
    }

    @Override
    public String[] process(Operation operation, RenderData data) {
        return render.process(operation, data);
    }

    @Override
    public String[] processGroup(GroupOperation operation, RenderData data) {
        return render.processGroup(operation, data);
    }

}
