/*
 * Wraps a set of integer location ids. The constructor stores the given set as it is, with no null
 * or empty check, and the getter returns that same set.
 */
package pro.obvarel.model2.mq.queue.todo;

import java.util.Set;

import proguard.annotation.Keep;

@Keep
public class LocationsUpdateDto {

    private final Set<Integer> locations;

    public LocationsUpdateDto(Set<Integer> locations) {
        this.locations = locations;
    }

    public Set<Integer> getLocations() {
        return locations;
    }

    @Override
    public String toString() {
        return "LocationsUpdateDto(locations=" + this.getLocations() + ")";
    }
}
