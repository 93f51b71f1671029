package ru.torteza.hardware.device.print.render2.op;

import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

/**
 * Turns an operation into the text of its receipt, one string per document.
 */
public interface OperationRender {

    String[] process(Operation operation, RenderData data);

    String[] processGroup(GroupOperation operation, RenderData data);
}
