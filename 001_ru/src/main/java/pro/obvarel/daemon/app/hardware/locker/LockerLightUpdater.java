/*
 * Keeps locker cell indicator lights in step with the client operations in the reference data. The
 * constructor lights cells for the store's current references, and onReferencesUpdated does the
 * same for each new set. Both go through updateLights, which replaces the whole light set on the
 * IndicationApi every time.
 */
package pro.obvarel.daemon.app.hardware.locker;

import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.listener.LightUpdateListener;
import pro.obvarel.daemon.references.ReferenceStore;
import pro.obvarel.model.point.postamat.operation.OperationLine;
import pro.obvarel.model.point.postamat.operation.PostamatClientOperation;
import pro.obvarel.model.point.postamat.operation.PostamatClientOperations;
import pro.obvarel.model.reference.ReferencesDto;

import ru.torteza.locker2.IndicationApi;
import ru.torteza.locker2.LightSet;
import ru.torteza.locker2.LockerLight;

public class LockerLightUpdater implements LightUpdateListener {
	private final static Logger log = LoggerFactory
			.getLogger("pro.obvarel.daemon.app.hardware.locker.LocketLightUpdater");

	private final IndicationApi indicationApi;

	public LockerLightUpdater(IndicationApi indicationApi, ReferenceStore store) {
		if (indicationApi == null)
			throw new IllegalArgumentException("IndicationApi is null");
		if (store == null)
			throw new IllegalArgumentException("ReferencesStorage is null");
		this.indicationApi = indicationApi;
		// Running this in the constructor makes the lights match the references from the start,
		// not only after the first update.
		updateLights(store.getReferences());
	}

	@Override
	public void onReferencesUpdated(ReferencesDto references) {
		updateLights(references);
	}
	
	/**
	 * Synchronized, so concurrent reference updates apply their light sets one at a time and the
	 * last call wins.
	 */
	private synchronized void updateLights(ReferencesDto references) {
		log.info("Process locker lights");
		PostamatClientOperations operations = references.getPostamatClientOperations();
		// When there are no operations, because the container is null, its list is null or the
		// list is empty, an empty set is sent and every light goes off.
		if (operations == null || operations.getOperations() == null || operations.getOperations().isEmpty()) {
			log.info("Disable lights");
			indicationApi.setLights(new LightSet(new TreeSet<>()));
			log.info("Finish");
			return;
		
		}
		log.info("Process operations");
		// The TreeSet merges cells named by several operation lines into one light. For example,
		// two parcels in block 1, cell 5 yield a single LockerLight(1, 5).
		TreeSet<LockerLight> lines = new TreeSet<>();
		for(PostamatClientOperation operation: operations.getOperations()) {
			log.info("    id={}", operation.getOperationId());
			for(OperationLine line: operation.getParcelOperations()) {
				log.info("        {}", line);
				lines.add(new LockerLight(line.getCell().getAddress().getBlock(), line.getCell().getAddress().getNumber()));
			}
		}
		log.info("Set lines: {}", lines);
		indicationApi.setLights(new LightSet(lines));
		log.info("Finish");
	}
}
