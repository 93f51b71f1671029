/*
 * Matches each visited menu item against a lowercased, trimmed search string and sorts hits into
 * separate ordered buckets by kind of match: name prefix, alt-name prefix, name containing every
 * word or a close fuzzy prefix, alt-name substring, provider INN prefix and INN substring, plus
 * exact service-id matches from a comma-separated default list. During the walk processGroup
 * decides which groups are entered and onMenuItem fills the buckets. Afterwards getItems or
 * getItemsFull merges the buckets in a fixed priority order and drops duplicates. The menu item
 * states are loaded once in the constructor and used for every visited item.
 */
package ru.torteza.gui.utils.menu;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ru.torteza.gui.screen.content.menu.StateUtil;
import ru.torteza.gui.utils.LevenshteinDistance;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.service.ServiceType;

/**
 * Поиск сервисов
 * @see MenuVisitor
 *
 */
public class MenuSearchProviderVisitor extends MenuVisitorAdapter {

    /* Список найденных услуг */
    private Map<String, MenuItem> nameStart = new LinkedHashMap<String, MenuItem>();
    /**
     * Keys here and in altName are "service name (matched alt part)", so a service can appear
     * under a different key than in the name buckets.
     */
    private Map<String, MenuItem> altNameStart = new LinkedHashMap<String, MenuItem>();
    private Map<String, MenuItem> name = new LinkedHashMap<String, MenuItem>();
    private Map<String, MenuItem> altName = new LinkedHashMap<String, MenuItem>();
    private Map<String, MenuItem> innStart = new LinkedHashMap<String, MenuItem>();
    private Map<String, MenuItem> inn = new LinkedHashMap<String, MenuItem>();
    /**
     * Filled from inputDefault whatever the search text is, and read only by getItemsFull.
     */
    private Map<String, MenuItem> identificator = new LinkedHashMap<String, MenuItem>();
    private String input;
    private String inputDefault;
    private Set<Integer> blockedServices;
    /**
     * Stays null if loading the states fails, and is then passed to StateUtil.getState as is.
     */
    private MenuItemState[] menuItemStates;
    private boolean allowSearchInHidden;

    public MenuSearchProviderVisitor(String input, String inputDefault,  Set<Integer> blockedServices, boolean allowSearchInHidden) {
        // An empty string is accepted and means no text search, so only identificator can then be
        // filled.
        if(input == null)
        	throw new NullPointerException();
        this.input = input.toLowerCase().trim();
        if (inputDefault != null) {
            this.inputDefault = inputDefault.toLowerCase().trim();
        }
        this.blockedServices = blockedServices;
        try {
            menuItemStates = ReferenceManager.getInstance().getMenuItemStates();
        } catch (ReferenceException e) {
        }
        this.allowSearchInHidden = allowSearchInHidden;
    }

    public boolean processGroup(ServiceType st) {
        // Only named groups are filtered, by a leading "#" or the hidden flag: a group named
        // "#service" or marked hidden is skipped unless allowSearchInHidden, while a null group or
        // null name is walked.
        if (!allowSearchInHidden && st != null && st.getName() != null && (st.getName().startsWith("#") || st.getHidden())) {
            return false;
        }
        return true;
    }

    public boolean onMenuItem(MenuItem mi) {
        MenuItemState state;
        // Blocked or Hidden items return before any matching, so they reach no bucket,
        // identificator included.
        if (	(state = StateUtil.getState(mi, menuItemStates)) != null 
        	&&	(	state.getButtonStatus() == ButtonStatus.Blocked
        		||	state.getButtonStatus() == ButtonStatus.Hidden
        		)
        	)
        {
            return true;
        }

        // The trimmed name in its original case is the key in the name and INN buckets, so a later
        // item with the same name replaces the earlier value but keeps the first item's position.
        String nameService = mi.getService().getName().trim();

        if (!input.trim().isEmpty()) {
        	// blockedServices must not be null here; a listed id skips the item entirely,
        	// including identificator matching.
        	if(blockedServices.contains(mi.getService().getId()))
        		return true;
        	
            if (mi.getService().getProvider() != null && mi.getService().getProvider().getInn() != null) {
                String providerInn = mi.getService().getProvider().getInn().toLowerCase();
                if (providerInn.trim().startsWith(input)) {
                    innStart.put(nameService, mi);
                }

                if (providerInn.contains(input)) {
                    inn.put(mi.getService().getName().trim(), mi);
                }
            }

            // Only the first comma-separated alt part that starts with the input is recorded:
            // altName "abc, mobile pay" with input "mob" gives the key "Name (mobile pay)".
            if (mi.getService().getAltName() != null) {
                String[] altNameParts = mi.getService().getAltName().split(",");

                for (String part : altNameParts) {
                    if (part != null && part.toLowerCase().trim().startsWith(input)) {
                        altNameStart.put(nameService + " (" + part.trim() + ")", mi);
                        break;
                    }
                }
            }

            if (nameService.toLowerCase().startsWith(input)) {
                nameStart.put(nameService, mi);
            }

            if (mi.getService().getAltName() != null) {
                String[] altNameParts = mi.getService().getAltName().split(",");

                for (String part : altNameParts) {
                    if (part != null && part.toLowerCase().contains(input)) {
                        altName.put(nameService + " (" + part.trim() + ")", mi);
                        break;
                    }
                }
            }

            String sName = nameService.toLowerCase();

            boolean flag = true;
            // Words may come in any order, so input "bill pay" matches the name "pay bill online";
            // repeated spaces give empty words, which every name contains.
            for (String word : input.split(" ")) {
                if (!sName.contains(word)) {
                    flag = false;
                    break;
                }
            }

            if (flag) {
                name.put(nameService, mi);
            } else {
                // The fuzzy fallback compares equal-length prefixes with spaces removed: name "abc
                // def" and input "abd" become "abc" and "abd", and the item is kept when the
                // distance is below 2. The length check above counts spaces in the input.
                String nameCompact = sName.replace(" ", "");
                String inputCompact = input.replace(" ", "");

                int min = nameCompact.length();
                if (inputCompact.length() < min) {
                    min = inputCompact.length();
                }
                
                if(input.length() > 2 && LevenshteinDistance.getDamerauLevenshteinDistance(nameCompact.substring(0, min), inputCompact.substring(0, min)) < 2) {
                    name.put(nameService, mi);
                }
            }
        }

        if(inputDefault != null) {
            // Each comma-separated key is compared verbatim with the decimal service id, so
            // "12,34" matches ids 12 and 34 but the key " 34" matches nothing.
            for (String key: inputDefault.split(",")) {
                if (String.valueOf(mi.getService().getId()).equals(key)) {
                    identificator.put(nameService, mi);
                    return true;
                }
            }
        }

        return true;
    }

    /**
     * The keys set is shared across calls, so a lowercased key taken by an earlier bucket is
     * skipped in later ones; "Mobile" and "mobile" count as one.
     */
    private LinkedHashMap<String, MenuItem> addItem(Map<String, MenuItem> data, Set<String> keys) {
        LinkedHashMap<String, MenuItem> items = new LinkedHashMap<String, MenuItem>();

        for (Map.Entry<String, MenuItem> entry: data.entrySet()) {
            if (!keys.contains(entry.getKey().toLowerCase())) {
                items.put(entry.getKey(), entry.getValue());
                keys.add(entry.getKey().toLowerCase());
            }
        }

        return items;
    }

    /**
     * Buckets merge in priority order: name prefix, alt prefix, name words or fuzzy, alt
     * substring, INN prefix, INN substring. Identificator is left out, and there is no limit.
     */
    public Map<String, MenuItem> getItems() {
        LinkedHashMap<String, MenuItem> items = new LinkedHashMap<String, MenuItem>();
        Set<String> keys = new HashSet<String>();

        items.putAll(addItem(nameStart, keys));
        items.putAll(addItem(altNameStart, keys));
        items.putAll(addItem(name, keys));
        items.putAll(addItem(altName, keys));
        items.putAll(addItem(innStart, keys));
        items.putAll(addItem(inn, keys));

        return items;
    }

    /**
     * Removes duplicates by service id through the shared keys set. The limit is checked before
     * each entry, so with max 5 the first five distinct services win and later buckets add
     * nothing; -1 means no limit.
     */
    private LinkedHashMap<String, MenuItem> addItemFull(Map<String, MenuItem> data, Set<Integer> keys, int max) {
        LinkedHashMap<String, MenuItem> items = new LinkedHashMap<String, MenuItem>();

        for (Map.Entry<String, MenuItem> entry: data.entrySet()) {
            if (max != -1 && keys.size() >= max) {
                break;
            }
            if (!keys.contains(entry.getValue().getService().getId())) {
                items.put(entry.getKey(), entry.getValue());
                keys.add(entry.getValue().getService().getId());
            }
        }

        return items;
    }

    public Map<String, MenuItem> getItemsFull(int max) {
        LinkedHashMap<String, MenuItem> items = new LinkedHashMap<String, MenuItem>();
        Set<Integer> keys = new HashSet<Integer>();

        items.putAll(addItemFull(nameStart, keys, max));
        items.putAll(addItemFull(altNameStart, keys, max));
        items.putAll(addItemFull(name, keys, max));
        items.putAll(addItemFull(altName, keys, max));
        items.putAll(addItemFull(innStart, keys, max));
        items.putAll(addItemFull(inn, keys, max));

        // Id matches are appended last and are not counted against max, so the result can exceed
        // it.
        for (Map.Entry<String, MenuItem> entry: identificator.entrySet()) {
            if (!keys.contains(entry.getValue().getService().getId())) {
                items.put(entry.getKey(), entry.getValue());
                keys.add(entry.getValue().getService().getId());
            }
        }

        return items;
    }
}
