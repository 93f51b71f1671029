/*
 * Holds exactly one printer sub-configuration, tagged by a class string. Each constructor sets the
 * class to "ipp", "pos" or "kkm" and fills only the matching field, so the getters for the other
 * two kinds return null. PrinterFactory and PrtSection branch on the class before reading a
 * sub-configuration.
 */
package ru.torteza.hdw.dev.printer;

import ru.torteza.hdw.dev.printer.ipp.IppPrtConfiguration;
import ru.torteza.hdw.dev.printer.kkm.KkmPrtConfiguration;
import ru.torteza.hdw.dev.printer.pos.PosPrtConfiguration;

public class PrtConfiguration {

	/**
	 * Set only by the constructors, and always to one of the three PrinterFactory type strings.
	 */
	private String prtClass;
	private IppPrtConfiguration ippPrtConfiguration;
	private PosPrtConfiguration posPrtConfiguration;
	private KkmPrtConfiguration kkmPrtConfiguration;

	public PrtConfiguration(IppPrtConfiguration ippPrtConfiguration) {
		this.prtClass = "ipp";
		this.ippPrtConfiguration = ippPrtConfiguration;
	}

	public PrtConfiguration(PosPrtConfiguration posPrtConfiguration) {
		this.prtClass = "pos";
		this.posPrtConfiguration = posPrtConfiguration;
	}

	public PrtConfiguration(KkmPrtConfiguration kkmPrtConfiguration) {
		this.prtClass = "kkm";
		this.kkmPrtConfiguration = kkmPrtConfiguration;
	}

	public String getPrtClass() {
		return prtClass;
	}

	public IppPrtConfiguration getIppPrtConfiguration() {
		return ippPrtConfiguration;
	}

	public PosPrtConfiguration getPosPrtConfiguration() {
		return posPrtConfiguration;
	}

	public KkmPrtConfiguration getKkmPrtConfiguration() {
		return kkmPrtConfiguration;
	}

	/**
	 * Prints all three sub-configurations, so two of them always show as null.
	 */
	@Override
	public String toString() {
		return "PrtConfiguration{"
				+ "prtClass='" + prtClass + '\''
				+ ", ippPrtConfiguration=" + ippPrtConfiguration
				+ ", posPrtConfiguration=" + posPrtConfiguration
				+ ", kkmPrtConfiguration=" + kkmPrtConfiguration
				+ '}';
	}

}
