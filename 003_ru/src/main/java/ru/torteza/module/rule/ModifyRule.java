/*
 * Derives a new InputElement from the one stored under srcKey by running a regex replacement over
 * each of its text fields, then stores the copy under its derived key. The target element holds
 * one pattern per field and the value element the matching replacement; RuleLoader fills both from
 * t-* and v-* attributes.
 */
package ru.torteza.module.rule;

import java.util.Map;

import ru.torteza.input.model.InputElement;

public final class ModifyRule implements Rule {

    private String srcKey;
    private InputElement target;
    private InputElement value;

    private String getSrcKey() {
        return srcKey;
    }

    private InputElement getTarget() {
        return target;
    }

    private InputElement getValue() {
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

    @Override
    public String toString() {
        return "Modify{" +
                "target=" + target +
                ", value=" + value +
                '}';
    }

    /**
     * Returns src unchanged when this field has no pattern or no replacement, and also when
     * replaceAll throws, for example on a malformed pattern or a replacement naming a missing
     * group; a null src stays null.
     */
    private static String replaceRegex(String src, String target, String value) {
        if (src == null) {
            return null;
        }
        if (target == null || value == null) {
            return src;
        }
        try {
            return src.replaceAll(target, value);
        } catch (Exception ignored) {
            //если исключение, то вернём исходную строку
        }
        return src;
    }

    @Override
    public void apply(Map<String, Object> params) {
        if (srcKey == null) {
            throw new IllegalArgumentException("Поле src-key не задано");
        }
        if (target == null) {
            throw new IllegalArgumentException("Элемент target не задан");
        }
        if (value == null) {
            throw new IllegalArgumentException("Элемент value не задан");
        }
        // The local value shadows the field, so the replacement element is reached through
        // this.value below; a key absent from params gives null, which fails the instanceof test
        // and throws.
        Object value = params.get(srcKey);
        if (value instanceof InputElement) {
            InputElement elem = (InputElement) value;
            InputElement newElem = new InputElement();
            newElem.setKey(replaceRegex(elem.getKey(), target.getKey(), this.value.getKey()));
            newElem.setKeyTitle(replaceRegex(elem.getKeyTitle(), target.getKeyTitle(), this.value.getKeyTitle()));
            newElem.setValue(replaceRegex(elem.getValue(), target.getValue(), this.value.getValue()));
            newElem.setValueTitle(replaceRegex(elem.getValueTitle(), target.getValueTitle(), this.value.getValueTitle()));
            newElem.setOriginalValue(replaceRegex(elem.getOriginalValue(), target.getOriginalValue(), this.value.getOriginalValue()));
            newElem.setFlags(elem.getFlags());
            // The source entry stays unless the new key equals it: with key amount1, target key 1$
            // and value key 2, the copy is added as amount2 beside amount1.
            params.put(newElem.getKey(), newElem);
        } else {
            throw new IllegalArgumentException("Не могу привести " + srcKey + " к InputElement");
        }
    }
}
