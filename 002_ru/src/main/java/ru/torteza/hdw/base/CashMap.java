/*
 * Keeps four lookup tables, all filled together by add, that link a device's integer ID, its own
 * per-note object and a Denomination. It also converts count maps between device objects and
 * denominations in both directions.
 */
package ru.torteza.hdw.base;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.hardware.currency.Denomination;

/**
 * Map that provide transforming currency to unique id to int ID
 *
 * @param <T> - unique Class
 */
public class CashMap<T> {
  private Map<Integer, T> idMapping = new HashMap<Integer, T>();
  private Map<Integer, Denomination> idDenominationMapping = new HashMap<Integer, Denomination>();
  private Map<T, Denomination> directMapping = new HashMap<T, Denomination>();
  private Map<Denomination, T> reverseMapping = new HashMap<Denomination, T>();

  /**
   * Add link
   *
   * @param id            stupid API ID
   * @param t             unique object of stupid API
   * @param denomination  denominal object
   */
  public void add(int id, T t, Denomination denomination) {
    // Re-adding an ID, object or denomination overwrites the earlier link in the affected tables.
    idMapping.put(id, t);
    idDenominationMapping.put(id, denomination);
    directMapping.put(t, denomination);
    // A null denomination is stored for the ID and the object but is never reverse-mapped, so
    // get(Denomination) cannot return that object.
    if(denomination != null)
      reverseMapping.put(denomination, t);
  }

  public T get(int id) {
    return idMapping.get(id);
  }

  public T get(Denomination denomination){
    return reverseMapping.get(denomination);
  }

  public Denomination getDenomination(T t) {
    return directMapping.get(t);
  }

  public Denomination getDenomination(int id){
    return idDenominationMapping.get(id);
  }

  public Map<Denomination, Integer> toDenominationMap(Map<T, Integer> src) {
    Map<Denomination, Integer> res = new HashMap<Denomination, Integer>();
    for(Map.Entry<T, Integer> entry : src.entrySet()) {
      // Keys without a mapping become a null key, and keys that map to the same denomination
      // collapse so that only the last count iterated survives.
      res.put(getDenomination(entry.getKey()), entry.getValue());
    }
    return res;
  }

  public Map<T, Integer> fromDenominationMap(Map<Denomination, Integer> src) {
    Map<T, Integer> res = new HashMap<T, Integer>();
    for(Map.Entry<Denomination, Integer> entry : src.entrySet()) {
      res.put(get(entry.getKey()), entry.getValue());
    }
    return res;
  }
}
