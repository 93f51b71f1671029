/*
 * Kinds of banner content; AdvExtractor picks one from the file suffix.
 */
package ru.torteza.gui.adv;

public enum ContentType {

  Image,
  Flash,
  Video

}
