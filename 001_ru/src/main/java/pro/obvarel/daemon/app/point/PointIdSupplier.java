/*
 * Supplies the current point id, read from the reference store on each call, as an Integer through
 * the raw Supplier interface.
 */
package pro.obvarel.daemon.app.point;

import java.util.function.Supplier;

import pro.obvarel.daemon.references.ReferenceStore;
import pro.obvarel.model2.ref.PointDto;

public class PointIdSupplier implements Supplier {
	private final ReferenceStore pointStorage;

	public PointIdSupplier(ReferenceStore pointStorage) {
		if (pointStorage == null)
			throw new IllegalArgumentException("ReferencesStorage is null");
		this.pointStorage = pointStorage;
	}
	
	public Integer currentPointId() {
		// Stays 0 when the references hold no point, so callers get 0 rather than null.
		int pointId = 0;
		PointDto point = pointStorage.getReferences().getPoint();
		if (point != null) {
			pointId = point.getId();
		}
		return pointId;
	}

	@Override
	public Object get() {
		return currentPointId();
	}
}
