/*
 * Wraps an int bitmask of driver features and tests single bits against it.
 */
package ru.torteza.hdw.dev.sensor;

public final class SensorFeatures{
    private static int FEATURE_BIT0 = 1;
    private static int FEATURE_BIT1 = 2;
    private static int FEATURE_BIT2 = 4;
    private final int features;

    public SensorFeatures(int features){
        this.features = features;
    }

    private boolean hasFeature(int feat){
		// For example, features 5 with FEATURE_BIT2 (4) gives 4, so true; with FEATURE_BIT1 (2) it
		// gives 0, so false.
		if ((features & feat) > 0){
			return true;
        } else {
            return false;
        }
    }

    private int  getFeatures(){
        return features;
    }
}
