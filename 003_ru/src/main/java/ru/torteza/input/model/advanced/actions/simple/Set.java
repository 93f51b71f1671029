/*
 * Creates a fresh input element from a template, fills placeholders in its five text fields,
 * stores it in the context under the processed key and continues. One timestamp is taken per
 * execute and shared by all fields, so $now{} patterns in the key and the value show the same
 * instant. Title ids and flags are copied as they are.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;

/**
 * Установка значения элемента. Работает с переменными и возможностью использовать
 * дату с настраиваемым форматом. Для указания формата даты используется скобочная запись $now{формат даты}
 * например: $now{yyyy-MM-dd}. Также поддерживаются следующие переменные:
 * $service.id, $offer.doc, $terminal.doc. Пример:
 * {"action":"set", "params":{"element":{"key":"key","keyTitle":"keyTitle","value":"$service.id"}}}
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Set implements ActionElement {

    public static final long serialVersionUID = 0L;

    private InputElement element;

    public Set() {
    }

    public Set(InputElement element) {
        this.element = element;
    }

    public InputElement getElement() {
        return element;
    }

    public void setElement(InputElement element) {
        this.element = element;
    }

    @Override
    public String toString() {
        return "Set{" +
                "element=" + element +
                '}';
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        if (element == null) throw new ExecuteException("Element no set");
        Date now = new Date();
        InputElement ie = new InputElement();
        ie.setKey(processField(element.getKey(), now, context));
        ie.setKeyTitle(processField(element.getKeyTitle(), now, context));
        ie.setValue(processField(element.getValue(), now, context));
        ie.setValueTitle(processField(element.getValueTitle(), now, context));
        ie.setOriginalValue(processField(element.getOriginalValue(), now, context));
        ie.setKeyTitleId(element.getKeyTitleId());
        ie.setValueTitleId(element.getValueTitleId());
        ie.setFlags(element.getFlags());
        // The key is stored after substitution, so a template key such as "$service.id" ends up as
        // the service id.
        context.put(ie.getKey(), ie);
        context.execute();
    }

    private String processField(String field, Date date, ActionContext context) throws ExecuteException {

        if (field == null) return null;
        if (field.contains("$now{") && field.contains("}")) {
            try {
                // The format runs from the first "$now{" to the last '}' of the field, and the
                // greedy regex below spans the same range; "x $now{yyyy}" becomes "x " followed by
                // the four-digit year.
                String dateFormat = field.substring(field.indexOf("$now{") + 5, field.lastIndexOf('}'));
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                field = field.replaceAll("\\$now\\{.*\\}", sdf.format(date));
            } catch (Exception e) {
                // an invalid date format leaves the field unchanged
            }
        }
        if (field.contains("$service.id")) {
            // String concatenation turns whatever getIdService returns into text before it is used
            // as the replacement.
            field = field.replaceAll("\\$service\\.id", "" + context.getIdService());
        }
        if (field.contains("$offer.doc")) {
            // The offer text is passed to replaceAll as a replacement string, where '$' and '\'
            // have special meaning.
            field = field.replaceAll("\\$offer\\.doc", "" + context.getEnvironment().getOffer(null));
        }
        if (field.contains("$terminal.doc")) {
            // Same lookup as for $offer.doc, but with the argument "terminal" instead of null.
            field = field.replaceAll("\\$terminal\\.doc", "" + context.getEnvironment().getOffer("terminal"));
        }
        return field;
    }


}
