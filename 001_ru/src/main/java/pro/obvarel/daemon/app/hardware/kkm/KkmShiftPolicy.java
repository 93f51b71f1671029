/*
 * Supplies shift settings to the printer from the point's business day profile. The profile is
 * re-read from the reference store on every query, and fixed defaults apply when none is
 * available.
 */
package pro.obvarel.daemon.app.hardware.kkm;

import pro.obvarel.daemon.references.ReferenceStore;
import pro.obvarel.model2.ref.BusinessDayProfileDto;
import pro.obvarel.model2.ref.PointDto;

import ru.torteza.hdw.dev.printer.kkm.ShiftSettings;

public class KkmShiftPolicy implements ShiftSettings {
    private final ReferenceStore references;

    public KkmShiftPolicy(ReferenceStore references) {
        if (references == null)
            throw new IllegalArgumentException("ReferencesStorage is null");
        this.references = references;
    }

    @Override
    public boolean isCloseShiftOnExpire() {
        BusinessDayProfileDto profile = currentProfile();
        // Without a profile, the shift is closed on expiry (true).
        return profile == null ? true : profile.isFiscalCloseShiftOnExpire();
    }

    @Override
    public boolean isOpenShiftAfterClose() {
        BusinessDayProfileDto profile = currentProfile();
        // Without a profile, no new shift is opened after a close (false).
        return profile == null ? false : profile.isFiscalOpenShiftAfterClose();
    }

    /**
     * Returns null when there is no point or the point has no profile, and both settings then use
     * their defaults.
     */
    private BusinessDayProfileDto currentProfile() {
        PointDto point = references.getReferences().getPoint();
        if (point != null && point.getBusinessDayProfile() != null) {
            return point.getBusinessDayProfile();
        } else {
            return null;
        }
    }
}
