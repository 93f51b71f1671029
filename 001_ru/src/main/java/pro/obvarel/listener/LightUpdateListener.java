package pro.obvarel.listener;

import pro.obvarel.model.reference.ReferencesDto;

/**
 * Told when the point's reference data changes.
 */
public interface LightUpdateListener {

    void onReferencesUpdated(ReferencesDto references);
}
