/*
 * Groups the payment items of one request under a service id and a distribution type string.
 * getTotal combines the item sums on demand instead of storing a total, so it always reflects the
 * current list.
 */
package ru.torteza.app.html.connector.model;

import java.util.List;

import ru.torteza.cash.Sum;

public final class PaymentRequest2 {

	private List<PaymentItem> payments;
	private int idService;
	private String distributionType;

	// ============================================================================

	public final List<PaymentItem> getPayments() {
		return payments;
	}

	public final void setPayments(final List<PaymentItem> payments) {
		this.payments = payments;
	}

	public final int getIdService() {
		return idService;
	}

	public final void setIdService(final int idService) {
		this.idService = idService;
	}

	public final String getDistributionType() {
		return distributionType;
	}

	public final void setDistributionType(final String distributionType) {
		this.distributionType = distributionType;
	}

	public final Sum getTotal() {
		// The total starts from new Sum(0), so an empty list yields that zero sum.
		Sum total = new Sum(0);
		// The loop keeps the value returned by add; for example, items of 100 and 250 give 350. If
		// setPayments was never called, the list is null and the loop throws NullPointerException.
		for (PaymentItem payment : payments) total = total.add(payment.getSum());
		return total;
	}

	// ============================================================================

	@Override
	public final String toString() {
		return new StringBuilder()
			.append("Payments[payments=").append(payments)
			.append(", idService=").append(idService)
			.append(", distributionType=").append(distributionType)
		.append(']').toString();
	}
}
