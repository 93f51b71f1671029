/*
 * One entry of a payment: the input elements entered for it, its sum and its commission sum.
 * PaymentRequest2 keeps a list of these and adds up their getSum values in getTotal.
 */
package ru.torteza.app.html.connector.model;

import java.util.List;

import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;

public final class PaymentItem {

	private List<InputElement> data;
	private Sum sum;
	private Sum commissionSum;

	// ============================================================================

	public final List<InputElement> getData() {
		return data;
	}

	public final void setData(final List<InputElement> data) {
		this.data = data;
	}

	public final Sum getSum() {
		return sum;
	}

	public final void setSum(final Sum sum) {
		this.sum = sum;
	}

	public final Sum getCommissionSum() {
		return commissionSum;
	}

	public final void setCommissionSum(final Sum commissionSum) {
		this.commissionSum = commissionSum;
	}

	// ============================================================================

	@Override
	public final String toString() {
		// The output is labelled PaymentData and prints only data and sum; commissionSum is not
		// included.
		return new StringBuilder()
			.append("PaymentData[data=").append(data)
			.append(",sum=").append(sum)
		.append(']').toString();
	}
}
