/*
 * Describes a menu for JAXB: interface attributes, an array of ServiceTypeStub entries, a
 * screen_type element, and design, flags and hotkey attributes. It is filled by unmarshalling or
 * through the setters and read back through the getters.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.reference.service.ScreenType;

@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "Menu")
public class MenuStub implements Serializable {

	// A fixed serialization identifier, so Java serialization does not derive one from the shape
	// of the class.
	private static final long serialVersionUID = -8447220616430114608L;

	@XmlAttribute (name = "iface")
	private String iface;

	@XmlAttribute (name = "iclass")
	private String iclass;

	// Each array element becomes its own types element, with no wrapper. The getter and setter
	// pass the same array object, not a copy.
	@XmlElement (name = "types")
	private ServiceTypeStub[] types;

	@XmlElement (name = "screen_type")
	private ScreenType screenType;

    @XmlAttribute (name = "mdesign")
    private String menuDesign;

    // Boxed, so it is null rather than 0 when the flags attribute is missing.
    @XmlAttribute (name = "flags")
    private Integer flags;

    @XmlAttribute (name = "autoassignFreeHotkeys")
    private Short autoassignFreeHotkeys;

    public ScreenType getScreenType() {
		return screenType;
	}

	public void setScreenType(final ScreenType screenType) {
		this.screenType = screenType;
	}

	public ServiceTypeStub[] getTypes() {
		return types;
	}

	public void setTypes(final ServiceTypeStub[] types) {
		this.types = types;
	}

	public String getIclass() {
		return iclass;
	}

	public void setIclass(final String iclass) {
		this.iclass = iclass;
	}

	public String getIface() {
		return iface;
	}

	public void setIface(String iface) {
		this.iface = iface;
	}

    public String getMenuDesign() {
        return menuDesign;
    }

    public void setMenuDesign(String menuDesign) {
        this.menuDesign = menuDesign;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public Short getAutoassignFreeHotkeys() {
        return autoassignFreeHotkeys;
    }

    public void setAutoassignFreeHotkeys(Short autoassignFreeHotkeys) {
        this.autoassignFreeHotkeys = autoassignFreeHotkeys;
    }

    // JAXB needs this no-argument constructor; every field starts null.
    public MenuStub() {
	}

	// Only the types array goes into the text, through Arrays.toString; for example,
	// Menu[types=null] when no array is set.
	@Override
	public String toString() {
		return new StringBuilder("Menu[").append("types=")
				.append(Arrays.toString(types)).append("]").toString();
	}
}
