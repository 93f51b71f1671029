/*
 * Requests a card track from the environment and turns the answer into an input element for a
 * follow-up action sequence. execute only starts the request, handing over a listener bound to the
 * current context; the script goes on only from that listener's onMessage. A non-null answer runs
 * the "success" sequence of actionMap with the element in a child context, and a null answer runs
 * the "error" sequence. A missing map or a missing matching action cancels the script.
 */
package ru.torteza.input.model.advanced.actions.simple;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.ExecuteException;
import ru.torteza.input.model.advanced.actions.request.MessageCallback;

public class ReadCardTrack implements ActionElement {

    private static final long serialVersionUID = 1L;


    /**
     * Template only: its key, key title and flags are copied into the result, while the value
     * comes from the track.
     */
    private InputElement element;
    /**
     * Set only by the two-argument constructor and passed to getCardTrack unchecked; the
     * no-argument constructor leaves it 0.
     */
    private int track;

    private ActionMap actionMap;

    public ReadCardTrack() {
    }

    public ReadCardTrack(InputElement element, int track) {
        this.element = element;
        this.track = track;
    }

    public InputElement getElement() {
        return element;
    }

    public void setElement(InputElement element) {
        this.element = element;
    }

    public void setActionMap(ActionMap actionMap) {
        this.actionMap = actionMap;
    }

    @Override
    public String toString() {
        return "ReadCardTrack{" +
                "element=" + element +
                '}';
    }

    /**
     * Checks element first because the success branch dereferences it later, inside the callback;
     * this method itself never calls context.execute().
     */
    @Override
    public void execute(final ActionContext context) throws ExecuteException {
        if (element == null) throw new ExecuteException("Элемент не задан");
        context.getEnvironment().getCardTrack(track, new CardTrackListener(context));
    }

    final class CardTrackListener implements MessageCallback {

        private final ActionContext context;

        public CardTrackListener(ActionContext context) {
            this.context = context;
        }

        @Override
        public final void onMessage(String res) {
            // Without an action map the result is dropped, and the script is cancelled.
            if (ReadCardTrack.this.actionMap == null) {
                context.cancelScript();
                return;
            }

            Action action;
            // Only null counts as failure, so an empty string still takes the success branch.
            if (res != null) {
                if ((action = ReadCardTrack.this.actionMap.getActionByType("success")) != null) {
                    InputElement ie = new InputElement(ReadCardTrack.this.element.getKey(), ReadCardTrack.this.element.getKeyTitle(), res, ReadCardTrack.this.element.getFlags());
                    // The read element goes into this child context, not into the outer one.
                    ActionContext local = new ActionContext("Card Track Read:", context, action.getSequence());
                    local.put(ie.getKey(), ie);
                    local.execute();
                } else {
                    context.cancelScript();
                }
            } else {
                if ((action = ReadCardTrack.this.actionMap.getActionByType("error")) != null) {
                    ActionContext local = new ActionContext("Card Track Read:", context, action.getSequence());
                    local.execute();
                } else {
                    context.cancelScript();
                }
            }
        }
    }
}
