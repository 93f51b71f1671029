/*
 * Describes one popup dialog step of an action script and what happens after the user chooses.
 * execute stores the running context and passes the dialog to the environment's showDialog. That
 * stored context is shared state: getMessage resolves message parameters against it,
 * onSelectAction runs the chosen action under it, and onCancel cancels its script. All three
 * therefore depend on execute, or the constructor, having set it first.
 */
package ru.torteza.input.model.advanced.actions.dialog;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.MessageFormat;
import java.util.List;

import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;

/**
 * The ownContext property is left out when writing JSON but is still accepted when reading,
 * through the creator parameter.
 */
@JsonIgnoreProperties(value = "ownContext", allowSetters = true)
public class DialogAction implements ActionElement {

	public static final long serialVersionUID = 0L;

	@JsonIgnore
	private ActionContext ownContext;

	private final DialogType type;
	private final String title;
	private final String titleId;
	private final String message;
	private final String messageId;
	private final List<String> messParams;
	private final int timeout;
	private final String defaultAction;
	private final ActionMap actionMap;

	@JsonCreator
	public DialogAction(@JsonProperty("ownContext") ActionContext ownContext,
			@JsonProperty("type") DialogType type,
			@JsonProperty("title") String title,
			@JsonProperty("titleId") String titleId,
			@JsonProperty("message") String message,
			@JsonProperty("messageId") String messageId,
			@JsonProperty("messParams") List<String> messParams,
			@JsonProperty("timeout") int timeout,
			@JsonProperty("defaultAction") String defaultAction,
			@JsonProperty("actionMap") ActionMap actionMap) {
		this.ownContext = ownContext;
		this.type = type;
		this.title = title;
		this.titleId = titleId;
		this.message = message;
		this.messageId = messageId;
		this.messParams = messParams;
		this.timeout = timeout;
		this.defaultAction = defaultAction;
		this.actionMap = actionMap;
	}

	/**
	 * The message must be non-null. Parameters are resolved only when a context is present: each
	 * name in messParams becomes argument {i}, and a name that fails to resolve becomes an empty
	 * string. For example, "Balance {0}" with messParams ["#sum"] gives "Balance " followed by the
	 * resolved value. Without a context or parameters the argument array stays null, and
	 * MessageFormat writes the placeholder back as "{0}".
	 */
	public String getMessage() {// message with substituted params
		MessageFormat mf;
		Object[] objs = null;
		if (ownContext != null && messParams != null && !messParams.isEmpty()) {
			objs = new Object[messParams.size()];
			for (int i = 0; i < objs.length; i++) {
				try {
					objs[i] = ActionParams.getStringParam(messParams.get(i), ownContext);
				} catch (Exception e) {
					objs[i] = "";
				}
			}
		}
		mf = new MessageFormat(message);
		return mf.format(objs, new StringBuffer(), null).toString();
	}

	public String getDefaultAction() {
		return defaultAction;
	}

	public int getTimeout() {
		return timeout;
	}

	public String getTitle() {
		return title;
	}

	public DialogType getType() {
		return type;
	}

	public ActionMap getActionMap() {
		return actionMap;
	}

	public ActionContext getOwnContext() {
		return ownContext;
	}

	public List<String> getMessParams() {
		return messParams;
	}

	public String getTitleId() {
		return titleId;
	}

	public String getMessageId() {
		return messageId;
	}

	/**
	 * Runs the sequence of the action whose type matches the choice in a child context named
	 * "dialog_" plus the type, with the stored context as parent. An unknown type cancels the
	 * script instead.
	 */
	public void onSelectAction(String type) {
		Action action;
		ActionContext local;
		if ((action = actionMap.getActionByType(type)) != null) {
			local = new ActionContext("dialog_" + type, ownContext, action.getSequence());
			local.execute();
		} else {
			ownContext.cancelScript();
		}
	}

	public void onCancel() {
		ownContext.cancelScript();
	}

	@Override
	public void execute(ActionContext context) throws ExecuteException {
		this.ownContext = context;
		context.getEnvironment().showDialog(this);
	}

	@Override
	public String toString() {
		return "DialogAction{" + "ownContext=" + ownContext + ", type=" + type + ", title='" + title + '\''
				+ ", titleId='" + titleId + '\'' + ", message='" + message + '\'' + ", messageId='" + messageId + '\''
				+ ", messParams=" + messParams + ", timeout=" + timeout + ", defaultAction='" + defaultAction + '\''
				+ ", actionMap=" + actionMap + '}';
	}
}
