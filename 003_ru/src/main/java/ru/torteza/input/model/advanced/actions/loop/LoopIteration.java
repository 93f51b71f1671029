/*
 * Runs one loop pass. The body runs in a child context holding #for-index, an InputElement whose
 * value is the index as a decimal string, and #for-element when the element is non-null.
 * Afterwards the pass removes those keys from the enclosing context and pauses for sleep
 * milliseconds.
 */
package ru.torteza.input.model.advanced.actions.loop;

import java.util.List;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;

public class LoopIteration implements ActionElement {
    public static final long serialVersionUID = 0L;

    private final int index;
    private final Object element;
    private final List<ActionElement> body;
    private final long sleep;


    public LoopIteration(int index, Object element, List<ActionElement> body, long sleep) {
        this.index = index;
        this.element = element;
        this.body = body;
        this.sleep = sleep;
    }


    @Override
    public void execute(ActionContext context) throws ExecuteException {
        String contextName = "for[0, " + this.index + "]";

        ActionContext localContext = new ActionContext(contextName,context, this.body);
        localContext.put("#for-index", new InputElement("#for_index", "#for_index",Integer.toString(this.index)));

        if (this.element != null)
            localContext.put("#for-element", this.element);

        localContext.execute();

        // A null element, such as a null entry in a key-mode list, never sets #for-element, so its
        // removal is skipped to match.
        context.remove("#for-index");
        if (this.element != null)
            context.remove("#for-element");

        if (this.sleep > 0) {
            try {
                Thread.sleep(this.sleep);
            } catch (InterruptedException e) {
                // Interruption ends only the pause; the flag is restored for later code and no
                // exception is raised.
                Thread.currentThread().interrupt();
            }
        }
    }
}
