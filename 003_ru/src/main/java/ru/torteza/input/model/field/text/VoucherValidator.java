/*
 * Accepts text only when PinValidator.isValid accepts it, and applies no other check of its own.
 */
package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.util.PinValidator;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class VoucherValidator implements Validator {

  private static final long serialVersionUID = 1L;

  @Override
  public boolean validate(String data) {
    return PinValidator.isValid(data);
  }

}
