package ru.torteza.pos;

/**
 * Callback-interface for the result of a POS operation.
 */
public interface PosResultListener {

	/**
	 * Called, when operation is finished successfully.
	 * 
	 * @param result
	 */
	void onResult(CardPaymentResult result);
	
	/**
	 * Called, when error has occurred.
	 * 
	 * @param cause the error cause. Use it to distinguish further states.
	 */
	void onError(ErrorCause cause); 
	
	/**
	 * List of all expected errors.
	 */
	enum ErrorCause{
		
		/**
		 * Common error
		 */
		COMMON_ERROR(1),
		
		/** 
		 * The pin is wrong 
		 */
		WRONG_PIN(2),
		
		/** 
		 *  The card term of use is expired
		 */
		WRONG_CARD_EXPIRY_DATE(3), 
		
		/**
		 * The card is payment service blocked
		 */
		CARD_BLOCKED(4), 

		/**
		 * The balance is not enough to pay out
		 */
		INSUFFICIENT_FUNDS(5),

		/** 
		 * The cashier canceled the operation 
		 */
		CANCELED_BY_USER(6), 

		/** 
		 * The operation is timed out
		 */
		TIMEOUT(7), 

		/** 
		 * The actual connection with the processing is lost
		 */
		SERVER_CONNECTION_ERROR(8), 

		/** 
		 * The processing rejected the operation 
		 */
		REJECT_BY_CARD(9),

		/** 
		 * The device is out of order
		 */
		DEVICE_ERROR(10); 

		/**
		 * Ids are explicit, not ordinal(), so reordering the constants keeps them; ids 1 to 10
		 * match those in ResultListener.ErrorCause.
		 */
		private final int id;

		ErrorCause(int id) {
			this.id = id;
		}

		/**
		 * Public, unlike the package-private getter in ResultListener.ErrorCause.
		 */
		public final int getId() {
			return id;
		}
	}

}
