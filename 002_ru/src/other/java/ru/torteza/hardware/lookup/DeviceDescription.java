/*
 * Immutable description of one device kind: a required category, type and name, plus an optional
 * description text and a hidden flag. Identity is only the category and type pair. equals,
 * hashCode and compareTo all ignore name, description and hidden, so a sorted or hashed set holds
 * at most one entry per pair. The sets and the map in HardwareLookup rely on this.
 */
package ru.torteza.hardware.lookup;

public class DeviceDescription implements Comparable<DeviceDescription> {

    private final String category;
    private final String type;
    private final String name;
    private final String description;
    private final boolean hidden;

    /**
     * Description defaults to an empty string and hidden defaults to false.
     */
    public DeviceDescription(String category, String type, String name) {
        this(category, type, name, "");
    }

    public DeviceDescription(String category, String type, String name, String description) {
        this(category, type, name, description, false);
    }

    /**
     * Category, type and name must be non-null and non-empty, or IllegalArgumentException is
     * thrown; description is stored as given and may be null.
     */
    public DeviceDescription(String category, String type, String name,
            String description, boolean hidden) {
        if (category == null || category.isEmpty())
            throw new IllegalArgumentException("Wrong category='" + category + "'");
        if (type == null || type.isEmpty())
            throw new IllegalArgumentException("Wrong type='" + type + "'");
        if (name == null || name.isEmpty())
            throw new IllegalArgumentException("Wrong name='" + name + "'");

        this.category = category;
        this.type = type;
        this.name = name;
        this.description = description;
        this.hidden = hidden;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Joins category and type with a colon, so category "printer" and type "pos" give
     * "printer:pos".
     */
    public String getIdentifier() {
        return category + ":" + type;
    }

    public boolean isCategoryMatch(String cat) {
        return category.equals(cat);
    }

    public boolean isTypeMatch(String stype) {
        return type.equals(stype);
    }

    /**
     * A null argument never matches, because the stored fields are non-null and
     * String.equals(null) is false.
     */
    public boolean isMatch(String cat, String stype) {
        return category.equals(cat) && type.equals(stype);
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isHidden() {
        return hidden;
    }

    @Override
    public String toString() {
        return "DeviceDescription{" + "category='" + category + '\'' +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", hidden=" + hidden +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final DeviceDescription other = (DeviceDescription) obj;
        if ((this.category == null) ? (other.category != null) : !this.category.equals(other.category))
            return false;
        if ((this.type == null) ? (other.type != null) : !this.type.equals(other.type))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 23 * hash + (this.category != null ? this.category.hashCode() : 0);
        hash = 23 * hash + (this.type != null ? this.type.hashCode() : 0);
        return hash;
    }

    @Override
    public int compareTo(DeviceDescription o) {
        // Orders by category first and then by type, so the pair ("a","z") sorts before ("b","a").
        int c = category.compareTo(o.category);
        if (c != 0)
            return c;
        return type.compareTo(o.type);
    }
}
