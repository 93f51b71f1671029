/*
 * Holds integer codes: tax-rate codes 1 through 6, and agent kinds whose ids are distinct powers
 * of two, so any set of agent kinds fits in one int without overlap.
 */
package ru.torteza.hdw.dev.printer;

public final class RuLaw54 {
	
	public static final class Taxes {
		public static final int NDS_18 = 1;
		public static final int NDS_10 = 2;
		public static final int NDS_18_118 = 3;
		public static final int NDS_10_110 = 4;
		public static final int NDS_0 = 5;
		public static final int NDSLESS = 6;
		
	}
	
	public static enum AgentType {
		BANK_PAYMENT_AGENT(1),
		BANK_PAYMENT_SUBAGENT(2),
		PAYMENT_AGENT(4),
		PAYMENT_SUBAGENT(8),
		ATTORNEY(16),
		COMMISSIONER(32),
		AGENT(64);

		/**
		 * Bit value of this agent kind, from 1 up to 64.
		 */
		private final int id;

		AgentType(int id) {
			this.id = id;
		}
	}
	
}
