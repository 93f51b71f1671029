/*
 * Builds a modified copy of one context element. In each text field of the element under srcKey,
 * matches of the regular expression in target's matching field are replaced with value's matching
 * field. Flags are carried over and adjusted, and the copy is put into the context under its
 * resulting key before the context continues. The source element's fields are not changed.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;

/**
 * {@code
 * <action type="modify">
 *     <srcKey></srcKey>
 *     <target .../>
 *     <value .../>
 * </action>
 * }
 *
 * target (InputElement) - Что заменить
 * value (InputElement) - На что заменить
 * srcKey - значение с этим ключем будет изменено.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Modify implements ActionElement {

    public static final long serialVersionUID = 0;

    /**
     * The three recognised values of flagsAction; any other value, including null, keeps the
     * copied source flags as they are.
     */
    private static final String FLAGS_ACTION_SET = "set";
    private static final String FLAGS_ACTION_ADD = "add";
    private static final String FLAGS_ACTION_REMOVE = "remove";

    private String srcKey;
    private InputElement target;
    private InputElement value;
    /**
     * Bit mask used by flagsAction; with "set" it replaces the flags entirely.
     */
    private int flags;
    private String flagsAction;

    public String getSrcKey() {
        return srcKey;
    }

    public InputElement getTarget() {
        return target;
    }

    public InputElement getValue() {
        return value;
    }

    public void setSrcKey(String srcKey) {
        this.srcKey = srcKey;
    }

    public void setTarget(InputElement target) {
        this.target = target;
    }

    public void setValue(InputElement value) {
        this.value = value;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getFlagAction() {
        return flagsAction;
    }

    public void setFlagAction(String flagAction) {
        this.flagsAction = flagAction;
    }

    @Override
    public String toString() {
        return "Modify{" +
                "target=" + target +
                ", value=" + value +
                ", flags=" + flags +
                ", flagAction=" + flagsAction +
                '}';
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {

        if(srcKey == null) {
            throw new ExecuteException("Field 'src-key' not set");
        }
        if(target == null) {
            throw new ExecuteException("Field 'target' not set");
        }
        if(value == null) {
            throw new ExecuteException("Field 'value' not set");
        }
        // A missing key gives null and is reported the same way as a value of the wrong type.
        Object obj = context.get(srcKey);
        if(!(obj instanceof InputElement)) {
            throw new ExecuteException("Can not convert " + srcKey + " to InputElement");
        }
        InputElement ie = (InputElement) obj;

        InputElement val = new InputElement();
        // The key is rewritten too, so the result may land under a different key; the entry under
        // srcKey is not removed here.
        val.setKey(processField(ie.getKey(), target.getKey(), value.getKey()));
        val.setKeyTitle(processField(ie.getKeyTitle(), target.getKeyTitle(), value.getKeyTitle()));
        // Title ids are not pattern-replaced; they are copied only when value carries one, and the
        // source element's ids are not carried over.
        if(value.getKeyTitleId() != null) {
            val.setKeyTitleId(value.getKeyTitleId());
        }
        val.setValue(processField(ie.getValue(), target.getValue(), value.getValue()));
        val.setValueTitle(processField(ie.getValueTitle(), target.getValueTitle(), value.getValueTitle()));
        if(value.getValueTitleId() != null) {
            val.setValueTitleId(value.getValueTitleId());
        }
        val.setOriginalValue(processField(ie.getOriginalValue(), target.getOriginalValue(), value.getOriginalValue()));
        // Flags start from the source, so add and remove work relative to its current bits.
        val.setFlags(ie.getFlags());
        // флаг необходимо обработать
        if(FLAGS_ACTION_ADD.equals(flagsAction)) {
            val.addFlag(flags);
        } else if(FLAGS_ACTION_REMOVE.equals(flagsAction)) {
            val.removeFlag(flags);
        } else if (FLAGS_ACTION_SET.equals(flagsAction)) {
            val.setFlags(flags);
        }
        // флаг 0x10000000 исходного элемента сохраняется всегда

        if(ie.hasFlag(268435456)) {
            // Applied after flagsAction, so even "set" or "remove" cannot clear this bit when the
            // source has it.
            val.addFlag(268435456);
        }

        context.put(val.getKey(), val);
        context.execute();
    }

    private String processField(String src, String target, String value) throws ExecuteException {
        // A null source field stays null whatever the pattern.
        if(src == null) {
            return null;
        }
        // A pattern or replacement left unset on target or value keeps the source field unchanged.
        if(target == null || value == null) {
            return src;
        }
        try {
            // target is a regular expression and value a replacement string in which "$1" refers
            // to a group; src "A-1", target "-" and value "_" give "A_1".
            return src.replaceAll(target, value);
        } catch (Exception ex) {
            // An invalid pattern or replacement is reported together with all three strings.
            throw new ExecuteException( "Error on modify data, src=" + src + ", target=" + target + ", value=" + value, ex);
        }
    }
}
