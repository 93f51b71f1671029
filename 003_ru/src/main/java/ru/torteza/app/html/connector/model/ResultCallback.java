/*
 * Declares the callbacks through which results are pushed back to the screen. They cover amounts
 * and commission, a card entry form, a confirmation with a timeout, service errors, verification
 * results, plain text and tagged values, access flags, and outgoing data requests and JSON
 * messages. Show and hide pairs such as showErrorInfo and hideErrorInfo take the same argument
 * type.
 */
package ru.torteza.app.html.connector.model;

import org.json.JSONObject;

import ru.torteza.cash.Sum;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.verify.VerifyResult;

public interface ResultCallback {

	public abstract void selectItem(Integer index);
	public abstract void showAmountValue(int amountType, Sum sum);
	public abstract void showCommission(SumResult commission);
	/**
	 * Besides the card fields, the form receives an error message and five numeric parts of an
	 * error: code, tag, step, object type and object id.
	 */
	public abstract void showCardForm(boolean enableAdd, String pan, String exp, String holder, String message, int errCode, int errTag, int errStep, int errObjType, int errObjID);
	public abstract void showCode(int textID);
	/**
	 * The timeout is a short number of seconds, which limits it to 32767.
	 */
	public abstract void showConfirm(boolean enableEdit, boolean enableClose, Sum sum, short timeoutSeconds);
	public abstract void showDetails(String details);
	/**
	 * The ServiceError carries both the error code and the id of the service whose step failed.
	 */
	public abstract void showErrorInfo(ServiceError error);
	public abstract void showHeader(String header);
	public abstract void showInfo(int type, String info);
	public abstract void showLimits(int left, int top, int right, int bottom, int height);
	public abstract void showResult(int type, int delay);
	public abstract void showStatus(int type, String text);
	public abstract void showStatusText(int delay, int showFeatures, String statusText);
	public abstract void showTagged(int tag, String value);
	public abstract void showText(String text);
	public abstract void showVerification(int textID, VerifyResult data);
	public abstract void showWarning(String text);
	public abstract void sendDataRequest(Response<Data> request);
	public abstract void setFlags(boolean confirm, boolean exchange);
	public abstract void setAccess(boolean select, int nada_select, int insert, int replenish, int subgroups);
	public abstract void hideErrorInfo(ServiceError error);
	public abstract void showLink(String text);
	public abstract void setVisible(boolean visible);
	/**
	 * Both JSON methods take an id with the object; sendJsonAck is the separate acknowledged
	 * variant.
	 */
	public abstract void sendJson(String id, JSONObject json);
	public abstract void sendJsonAck(String id, JSONObject json);
}
