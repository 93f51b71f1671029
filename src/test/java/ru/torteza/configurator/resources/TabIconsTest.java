/*
 * Loads the window's resource map through the application context. It checks that each listed tab
 * name, joined to the tab-icon key suffix, resolves to an icon.
 */
package ru.torteza.configurator.resources;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.junit.jupiter.api.Test;

import ru.torteza.configurator.ApplicationView;

/** The configurator's icon-only tabs find their (blank placeholder) icons in the window's resource map. */
class TabIconsTest {

    @Test
    void iconOnlyTabsHaveIcons() {
        ResourceMap map = Application.getInstance(ru.torteza.configurator.Application.class).getContext()
                .getResourceMap(ApplicationView.class);
        for (String tab : new String[] {"main", "AppicationView.cash", "coin", "coinHopper", "printer", "modem", "wd",
                "barcode", "card", "pinpad", "proximity", "cardModule", "present", "about"}) {
            // The tab name is the assertion message, so a failure names the tab that has no icon.
            assertNotNull(map.getIcon(tab + "TabPanel.TabConstraints.tabIcon"), tab);
        }
    }
}
