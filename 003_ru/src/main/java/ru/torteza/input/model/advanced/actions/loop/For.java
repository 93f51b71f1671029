/*
 * Loop action that runs one shared body of actions once per iteration, either over the elements of
 * a List or Data found in the context under key, or over an integer range built from from, to and
 * step. execute builds every LoopIteration up front, each holding its index, an optional element,
 * the same body list and the pause. It then gives them as the sequence of one child ActionContext
 * and calls execute on it.
 */
package ru.torteza.input.model.advanced.actions.loop;

import java.util.LinkedList;
import java.util.List;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;

/**
 * Действие циклического вызова последовательности действий
 */
public class For implements ActionElement {
    public static final long serialVersionUID = 0L;

    /**
     * Имя массива из контекста, которым задается число итераций цикла.
     * Если задано - остальное игнорируется
     */
    private String key;

    /**
     * Начальное значение индекса
     */
    private String from;

    /**
     * Конечное значение индекса
     */
    private String to;

    /**
     * Шаг изменения индекса
     */
    private String step;

    /**
     * Время паузы между итерациями
     */
    private long sleep;

    /**
     * Последовательность действий, выполняемая на каждой итерации цикла
     */
    private List<ActionElement> body;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public List<ActionElement> getBody() {
        return body;
    }

    public void setBody(List<ActionElement> body) {
        this.body = body;
    }

    public long getSleep() {
        return sleep;
    }

    public void setSleep(long sleep) {
        this.sleep = sleep;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        String contextName;
        List<ActionElement> iterations = new LinkedList<>();

        // Key mode accepts only a List, used as is, or Data, which contributes its elements. A
        // missing value or any other type fails with ExecuteException. Indices run from 0 to
        // size-1, so an empty list creates no iterations.
        if (this.key != null) {
            List list;
            Object value = context.get(this.key);
            if (value instanceof List)  {
                list = (List) value;
            }
            else if (value instanceof Data) {
                Data data = (Data) value;
                list = data.getElements();
            }
            else {
                throw new ExecuteException("Unsupported data type: " + value);
            }

            contextName = "for[0, " + list.size() + "] from " + this.key;

            for (int for_index = 0; for_index < list.size(); for_index ++) {
                iterations.add(new LoopIteration(for_index,list.get(for_index),this.body,this.sleep));
            }
        } else {
            // Range mode resolves from and to through ActionParams at run time, and step defaults
            // to 1 when unset. The upper bound is exclusive: from 2, to 7, step 2 yields indices
            // 2, 4 and 6, and from >= to yields none.
            int localFrom = ActionParams.getIntParam(this.from, context);
            int localTo = ActionParams.getIntParam(this.to, context);
            int localStep = this.step != null ? ActionParams.getIntParam(this.step,context): 1;

            contextName = "for[" + localFrom + ", " + localTo + "]";

            for (int for_index = localFrom; for_index < localTo; for_index = for_index + localStep) {
                iterations.add(new LoopIteration(for_index,null, this.body, this.sleep));
            }
        }

        // The label names the bounds or the source key, as in for[2, 7] or for[0, 3] from items.
        ActionContext loopContext = new ActionContext(contextName,context,iterations);
        loopContext.execute();
    }

    @Override
    public String toString() {
        return "For{" +
                "key=" + key +
                ", from=" + from +
                ", to=" + to +
                ", step=" + step +
                ", body=" + body +
                '}';
    }


}
