/*
 * Turns each ResultCallback notification into a one-shot JSON text message and pushes it through
 * the WebSocketServer given at construction. Every method builds a fresh JSONObject whose "what"
 * field tags the message kind, copies its arguments under fixed keys, logs the object at debug
 * level and sends its string form. Nothing is kept between calls except the logger and the server
 * reference, so the methods need no particular call order. Any Throwable raised while building or
 * sending is caught and logged at error level, so a failed message is dropped rather than reported
 * to the caller.
 */
package ru.torteza.app.html.connector;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ru.torteza.app.DaemonVersion;
import ru.torteza.app.html.connector.websocket.WebSocketServer;
import ru.torteza.app.html.connector.model.ServiceError;
import ru.torteza.app.html.connector.model.ResultCallback;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.verify.VerifyDataItem;
import ru.torteza.srv.api.verify.VerifyResult;

public final class ConnectorReporter implements ResultCallback {
    /**
     * Logger named "gui" receives both the debug copy of every outgoing message and every failure.
     */
    private final Logger log = Logger.getLogger("gui");

	/**
	 * Every message goes through this reference. If it is null, each sendMessage call throws a
	 * NullPointerException, which the surrounding catch logs, so nothing is delivered.
	 */
	private WebSocketServer server;

	public ConnectorReporter(WebSocketServer server) {
		super();
		this.server = server;
	}

	/**
	 * Sends "state". The daemon version is read from DaemonVersion.version on each call, so the
	 * client gets it with every status update.
	 */
	@Override
	public final void showStatusText(int errorCode, int warningMask, String connectorState) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "state");
			res.put("error\u0441ode", errorCode);
			res.put("warningmask", warningMask);
			res.put("connectorstate", connectorState);
			res.put("version", DaemonVersion.version);
			log.debug("Ответ от метода <state>:" + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <state>: ", e);
		}
	}

	/**
	 * Sends "cash" with the sums twice: as display strings and as int basic sums, plus the
	 * commission service id.
	 */
	@Override
	public final void showCardForm(boolean payEnabled, String sumIncome, String sumOutcome, String sumComm,
			String sumChange, int bsumIncome, int bsumOutcome, int bsumComm, int bsumChange, int commService) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "cash");
			res.put("enabled", payEnabled);
			res.put("income", sumIncome);
			res.put("outcome", sumOutcome);
			res.put("comm", sumComm);
			res.put("change", sumChange);
			res.put("bincome", bsumIncome);
			res.put("boutcome", bsumOutcome);
			res.put("bcomm", bsumComm);
			res.put("bchange", bsumChange);
			res.put("commservice", commService);
			// This key takes no separate argument: it repeats payEnabled, so the client receives
			// the same flag under both "enabled" and "partEnabled".
			res.put("partEnabled", payEnabled);

			log.debug("Ответ от метода <change sum>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <change sum>: ", e);
		}
	}

	/**
	 * Sends "onlyresultcode". The caller's method name goes under "from", so one message kind
	 * carries result codes for several methods, told apart by that field.
	 */
	@Override
	public final void showInfo(int ResultCode, String method) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "onlyresultcode");
			res.put("from", method);
			res.put("result", ResultCode);

			log.debug("Ответ от метода <onlyResultCode>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <onlyResultCode>: ", e);
		}
	}

	/**
	 * Sends "begin" with the error code and service id. A null serviceError throws inside the try,
	 * so the message is logged as failed and not sent.
	 */
	@Override
	public final void showErrorInfo(ServiceError serviceError) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "begin");
			res.put("errorCode", serviceError.getErrorCode());
			res.put("idService", serviceError.getIdService());

			log.debug("Ответ от метода <begin>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <begin>: ", e);
		}
	}

	/**
	 * Same payload as showErrorInfo; only the "what" tag differs ("reinit").
	 */
	@Override
	public final void hideErrorInfo(ServiceError serviceError) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "reinit");
			res.put("errorCode", serviceError.getErrorCode());
			res.put("idService", serviceError.getIdService());

			log.debug("Ответ от метода <reinit>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <reinit>: ", e);
		}
	}

	/**
	 * Sends "cancel" with the two ints as given.
	 */
	@Override
	public final void showResult(int code, int result) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "cancel");
			res.put("code", code);
			res.put("result", result);

			log.debug("Ответ от метода <cancel>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <cancel>: ", e);
		}

	}

	/**
	 * Sends "error" with a code and free text message.
	 */
	@Override
	public final void showStatus(int code, String message) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "error");
			res.put("code", code);
			res.put("message", message);

			log.debug("сообщение об ошибке: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа об ошибке: ", e);
		}
	}

	/**
	 * Sends "online" with the verification result type and an "output" object built from the
	 * result's data items.
	 */
	@Override
	public final void showVerification(int idService, VerifyResult vresult) {

		try {
			JSONObject res = new JSONObject();
			res.put("what", "online");
			res.put("idService", idService);
			res.put("result", vresult.getResultType());

			JSONObject output = new JSONObject();
			// A null item list is not an error: the loop is skipped and "output" is sent as an
			// empty object.
			if (vresult.getDataItems() != null) {
				for (VerifyDataItem di : vresult.getDataItems()) {
					// Null entries are skipped one by one, so the remaining items are still sent.
					if (di != null) {
						JSONObject o = new JSONObject();
						o.put("KeyTitle", di.getKeyTitle());
						o.put("Value", di.getValue());
						o.put("ValueTitle", di.getValueTitle());
						// Flags are added only when present. The other three fields are put
						// unconditionally, and org.json drops any key whose value is null.
						if (di.getFlags() != null) {
							o.put("Flags", di.getFlags());
						}
						// Items are keyed by their own key. Two items with key "a" leave one
						// entry, and the later one wins. A null key makes put throw, and then the
						// whole message is dropped.
						output.put(di.getKey(), o);
					}
				}
			}

			res.put("output", output);
			log.debug("Ответ от метода <online>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <online>: ", e);
		}
	}

	/**
	 * Sends "ServiceMenu", nesting the given object unchanged under "result" next to the button
	 * name.
	 */
	@Override
	public final void sendJson(String button, JSONObject ob) {
		try {
			JSONObject res = new JSONObject();

			res.put("what", "ServiceMenu");
			res.put("button", button);
			res.put("result", ob);
			log.debug("Ответ от метода <ServiceMenu>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <ServiceMenu>: ", e);
		}
	}

	/**
	 * Sends "commission" carrying the given text.
	 */
	@Override
	public final void showLink(String com) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "commission");
			res.put("text", com);
			log.debug("Ответ от метода <commission>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <commission>: ", e);
		}
	}

	/**
	 * Sends "commissionCalc" with six sums, each reduced to its basic sum. A null result throws
	 * and the message is dropped.
	 */
	@Override
	public final void showCommission(SumResult result) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "commissionCalc");
			JSONObject o = new JSONObject();
			// When a Sum is null the ternary yields null, and JSONObject.put with a null value
			// removes the key. Missing sums are therefore absent from "result" rather than sent as
			// null.
			o.put("out", result.getOut() == null ? null : result.getOut().getBasicSum());
			o.put("outProv", result.getOutProv() == null ? null : result.getOutProv().getBasicSum());
			o.put("comm", result.getCommission() == null ? null : result.getCommission().getBasicSum());
			o.put("change", result.getChange() == null ? null : result.getChange().getBasicSum());
			o.put("cash", result.getCash() == null ? null : result.getCash().getBasicSum());
			o.put("cashLess", result.getCashLess() == null ? null : result.getCashLess().getBasicSum());
			res.put("result", o);
			log.debug("Ответ от метода <commissionCalc>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <commission>: ", e);
		}
	}

	/**
	 * Sends "textinfo".
	 */
	@Override
	public final void showText(String text) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "textinfo");
			// Null becomes an empty string so the "text" key is always present; putting null would
			// omit it.
			res.put("text", text == null ? "" : text);
			log.debug("Ответ от метода <textinfo>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <textinfo>: ", e);
		}
	}

	/**
	 * Sends "update" with the action name and the given object nested as "params".
	 */
	@Override
	public final void sendJsonAck(String action, JSONObject o) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "update");
			res.put("action", action);
			res.put("params", o);
			log.debug("Ответ от метода <update>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <update>: ", e);
		}
	}

	/**
	 * Sends "stackout" with the five int arguments under lower-case keys.
	 */
	@Override
	public final void showLimits(int Password, int Cash, int Coin, int Report, int Menu) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "stackout");
			res.put("password", Password);
			res.put("cash", Cash);
			res.put("coin", Coin);
			res.put("report", Report);
			res.put("menu", Menu);
			log.debug("Ответ от метода <stackout>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <stackout>: ", e);
		}
	}

	/**
	 * Sends "onlinerequest" with the response serialized as a nested object.
	 */
	@Override
	public final void sendDataRequest(Response<Data> response) {
		try {
			JSONObject res = new JSONObject();
			JSONObject responseobj = new JSONObject();
			res.put("what", "onlinerequest");
			// For a null response the preset empty object is kept, so the client receives
			// "response":{} instead of a missing key.
			if (response != null) {
				// The org.json bean constructor builds the object from the public getters of
				// Response via reflection, so the nested keys follow those getter names.
				responseobj = new JSONObject(response);
			}
			res.put("response", responseobj);
			log.debug("Ответ от метода <onlinerequest>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <request>: ", e);
		}
	}

	/**
	 * Sends "sumrequired", passing the text under "sum" as given. A null text leaves the key out.
	 */
	@Override
	public final void showHeader(String text) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "sumrequired");
			res.put("sum", text);
			log.debug("Ответ от метода <sumrequired>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <commission>: ", e);
		}
	}

	/**
	 * Sends "process" with the result code under "response".
	 */
	@Override
	public final void showAmountValue(int ResultCode, Sum change) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "process");
			res.put("response", ResultCode);
			// Change is added only when a non-null, non-empty Sum is given. For null or empty
			// change the message holds just "what" and "response".
			if (change != null && !change.isEmpty())
				res.put("change", change.getBasicSum());
			log.debug("Ответ от метода <process>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <process>: ", e);
		}

	}

	/**
	 * Sends "candistribute" with the same flag and basic sums as showCardForm, without the display
	 * strings or commission service.
	 */
	@Override
	public final void setAccess(boolean payEnabled, int bsumIncome, int bsumOutcome, int bsumComm, int bsumChange) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "candistribute");
			res.put("enabled", payEnabled);
			res.put("bincome", bsumIncome);
			res.put("boutcome", bsumOutcome);
			res.put("bcomm", bsumComm);
			res.put("bchange", bsumChange);

			log.debug("Ответ от метода <candistribute>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <change sum>: ", e);
		}

	}

	/**
	 * Sends "barcodescanner" with the data string as given.
	 */
	@Override
	public final void showWarning(String data) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "barcodescanner");
			res.put("data", data);
			log.debug("Ответ от метода <barcodescanner>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <barcodescanner>: ", e);
		}

	}

	/**
	 * Sends "mobileservice" with the id nested inside a "response" object. A null id removes the
	 * key, leaving "response" empty.
	 */
	@Override
	public final void selectItem(Integer serviceId) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "mobileservice");
			JSONObject responseobj = new JSONObject();
			responseobj.put("service", serviceId);
			res.put("response", responseobj);
			log.debug("Ответ от метода <mobileservice>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <request>: ", e);
		}

	}

	/**
	 * Sends "smsnotificationinfo". The short type is stored as a number, and "smscost" is added
	 * only when a cost Sum is given.
	 */
	@Override
	public final void showConfirm(boolean enabled, boolean selected, Sum smsCost, short type) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "smsnotificationinfo");
			res.put("enabled", enabled);
			res.put("selected", selected);
			res.put("type", type);
			if (smsCost != null)
				res.put("smscost", smsCost.getBasicSum());
			log.debug("Ответ от метода <smsnotificationinfo>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <smsnotificationinfo>: ", e);
		}

	}

	/**
	 * Sends "payment" with the two flags.
	 */
	@Override
	public final void setFlags(boolean askQuestion, boolean needSumPurchase) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "payment");
			res.put("askquestion", askQuestion);
			res.put("needsumpurchase", needSumPurchase);
			log.debug("Ответ от метода <payment>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <payment>: ", e);
		}

	}

	/**
	 * Sends "dispavailable" with the availability flag.
	 */
	@Override
	public final void setVisible(boolean available) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "dispavailable");
			res.put("available", available);
			log.debug("Ответ от метода <dispavailable>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <dispavailable>: ", e);
		}

	}

	/**
	 * Sends "cmevent" with the event code and message.
	 */
	@Override
	public final void showTagged(int eventCode, String message) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "cmevent");
			res.put("eventCode", eventCode);
			res.put("message", message);
			log.debug("Ответ от метода <cmevent>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <cmevent>: ", e);
		}

	}

	/**
	 * Sends "pinedit" carrying the pin.
	 */
	@Override
	public final void showDetails(String pin) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "pinedit");
			res.put("pin", pin);
			// the pin itself is kept out of the log
			log.debug("Ответ от метода <pinedit>: " + new JSONObject(res, new String[] { "what" }));
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <pinedit>: ", e);
		}

	}

	/**
	 * Sends "checknumber" with the number under the same key.
	 */
	@Override
	public final void showCode(int checkNumber) {
		try {
			JSONObject res = new JSONObject();
			res.put("what", "checknumber");
			res.put("checknumber", checkNumber);
			log.debug("Ответ от метода <checknumber>: " + res);
			server.sendMessage(res.toString());

		} catch (Throwable e) {
			log.error("Ошибка формирования ответа от метода <checknumber>: ", e);
		}

	}

}
