/*
 * Holds one test card for the card reader stub window: a name and three track strings, each kept
 * in a JavaFX string property. The getters and setters read and write the property values. Only
 * the name property itself is handed out; the stub window's card list observes it, so renaming a
 * card refreshes the list entry.
 */
package ru.torteza.hardware.crd.stub.driver;

import javafx.beans.property.SimpleStringProperty;

public class CardInfo {
	
	private final SimpleStringProperty name;
    private final SimpleStringProperty track1;
    private final SimpleStringProperty track2;
    private final SimpleStringProperty track3;

	  
    public CardInfo(String name, String trk1, String trk2, String trk3) {
        this.name = new SimpleStringProperty(name);
        this.track1 = new SimpleStringProperty(trk1);
        this.track2 = new SimpleStringProperty(trk2);
        this.track3 = new SimpleStringProperty(trk3);
    }

    /**
     * Used by the card list's extractor, so a setName call makes the list report the item as
     * changed.
     */
    public SimpleStringProperty getNameProperty() {
    	return name;
    }
    public String getName() {
        return this.name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public String getTrack1() {
        return this.track1.get();
    }

    public void setTrack1(String trk1) {
        this.track1.set(trk1);
    }

    public String getTrack2() {
        return this.track2.get();
    }

    public void setTrack2(String trk2) {
        this.track2.set(trk2);
    }

    public String getTrack3() {
        return this.track3.get();
    }

    public void setTrack3(String trk3) {
        this.track3.set(trk3);
    }
    
    @Override
    public String toString() {
    	return "CardInfo{" + "name=" + name.get() + ", track1=" + track1.get() + ", track2=" + track2.get() + ", track3=" + track3.get() + '}';
    }
    
}
