/*
 * Keeps at most one detector per concrete class and asks them in ascending priority order. The
 * first result whose model is not "unknown" is returned.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * Хранилище алгоритмов идентификации модели ройма
 * 
 *
 */
public final class ModelDetectorRegistry {

	private final List<ModelDetector> detectors = new LinkedList<>();

	/**
	 * Any detector of the same class already held is dropped, so adding it again replaces the old
	 * one instead of duplicating it.
	 */
	public final void addDetector(ModelDetector detector) {
		Iterator<ModelDetector> iterator;
		for (iterator = detectors.iterator(); iterator.hasNext();) {
			ModelDetector current;
			if ((current = iterator.next()).getClass().equals(detector.getClass())) {
				iterator.remove();
			}
		}
		detectors.add(detector);
	}

	public final ModelInfo detectModel() {
		// Sorting happens on every call, so detectors may be added in any order. Equal priorities
		// keep their insertion order because Collections.sort is stable.
		Collections.sort(detectors, new Comparator<ModelDetector>() {
			private int compareDetectors(ModelDetector o1, ModelDetector o2) {
				return o1.getPriority() - o2.getPriority();
			}

			@Override
			public final int compare(ModelDetector o1, ModelDetector o2) {
				return compareDetectors(o1, o2);
			}
		});

		for (ModelDetector detector : detectors) {
			ModelInfo detectionResult;
			if (!"unknown".equals((detectionResult = detector.detect()).getModel())) {
				return detectionResult;
			}
		}
		// This is reached when the list is empty or every detector reports "unknown".
		return new ModelInfo("unknown", ModelInfo.State.UNKNOWN, "unknown");
	}
}
