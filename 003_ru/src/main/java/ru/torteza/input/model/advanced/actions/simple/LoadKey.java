package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;

/**
 * Экшн добавления/изменения параметра.
 *
 * Добавляет/изменяет элемент в ActionContext. После этого элемент можно получить по ключу key.
 *
 * Пример использования:
 * <pre>
 *     &lt;action type="load-key" key="id_country" title="Страна регистрации ребенка" from="" flags="2" />
 * </pre>
 *
 * key - ключ нового элемента. Задавать не обязательно. Если не задан, используется from.
 * title - заголовок нового элемента.
 *
 * Если title != null при добавлении ActionContext, устанавливается KeyTitle, затем вызывается
 * ActionContext.put с ключом key (или from если key == null)
 *
 * Если элемент с ключом from не существует, ничего в ActionContext не изменяется, но вызывается ActionContext.execute
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LoadKey implements ActionElement {

    public static final long serialVersionUID = 0;

    private String from;
    private String key;
    private String title;
    private String titleId;
    private String keyId;
    /**
     * Always written to the element, so the default 0 clears any flags it had.
     */
    private int flags;

    public LoadKey() {

    }

    public LoadKey(String from) {
        this.from = from;
    }

    public LoadKey(String from, String key) {
        this.from = from;
        this.key = key;
    }

    /**
     * Leaves titleId and keyId null.
     */
    public LoadKey(String from, String key, String title, int flags) {
        this(from, key);
        this.title = title;
        this.flags = flags;
    }

    public LoadKey(String from, String key, String title, int flags, String titleId, String keyId) {
        this.from = from;
        this.key = key;
        this.title = title;
        this.titleId = titleId;
        this.keyId = keyId;
        this.flags = flags;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getFrom() {
        return from;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * The element returned by the environment is changed in place. It is then stored under key, or
     * under from when key is null.
     */
    @Override
    public void execute(ActionContext context) throws ExecuteException {

        InputElement value = context.getEnvironment().getValue(from);
        if (value != null) {
            if(key != null) {
                value.setKey(key);
            }

            // Title precedence: title first, then keyId set as a title id, then an existing key
            // title, then key or from as plain text.
            if(title != null) {
                value.setKeyTitle(title);
            } else {
                if(keyId != null) {
                    value.setKeyTitleId(keyId);
                } else if(value.getKeyTitle() == null) {
                    value.setKeyTitle(key != null ? key : from);
                }
            }
            value.setFlags(flags);
            // A null value or value title becomes an empty string, so later actions always see
            // text.
            if(value.getValue() == null) {
                value.setValue("");
            }
            if(value.getValueTitle() == null) {
                value.setValueTitle("");
            }
            context.put(key != null ? key : from, value);
        }

        // Runs whether or not the element was found.
        context.execute();
    }

    /**
     * Compares every field, including titleId and keyId, which toString leaves out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LoadKey loadKey = (LoadKey) o;
        return flags == loadKey.flags &&
                Objects.equals(from, loadKey.from) &&
                Objects.equals(key, loadKey.key) &&
                Objects.equals(title, loadKey.title) &&
                Objects.equals(titleId, loadKey.titleId) &&
                Objects.equals(keyId, loadKey.keyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(from, key, title, titleId, keyId, flags);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LoadKey{");
        sb.append("key=").append(key);
        sb.append(", title=").append(title);
        sb.append(", from=").append(from);
        sb.append(", flags=").append(flags);
        sb.append('}');
        return sb.toString();
    }
}
