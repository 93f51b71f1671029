/*
 * Pairs a service id with a map of form values, for XML transfer and Java serialization. The
 * constructor copies only the id out of the given Service. The form field has no annotation, but
 * under FIELD access JAXB still binds it, as an element named "form". There are no setters, so the
 * fields change only through the constructor or JAXB.
 */
package ru.torteza.srv.api.oth;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.reference.service.Service;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JammInfo")
public class JammInfo implements Serializable {

    /**
     * Java serialization reads this static field whatever its access level; JAXB skips static
     * fields.
     */
    static final long serialVersionUID = -5599237473548758870L;


    @XmlAttribute(name = "sid")
    private int service;

    /**
     * Starts as an empty map, so an instance built with the no-arg constructor returns a non-null
     * map from getForm.
     */
    private Map<String, String> form = new HashMap<String, String>();

    public JammInfo(){
    }

    /**
     * A null service throws NullPointerException at getId. The map passed in is stored as is, not
     * copied, so later changes by the caller show up here. A null map replaces the empty default.
     */
    public JammInfo(Service service, Map<String, String> form){
        this.service = service.getId();
        this.form = form;
    }

    public Map<String, String> getForm() {
        return form;
    }


    public int getService() {
        return service;
    }


    @Override
    public String toString() {
        return "JammInfo"+
                "[service="+service+"," +
                "form="+form+"]";
    }
}
