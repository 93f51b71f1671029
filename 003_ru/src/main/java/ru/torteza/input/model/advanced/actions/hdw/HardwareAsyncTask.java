/*
 * Runs one hardware call in the background and continues the action script with the outcome.
 * execute gets the HardwareApi from the context's environment, calls the subclass's _execute, and
 * returns either its Response or the caught exception. onResult takes that object and runs the
 * "exception", "success" or "error" action from actionMap in a child context of the original one.
 * When no matching action exists, the script continues, or an error or dialog is shown and the
 * original script is cancelled.
 */
package ru.torteza.input.model.advanced.actions.hdw;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.HardwareApi;
import ru.torteza.input.model.advanced.i18n.Messages;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.input.model.advanced.actions.request.Response;

public abstract class HardwareAsyncTask implements AsyncTask {

	private static final long serialVersionUID = 1L;

	protected final ActionContext context;
	protected final String function;
	protected final Map<String, String> params;
	protected final ActionMap actionMap;

	/**
	 * All four arguments are required; a null one throws NullPointerException at construction
	 * rather than later in onResult.
	 */
	public HardwareAsyncTask(ActionContext context, String function, Map<String, String> params, ActionMap actionMap) {
		if (context == null) {
			throw new NullPointerException("Context is null");
		}
		if (function == null) {
			throw new NullPointerException("Function is null");
		}
		if (params == null) {
			throw new NullPointerException("Params is null");
		}
		if (actionMap == null) {
			throw new NullPointerException("ActionMap is null");
		}
		this.context = context;
		this.function = function;
		this.params = params;
		this.actionMap = actionMap;
	}

	@Override
	public Object execute() {
		Object ret;
		HardwareApi hardwareApi;
		try {
			if ((hardwareApi = context.getEnvironment().getHardwareApi()) == null) {
				throw new HardwareException("AdvancedHardwareApi handler is null");
			}
			// Any exception, including the null HardwareApi case, is returned instead of thrown,
			// so onResult can tell failure from success by the result's type.
			ret = _execute(hardwareApi);
		} catch (Exception e) {
			ret = e;
		}
		return ret;
	}

	protected abstract Response<Data> _execute(HardwareApi hardwareApi) throws HardwareException;

	@Override
	public void onResult(Object result) {
		if (result instanceof Exception) {
			Exception ex = (Exception) result;
			Action action;
			// With no "exception" action, the error is shown twice: once as it is, and once
			// wrapped with the function and parameters. The script is then cancelled.
			if ((action = actionMap.getActionByType("exception")) == null) {// no exception handler
				context.getEnvironment().showError(ex);
				context.getEnvironment().showError(
						new Exception("Error function call " + function + "(" + String.valueOf(params) + ")", ex));
				context.cancelScript();
				return;
			}
			ActionContext local;
			local = new ActionContext(getContextName(), context, action.getSequence());
			local.setTransparent(true);
			local.execute();
		} else {
			@SuppressWarnings("unchecked")
			Response<Data> resp = (Response<Data>) result;
			// Success needs both error codes to be zero; any non-zero code sends the result to the
			// error branch.
			if (resp.getServerError() == 0 && resp.getServiceError() == 0) { // ok
				Action action = actionMap.getActionByType("success");
				System.out.println("Success action: " + action);
				// With no "success" action, execute is called on the original context directly and
				// no response data is copied anywhere.
				if (action == null) {// no success callback
					context.execute();
					return;
				}
				ActionContext local = new ActionContext(getContextName(), context, action.getSequence());
				if (resp.getData() != null) {
					Data data = resp.getData();
					if (data.getElements() != null) {
						for (InputElement el : resp.getData().getElements()) {
							// If the child context already holds an InputElement under the same
							// key, its key title is copied onto the new element so the label
							// survives the value replacement.
							if (local.get(el.getKey()) instanceof InputElement) {
								el.setKeyTitle(((InputElement) local.get(el.getKey())).getKeyTitle());
							}
							local.put(el.getKey(), el);
						}
					}
					if (data.getSum() != null) {
						local.put("#sum", data.getSum());
					}
					if (data.getNestedData() != null) {
						local.put(data.getNestedData().getId(), data.getNestedData().getData());
					}
				}
				local.execute();
			} else {// error
				Action action;
				if ((action = actionMap.getActionByType("error")) != null) { // errorhandler

					ActionContext local;
					local = new ActionContext(getContextName(), context, action.getSequence());
					// The error handler gets the server error code as text under "hardware_error",
					// for example "0" when only the service code is non-zero.
					local.put("hardware_error", new InputElement("hardware_error", "Device error",
							String.valueOf(resp.getServerError())));

					if (resp.getData() != null) {// map to context
						Data data = resp.getData();
						if (data.getElements() != null) {
							// Unlike the success branch, these elements overwrite existing keys
							// without keeping their key titles.
							for (InputElement el : data.getElements()) {
								local.put(el.getKey(), el);
							}
						}
						if (data.getSum() != null) {
							local.put("#sum", data.getSum());
						}
						if (data.getNestedData() != null) {
							local.put(data.getNestedData().getId(), data.getNestedData().getData());
						}
					}
					local.setTransparent(true);
					local.execute();
				} else {// no error handler - dialog msg
					// With no "error" action, a dialog built by createDialog runs in its own child
					// context, and the original script is cancelled right after it starts.
					List<ActionElement> actionElements = new LinkedList<ActionElement>();
					actionElements.add(createDialog(resp));
					ActionContext local;
					local = new ActionContext(getContextName(), context, actionElements);
					local.execute();
					context.cancelScript();
				}
			}
		}
	}

	/**
	 * Name given to child contexts, for example "hwd request:eject({})" for function eject with an
	 * empty parameter map.
	 */
	private String getContextName() {
		return "hwd request:" + function + "(" + params + ")";
	}

	@Override
	public String toString() {
		return "RequestTask{" + "context=" + context + ", function=" + function + ", params=" + params + '}';
	}

	/**
	 * The server code takes precedence over the service code. For server error 5, the title comes
	 * from "Request.server.title" and the pattern from "Request.server.message", formatted with
	 * the text for "Request.server.5" as {0} and 5 as {1}. The dialog starts with no context,
	 * timeout 10, and a single "ok" action that is also the default.
	 */
	private DialogAction createDialog(Response<?> response) {
		String prefix;
		int error;
		if (response.getServerError() != 0) {
			prefix = "Request.server.";
			error = response.getServerError();
		} else {
			prefix = "Request.service.";
			error = response.getServiceError();
		}
		MessageFormat mf = new MessageFormat(Messages.getMessage(prefix + "message"));
		return new DialogAction(null, DialogType.Error, Messages.getMessage(prefix + "title"), null,
				mf.format(new Object[] { Messages.getMessage(prefix + error), error }), null, null, 10, "ok",
				new ActionMap(new Action("ok", "OK")));
	}
}
