/*
 * Points app.home at a temporary directory and renders through RenderManager and RenderFactory. A
 * custom template written to disk is expanded and split into pages; with no templates on disk an
 * operation receipt still comes out with its fields, and an IPP printer still gets
 * DefaultIppOperationRender.
 */
package ru.torteza.hardware.device.print.render2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.render2.op.DefaultIppOperationRender;
import ru.torteza.operation.Operation;
import ru.torteza.reference.service.Service;

class RenderManagerTest {

    private final String appHome = System.getProperty("app.home");

    @AfterEach
    void restoreAppHome() {
        // System.setProperty throws on a null value, so an absent app.home is restored by clearing
        // the property.
        if (appHome == null) {
            System.clearProperty("app.home");
        } else {
            System.setProperty("app.home", appHome);
        }
    }

    @Test
    void customDocumentIsRenderedFromTheNamedTemplateIntoPages(@TempDir Path home) throws Exception {
        Path dir = Files.createDirectories(home.resolve("templates/default/custom"));
        // $custom.template expands to the template name "check.vm", the newline turns into <br>
        // and <cut/> ends the first page, which gives the two pages expected below.
        Files.write(dir.resolve("check.vm"), "Doc $custom.template\nline<cut/>page 2".getBytes(StandardCharsets.UTF_8));
        System.setProperty("app.home", home.toString());

        CustomData customData = new CustomData();
        customData.setTemplate("check.vm");
        RenderData data = new RenderData();
        data.setDeviceClass(DeviceType.GenericPosPrinter.getDeviceClass());
        data.setRenderName("check.vm");

        String[] pages = RenderManager.renderingCustomData(DeviceType.GenericPosPrinter, customData, data);

        assertArrayEquals(new String[]{"Doc check.vm<br>line", "page 2"}, pages);
    }

    @Test
    void receiptWithoutTemplatesOnDiskComesFromTheShippedDefault(@TempDir Path home) {
        System.setProperty("app.home", home.toString());
        Service service = new Service(7);
        service.setName("Mobile");
        Operation operation = new Operation();
        operation.setService(service);
        operation.setCheckNumber(42);
        operation.getTitles().put("id1", "Phone");
        operation.getViews().put("id1", "9001234567");
        operation.setPinCode("31415926");
        RenderData data = new RenderData();
        data.setDeviceClass(DeviceType.GenericPosPrinter.getDeviceClass());

        String page = RenderManager.renderingOperation(DeviceType.GenericPosPrinter, operation, data)[0];

        // The page must show the check number 42, the service name, the title and view stored
        // under the same key "id1" joined as "Phone: 9001234567", and the PIN code.
        assertTrue(page.contains("42") && page.contains("Mobile") && page.contains("Phone: 9001234567")
                && page.contains("31415926"), page);
    }

    @Test
    void ippPrinterWithoutTemplatesOnDiskGetsTheBuiltInIppRender(@TempDir Path home) {
        System.setProperty("app.home", home.toString());

        // The home directory is empty, so the render comes from the built-in default even with a
        // null second argument.
        assertTrue(RenderFactory.createOperationRender(DeviceType.IppPrinter, null, Locale.ROOT)
                instanceof DefaultIppOperationRender);
    }
}
