/*
 * Matches and trims autocomplete candidates: a candidate matches when its title or any alternative
 * contains the phrase, ignoring case.
 */
package ru.torteza.input.model.field.autocomplete;

import java.util.LinkedList;
import java.util.List;

import ru.torteza.input.model.InputElement;

public class NoneDataPartial implements DataPartial {

    static final long serialVersionUID = 0L;

    @Override
    public boolean isMatch(String phrase, InputElement verifiable) {
        boolean result;
        // Alternatives are checked only when the title does not contain the phrase, and the loop
        // stops at the first alternative that does.
        if (!(result = verifiable.getValueTitle().toLowerCase().contains(phrase.toLowerCase()))) {
            for (String verif : verifiable.getAlternatives()) {
                if ((result = verif.toLowerCase().contains(phrase.toLowerCase()))) {
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public List<InputElement> filter(List<? extends InputElement> list, String phrase, int maxItem) {
        List<InputElement> result = new LinkedList<InputElement>();
        if (list.size() <= maxItem) {
            result = (List<InputElement>) list;
        } else {
            long count = 0;
            for (InputElement ie : list) {
                if (startWithPhrase(ie, phrase)) {
                    count++;
                }
            }
            if (count <= maxItem) {
                for (int i = 0; i < count; i++) {
                    result.add(list.get(i));
                }
            }
        }
        return result;
    }

    private boolean startWithPhrase(InputElement ie, String phrase) {
        return ie.getValueTitle().toLowerCase().startsWith(phrase.toLowerCase());
    }
}
