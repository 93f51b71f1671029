/*
 * Asks the environment to open a URL with the configured target, HTTP method and encoding. The
 * request parameters take their values from InputElements in the action context. execute resolves
 * the params map into name and value pairs, hands them to the environment, and then lets the
 * context continue.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.MethodType;
import ru.torteza.input.model.advanced.OpenUrlTarget;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;

/**
 * <action type="custom-action" alias="1" tagName="screen">
 *   <title keytitle-id="title_key" field-id="screen_text" message-id="rule_text"/>
 *   <url>http://www.ya.ru</url>
 *   <target>newForm</target>
 *   <method-type>post</method-type>
 *   <encoding>UTF-8</encoding>
 *   <params>
 *     <member2>attr_name_2</member2>
 *     <member1>attr_name_1</member1>
 *   </params>
 * </action>
 *
 * url - url
 * target - в чем открыть
 * methodType - post, get
 * encoding - кодировка
 * params - параметры в системе key-value. Значение - ключ элемента в ActionContext, value которого передается
 * под ключом параметра. Параметры, для которых элемент не найден, не передаются.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OpenUrl implements ActionElement {

    public static final long serialVersionUID = 0;

    private String url;
    private OpenUrlTarget target;
    private MethodType methodType;
    private String encoding;
    /**
     * Maps each outgoing parameter name to the context key whose element supplies its value.
     */
    private Map<String, String> params;

    public OpenUrl() {
    }

    public OpenUrl(String url, OpenUrlTarget target, MethodType methodType, String encoding, Map<String, String> params) {
        this.url = url;
        this.target = target;
        this.methodType = methodType;
        this.encoding = encoding;
        this.params = params;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public OpenUrlTarget getTarget() {
        return target;
    }

    public void setTarget(OpenUrlTarget target) {
        this.target = target;
    }

    public MethodType getMethodType() {
        return methodType;
    }

    public void setMethodType(MethodType methodType) {
        this.methodType = methodType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return "OpenUrl{" +
                "url=" + url +
                ", target=" + target +
                ", methodType=" + methodType +
                ", encoding=" + encoding +
                ", params=" + params +
                '}';
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        // A fresh map is built on each call, so the values reflect the context at the time of
        // execution.
        Map<String, String> paramMap = new HashMap<String, String>();
        // A null params map is treated as empty, so the URL is opened with no parameters.
        for (Map.Entry<String, String> entry : (params != null ? params : new HashMap<String, String>()).entrySet()) {
            Object object;
            // Entries whose context key is missing or holds something other than an InputElement
            // are left out; with member1 mapped to attr_name_1 and an element there whose value is
            // "5", the map gets member1=5.
            if ((object = context.getData().get(entry.getValue())) instanceof InputElement) {
                InputElement inputElement = (InputElement) object;
                // The element's value is put into the map even when it is null.
                paramMap.put(entry.getKey(), inputElement.getValue());
            }
        }
        // url, target, method type and encoding are passed as configured, with no checks here.
        context.getEnvironment().openUrl(url, target, methodType, encoding, paramMap);
        // The context continues only after openUrl returns.
        context.execute();
    }
}
