/*
 * Maps a play element to a PlaySound action that holds the file attribute as given; the file path
 * is not resolved or checked here.
 */
package ru.torteza.parser.adv.v2.actions;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.simple.PlaySound;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name = "play")
public class PlaySoundAction extends ParseAction {
    @Override
    public ActionElement parse(Element element, ParserContext context) {
        return new PlaySound(getAttribute(element, "file"));
    }
}
