/*
 * Splits a support string into Contact entries. Items are separated by semicolons and trimmed,
 * then split at the first colon into type and value. For example, "tel: 5;x" gives (tel, " 5") and
 * ("", x). Blank items are dropped.
 */
package ru.torteza.reference;

import java.util.ArrayList;
import java.util.List;

import ru.torteza.reference.point.Contact;

public class U {
	public static List<Contact> parseContacts(String source){ 
		List<Contact> res = new ArrayList<>();
		if(source==null || source.isEmpty()) return res;
		String[] items = source.split(";");
		for(String item:items){
			String[] cs = item.trim().split(":", 2);
			Contact c = new Contact();
			if(cs.length==2){
				c.setType(cs[0]);
				c.setValue(cs[1]);
				res.add(c);
			}else if(cs.length==0 || cs[0].trim().isEmpty()){
			} else {
				c.setType("");
				c.setValue(cs[0]);
				res.add(c);
			}
		}
		return res;
	}
}
