package ru.torteza.hardware.device.print.render2;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.render2.custom.CustomRender;
import ru.torteza.hardware.device.print.render2.mc.MoneyCollectionRender;
import ru.torteza.hardware.device.print.render2.op.OperationRender;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

/**
 * Renders a document for a printer: picks the render that RenderFactory gives for the printer's
 * device type and the render name in the data, and returns its pages (null when the device class
 * has no render or the render produced none).
 */
public class RenderManager {

    public static String[] renderingOperation(DeviceType deviceType, Operation operation, RenderData data) {
        OperationRender render = RenderFactory.createOperationRender(deviceType, data.getRenderName(), operation.getLocale());
        return render == null ? null : render.process(operation, data);
    }

    public static String[] renderingGroupOperation(DeviceType deviceType, GroupOperation operation, RenderData data) {
        OperationRender render = RenderFactory.createOperationRender(deviceType, data.getRenderName(), operation.getLocale());
        return render == null ? null : render.processGroup(operation, data);
    }

    public static String[] renderingMoneyCollection(DeviceType deviceType, MoneyCollection moneyCollection, RenderData data) {
        MoneyCollectionRender render = RenderFactory.createMoneyCollectionRender(deviceType, data.getRenderName());
        return render == null ? null : render.process(moneyCollection, data);
    }

    public static String[] renderingCustomData(DeviceType deviceType, CustomData customData, RenderData data) {
        CustomRender render = RenderFactory.createCustomRender(deviceType, data.getRenderName());
        return render == null ? null : render.process(customData, data);
    }
}
