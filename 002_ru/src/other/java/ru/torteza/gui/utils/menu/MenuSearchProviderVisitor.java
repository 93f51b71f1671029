/*
 * Runs a free-text search over the menu. Each visited item is tested against the lower-cased query
 * by several rules: name prefix, alt-name prefix, all query words in the name or a near-typo
 * match, alt-name substring, and provider INN prefix and substring. Each rule files its matches
 * into its own map, keyed by display name, and a comma list of ids fills an identifier map. After
 * the walk, getItems or getItemsFull merge the maps in a fixed priority order and drop later
 * duplicates, so stronger matches come first.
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

public class MenuSearchProviderVisitor extends MenuVisitorAdapter {
  /**
   * Each map keeps visit order; putting an existing key again replaces the item but keeps its
   * first position.
   */
  private Map<String, MenuItem> nameStart = new LinkedHashMap<>();
  private Map<String, MenuItem> altNameStart = new LinkedHashMap<>();
  private Map<String, MenuItem> name = new LinkedHashMap<>();
  private Map<String, MenuItem> altName = new LinkedHashMap<>();
  private Map<String, MenuItem> innStart = new LinkedHashMap<>();
  private Map<String, MenuItem> inn = new LinkedHashMap<>();
  private Map<String, MenuItem> identificator = new LinkedHashMap<>();
  private String input;
  private String inputDefault;
  /**
   * Queried on every non-blank search, so it must be non-null whenever the query is not blank.
   */
  private Set<Integer> blockedServices;
  private MenuItemState[] menuItemStates;
  private boolean allowSearchInHidden;

  public MenuSearchProviderVisitor(final String input, final String inputDefault, final Set<Integer> blockedServices,
      final boolean allowSearchInHidden) {
    if (input == null) {
      throw new NullPointerException();
    }
    this.input = input.toLowerCase().trim();
    // When inputDefault is null, the search by identifier is skipped.
    if (inputDefault != null)
      this.inputDefault = inputDefault.toLowerCase().trim();

    this.blockedServices = blockedServices;
    try {
      // If the states cannot be loaded, the exception is swallowed and menuItemStates stays null.
      menuItemStates = ReferenceManager.getInstance().getMenuItemStates();
    } catch (ReferenceException e) {
    }
    this.allowSearchInHidden = allowSearchInHidden;
  }

  @Override
  public boolean processGroup(ServiceType st) {
    // Unless allowSearchInHidden is set, groups named with a leading # or flagged hidden are
    // rejected, and MenuUtils then skips their items and subgroups too; a null group or a null
    // name is accepted.
    return allowSearchInHidden || st == null || st.getName() == null
        || (!st.getName().startsWith("#") && !st.getHidden());
  }

  @Override
  public boolean onMenuItem(MenuItem mi) {

    MenuItemState state = StateUtil.getState(mi, menuItemStates);
    // Blocked or hidden items are skipped entirely, including the search by identifier below.
    if ((state != null) && (state.getButtonStatus() == ButtonStatus.Blocked || state.getButtonStatus() == ButtonStatus.Hidden)) {
      return true;
    }

    String nameService = mi.getService().getName().trim();
    // A blank query skips every text rule, so only the identifier list can then add the item.
    if (!input.trim().isEmpty()) {
      if (blockedServices.contains(mi.getService().getId())) {
        return true;
      }

      if (mi.getService().getProvider() != null && mi.getService().getProvider().getInn() != null) {
        String providerInn = mi.getService().getProvider().getInn().toLowerCase();
        if (providerInn.trim().startsWith(input)) { // проверка по началу инн
          innStart.put(nameService, mi);
        }
        if (providerInn.contains(input)) { // по вхождению инн
          inn.put(mi.getService().getName().trim(), mi);
        }
      }

      if (mi.getService().getAltName() != null) {
        // Alt names form a comma list, and only the first alias that starts with the query is
        // recorded, under the key "Name (alias)". For example, service Water with alt names "Aqua,
        // H2O" and query "h2" gets the key "Water (H2O)".
        String[] arrayOfString = mi.getService().getAltName().split(",");
        for (java.lang.String s : arrayOfString) {
          if ((s != null) && (s.toLowerCase().trim().startsWith(input))) {
            altNameStart.put(nameService + " (" + s.trim() + ")", mi); // по
                                                              // дополнительномуимени
            break;
          }
        }
      }

      if (nameService.toLowerCase().startsWith(input)) { // по наличию в начале
                                                  // строки
        nameStart.put(nameService, mi);
      }

      if (mi.getService().getAltName() != null) {
        String[] arrayOfString = mi.getService().getAltName().split(",");
        for (java.lang.String s : arrayOfString) {
          // Uses the same key format as the alt-name prefix rule, so an alias found by both rules
          // yields one display entry after merging.
          if ((s != null) && (s.toLowerCase().contains(input))) {
            altName.put(nameService + " (" + s.trim() + ")", mi); // по
                                                        // дополнительному
                                                        // имени
            break;
          }
        }
      }

      String sName = nameService.toLowerCase();
      boolean flag = true;
      // The query is split on single spaces, and each piece must occur somewhere in the
      // lower-cased name, in any order. For example, "city gas" matches "Gas of city"; an empty
      // piece from a double space matches any name.
      String[] split = input.split(" ");
      for (String s : split) {
        if (!sName.contains(s)) {
          flag = false;
          break;
        }
      }
      if (flag) {
        name.put(nameService, mi); // по наличию всех слов запроса в имени
      } else {
        // Spaces are removed, and both strings are cut to the shorter length, so the query is
        // compared only with a name prefix of equal length. For example, query "watar" against
        // "Water supply" gives s1 "watersupply", s2 "watar" and min 5; "water" against "watar" is
        // one edit, which is below 2, so it matches. Queries of 2 characters or fewer never match
        // this way.
        String s1 = sName.replace(" ", "");
        String s2 = input.replace(" ", "");
        int min = s1.length();
        if (s2.length() < min)
          min = s2.length();
        if (input.length() > 2 && LevenshteinDistance.getDamerauLevenshteinDistance(s1.substring(0, min), s2.substring(0, min)) < 2)
          name.put(nameService, mi); // по Левенштейну без учета пробелов
      }
    }

    // поиск по идентификатору
    if (inputDefault != null) {
      // inputDefault is a comma list of service ids compared as exact strings: "12,34" matches id
      // 34, but "12, 34" does not, because the pieces are not trimmed.
      String[] split = inputDefault.split(",");
      int serviceId = mi.getService().getId();
      for (String key : split) {
        if (new String("" + serviceId).equals(key)) {
          identificator.put(nameService, mi);
          return true;
        }
      }
    }
    return true;
  }

  /**
   * Copies the entries whose lower-cased key is not yet in keys and records them there; keys is
   * shared across successive calls, so a display name already taken by an earlier map is dropped
   * from later ones.
   */
  private LinkedHashMap<String, MenuItem> addItem(Map<String, MenuItem> data, Set<String> keys) {
    LinkedHashMap<String, MenuItem> items = new LinkedHashMap<String, MenuItem>();
    for (Map.Entry<String, MenuItem> entry : data.entrySet()) {
      if (!keys.contains(entry.getKey().toLowerCase())) {
        items.put(entry.getKey(), entry.getValue());
        keys.add(entry.getKey().toLowerCase());
      }
    }
    return items;
  }

  /**
   * важен порядок алгоритмов, иначе нет возможности учета ключевых слов
   */
  public Map<String, MenuItem> getItems() {
    // The merge order is name prefix, alt-name prefix, all-words or fuzzy name, alt-name
    // substring, INN prefix, INN substring; identifier matches are returned only by getItemsFull.
    // Deduplication is by display name, so one item can appear under both "Water" and "Water
    // (H2O)".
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
   * Deduplicates by service id rather than key; keys is shared across all maps, so max caps the
   * total size, and -1 means no cap. For example, with max 3, once three distinct services are
   * kept, every later entry is skipped.
   */
  private LinkedHashMap<String, MenuItem> addItemFull(Map<String, MenuItem> data, Set<Integer> keys, int max) {
    LinkedHashMap<String, MenuItem> items = new LinkedHashMap<String, MenuItem>();
    for (Map.Entry<String, MenuItem> entry : data.entrySet()) {
      if (max != -1) {
        if (keys.size() >= max)
          break;
      }
      if (!keys.contains(entry.getValue().getService().getId())) {
        items.put(entry.getKey(), entry.getValue());
        keys.add(entry.getValue().getService().getId());
      }
    }
    return items;
  }

  /**
   * важен порядок алгоритмов, иначе нет возможности учета ключевых слов
   */
  public Map<String, MenuItem> getItemsFull(int max) {
    LinkedHashMap<String, MenuItem> items = new LinkedHashMap<String, MenuItem>();
    Set<Integer> keys = new HashSet<Integer>();
    items.putAll(addItemFull(nameStart, keys, max));
    items.putAll(addItemFull(altNameStart, keys, max));
    items.putAll(addItemFull(name, keys, max));
    items.putAll(addItemFull(altName, keys, max));
    items.putAll(addItemFull(innStart, keys, max));
    items.putAll(addItemFull(inn, keys, max));
    // Identifier matches are appended last and are not limited by max.
    for (Map.Entry<String, MenuItem> entry : identificator.entrySet()) {
      if (!keys.contains(entry.getValue().getService().getId())) {
        items.put(entry.getKey(), entry.getValue());
        keys.add(entry.getValue().getService().getId());
      }
    }
    return items;
  }

}
