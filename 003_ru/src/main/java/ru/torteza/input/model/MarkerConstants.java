/*
 * Keeps a private marker string in a class that cannot be instantiated and offers no accessor for
 * it.
 */
package ru.torteza.input.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Константы для отметки данных
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class MarkerConstants {

  private static String invalidMarker = "#invalid";
  
  private MarkerConstants() {
  }

}
