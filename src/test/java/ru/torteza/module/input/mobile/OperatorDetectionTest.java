/*
 * Checks operator lookup by phone number and the upkeep of the ported-number file. The first test
 * writes a capacity file and a one-line defectors file into a temporary app home, splits the
 * defectors, sets a menu with operators 100 and 200, and queries the capacities singleton. The
 * second applies a patch to a defectors file and compares the resulting text. The third checks
 * that a menu search for a child service gives an item that keeps its parent item's commission
 * setting.
 */
package ru.torteza.module.input.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.gui.utils.menu.MobileSearchVisitor;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.skin.smoke.HeadlessSkin;

/**
 * J19: a phone number finds its operator among the mobile services of the menu: a ported number
 * (from the BDPN defectors file, split as the updater does) goes to its new operator, any other by
 * the number ranges of capacity.xml; an operator missing from the menu or a wrong length gives none.
 */
class OperatorDetectionTest {

    /**
     * A plain menu item for a mobile service whose id and code are both the given number. It has
     * no sums or flags, since only the lookup uses it.
     */
    private static MenuItem mobile(int code) {
        Service service = new Service(code);
        service.setCode(code);
        service.setProviderType(ProviderType.Mobile);
        MenuItem item = new MenuItem();
        item.setService(service);
        return item;
    }

    @Test
    void numberFindsItsOperator(@TempDir Path home) throws Exception {
        String appHome = System.getProperty("app.home");
        System.setProperty("app.home", home.toString());
        // terminal.dir is set only when absent and is not put back, while app.home is restored in
        // finally.
        if (System.getProperty("terminal.dir") == null) {
            System.setProperty("terminal.dir", home.toString());
        }
        try {
            Files.writeString(home.resolve("capacity.xml"), "<capacities><capacity mask=\"(###) ###-##-##\" lenght=\"10\">"
                    + "<i p=\"100\" f=\"9000000000\" t=\"9099999999\"/><i p=\"200\" f=\"9100000000\" t=\"9199999999\"/>"
                    + "<i p=\"300\" f=\"9200000000\" t=\"9299999999\"/></capacity></capacities>");
            Path mobileDir = Files.createDirectories(home.resolve("resources/mobile"));
            // Each line holds a number, an operator and a third field, separated by colons. Here
            // 9001234567, which lies inside operator 100's range, is listed under 200.
            Files.writeString(mobileDir.resolve("defectors.csv"), "9001234567:200:1\n");
            // The split runs before any lookup, so the later query for 9001234567 can see the
            // port.
            DefectorFileManager.getInstance().splitDefectorsFile();
            ServiceType group = new ServiceType("mobile");
            group.setMenuItems(new MenuItem[] {mobile(100), mobile(200)});
            Menu menu = new Menu();
            menu.setTypes(new ServiceType[] {group});
            ReferenceManager.getInstance().setMenu(menu);

            MobileCapacities capacities = MobileCapacities.getInstance();
            // The same wait is used here, up to five seconds for the first in-range number to
            // resolve.
            long end = System.currentTimeMillis() + 5000; // the ranges load on a thread of their own
            while (capacities.findProvider("9012345678") == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            // 9012345678 is in 100's range and 9150000000 in 200's. 9001234567 is in 100's range
            // but ported to 200. 9250000000 belongs to 300, which has no menu item. The nine-digit
            // 901234567 fails the length of ten.
            assertEquals(100, capacities.findProvider("9012345678"));
            assertEquals(200, capacities.findProvider("9150000000"));
            assertEquals(200, capacities.findProvider("9001234567"), "ported to operator 200");
            assertNull(capacities.findProvider("9250000000"), "operator 300 is not in the menu");
            assertNull(capacities.findProvider("901234567"));
        } finally {
            HeadlessSkin.restore("app.home", appHome);
        }
    }

    @Test
    void patchDropsTheNumbersItRemoves(@TempDir Path home) throws Exception {
        String appHome = System.setProperty("app.home", home.toString());
        try {
            Path defectors = Files.createDirectories(home.resolve("resources/mobile")).resolve("defectors.csv");
            Files.writeString(defectors, "9001234567:200:1\n9007654321:200:1\n");
            // The patch line starting with '-' removes that number, and the other line adds an
            // entry.
            Path patch = Files.writeString(home.resolve("patch.csv"), "-9001234567\n9111111111:100:1\n");

            assertTrue(DefectorFileManager.getInstance().applyPatch(patch.toFile()));
            // Added lines come first, followed by the kept original lines. Carriage returns are
            // stripped, so the comparison holds whichever line separator was written.
            assertEquals("9111111111:100:1\n9007654321:200:1\n", Files.readString(defectors).replace("\r", ""));
        } finally {
            HeadlessSkin.restore("app.home", appHome);
        }
    }

    @Test
    void operatorAmongChildServicesKeepsItsItemsCommissionRule() {
        // Item 100 lists service 300 as a child and ignores the min/max commission. Visiting it
        // while searching for 300 must give an item for service 300 that keeps that setting.
        MenuItem item = mobile(100);
        item.getService().setChildServices(List.of(300));
        item.setIgnoreMinMaxCommission(true);
        MobileSearchVisitor visitor = new MobileSearchVisitor(300);

        visitor.onMenuItem(item);

        assertEquals(300, visitor.getMenuItem().getService().getId());
        assertTrue(visitor.getMenuItem().isIgnoreMinMaxCommission(), "min/max commission stays ignored");
    }
}
