/*
 * Describes one kind of device by category and type, plus a display name, optional text and a
 * hidden flag. Equality, hashing and ordering use only category and type, so descriptions that
 * differ just in name, text or flag count as the same device in sets and maps.
 */
package ru.torteza.hardware.lookup;

public class DeviceDescription implements Comparable<DeviceDescription> {

    private final String category;
    private final String type;
    private final String name;
    private final String description;
    private final boolean hidden;

    public DeviceDescription(String category, String type, String name) {
        this(category, type, name, "");
    }

    public DeviceDescription(String category, String type, String name, String description) {
        this(category, type, name, description, false);
    }

    /**
     * Category, type and name must be non-empty. The description is not checked and may be null
     * here.
     */
    public DeviceDescription(String category, String type, String name, String description, boolean hidden) {
        if (category == null || category.isEmpty()) {
            throw new IllegalArgumentException("Wrong category='" + category + "'");
        } else if (type == null || type.isEmpty()) {
            throw new IllegalArgumentException("Wrong type='" + type + "'");
        } else if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Wrong name='" + name + "'");
        }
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
     * For category "printer" and type "pos", this yields "printer:pos".
     */
    public String getIdentifier() {
        return category + ":" + type;
    }

    public boolean isCategoryMatch(String category) {
        return this.category.equals(category);
    }

    public boolean isTypeMatch(String type) {
        return this.type.equals(type);
    }

    /**
     * The result is false whenever either argument is null, because equals on a non-null field
     * returns false for null.
     */
    public boolean isMatch(String category, String type) {
        return this.category.equals(category) && this.type.equals(type) ? true : false;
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
        return "DeviceDescription{" + "category='" + category + '\'' + ", type='" + type + '\'' + ", name='" + name + '\'' + ", description='" + description + '\'' + ", hidden=" + hidden + '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        final DeviceDescription other = (DeviceDescription) obj;
        if (this.category == null ? other.category != null : !this.category.equals(other.category)) {
            return false;
        } else if (this.type == null ? other.type != null : !this.type.equals(other.type)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Only category and type feed the hash, so descriptions that are equal also hash alike.
        int hash = 7;
        hash = 23 * hash + (this.category != null ? this.category.hashCode() : 0);
        hash = 23 * hash + (this.type != null ? this.type.hashCode() : 0);
        return hash;
    }

    @Override
    public int compareTo(DeviceDescription o) {
        int diff;
        if ((diff = this.category.compareTo(o.category)) != 0) return diff;
        return this.type.compareTo(o.type);
    }
}
