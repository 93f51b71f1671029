/*
 * Declares the callbacks a connector uses to drive a payment screen. They cover the lifecycle
 * (start, stop, finish, refresh), many show and hide calls for amounts, forms, messages, services
 * and progress, an outgoing sendRequest, and a report of browser details. Implementations decide
 * how each call is rendered or sent.
 */
package ru.torteza.app.html.connector.model;

import java.util.List;
import java.util.Map;

import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.request.RequestData;

public interface ConnectorCallback {

	public abstract void start();
	
	public abstract void showAmount(long amount, String uuid);
	public abstract void showCode(int code);
	public abstract void showErrorText(String errorText);
	public abstract void showFields(int code, Map<String, String> parms);
	public abstract void showForm(String name, String uuid, String id, Map<String, String> fields);
	public abstract void showLayout(int left, int top, int right, int bottom, int height);
	public abstract void showMessage(int code, String text);
	public abstract void showMessageBox(String text);
	public abstract void showNotice(String text);
	public abstract void showParams(String name, Map<String, Object> params);
	/**
	 * Both showPayments and showSummary receive the whole request, so an implementation can read
	 * the items or call getTotal for their combined sum.
	 */
	public abstract void showPayments(PaymentRequest2 paymentRequest);
	public abstract void showProgress(int percent);
	public abstract void showPrompt(String prompt, String text);
	public abstract void showScreen(int code);
	/**
	 * The two flags tell the screen whether to offer going back and sending; showServices takes
	 * the same arguments without them.
	 */
	public abstract void showServiceOptions(int idMain, int aspectIndex, List<InputElement> items, boolean canBack, boolean canSend);
	public abstract void showServices(int idMain, int aspectIndex, List<InputElement> items);
	public abstract void showStep(int dummy);
	public abstract void showSum(Sum sum);
	public abstract void showSummary(PaymentRequest2 paymentRequest);
	public abstract void showTitle(String title);
	public abstract void showTotal(Sum total);
	public abstract void showWaiting();
	public abstract void sendRequest(RequestData data);
	public abstract void stop();
	public abstract void finish();
	public abstract void refresh();
	public abstract void showSplash();
	public abstract void hideScreen(int code);
	public abstract void setEnabled(boolean enabled);
	/**
	 * This is the only method here that returns a value, an int status for the given argument.
	 */
	public abstract int getStatus(int dummy);
	/**
	 * The delay is a boxed Integer, so a caller may pass null instead of a number.
	 */
	public abstract void setRetryable(boolean retryable, Integer delay);
	public abstract void showError(int code);
	/**
	 * Passes on the BrowserInfo snapshot gathered from the client.
	 */
	public abstract void sendBrowserInfo(BrowserInfo browserInfo);
}
