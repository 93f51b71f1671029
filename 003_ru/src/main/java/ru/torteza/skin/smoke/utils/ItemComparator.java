/*
 * Orders menu items and service types by sort order, then by name. Any other object counts as sort
 * order 0 with no name.
 */
package ru.torteza.skin.smoke.utils;

import java.io.Serializable;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ItemComparator", namespace = "http://soft-logic.ru")
public class ItemComparator implements Serializable, Comparator<Object> {

	static final long serialVersionUID = 6709148946110843745L;

	    @Override
	    public int compare(Object o1, Object o2) {
	        int id1 = getId(o1);
	        int id2 = getId(o2);

	        if (id1 != id2) {
	            // Subtraction gives the sign of the difference; for example, orders 3 and 7 give
	            // -4.
	            return id1 - id2;
	        } else {
	            final String oName1 = getName(o1);
	            final String oName2 = getName(o2);

	            // With one name missing, the result is the other name's length, negated when the
	            // first is missing, so an empty name ties with null.
	            if (oName1 == null) {
	                if (oName2 == null) {
	                    return 0;
	                } else {
                    return -oName2.length();
	                }
	            } else {
	                if (oName2 == null) {
                    return oName1.length();
	                } else {
	                return oName1.compareTo(oName2);
	                }
	            }
	        }
	    }

    private int getId(Object obj) {
		int id = 0;
		if (obj instanceof MenuItem) {
            id = ((MenuItem) obj).getSortOrder();
		} else if (obj instanceof ServiceType) {
            id = ((ServiceType) obj).getSortOrder();
		}
		return id;
	}

    private String getName(Object obj) {
        String name = null;
		if (obj instanceof MenuItem) {
            // Menu items use the name of their service.
            name = ((MenuItem) obj).getService().getName();
		} else if (obj instanceof ServiceType) {
            name = ((ServiceType) obj).getName();
		}
		return name;
	}
}
