/*
 * Generic envelope pairing a short result code and a message with an optional typed payload,
 * mapped by Gson to the JSON keys code, message and data. Subclasses fix the payload type. The
 * three constructors give an empty envelope, a code with a message, or a payload with code
 * CODE_OK.
 */
package ru.torteza.fs.client.model;

import com.google.gson.annotations.SerializedName;

/** The response object in the format:
 *  {
 *  code:    response code,
 *  message: response message,
 *  data:    end-point GSON object
 *  }.
 */
public class Response<T> {

  private static short CODE_OK    =  0;
  private static short CODE_1     =  1;
  private static short CODE_2     =  2;
  private static short CODE_NEG_1 = -1;
  private static short CODE_NEG_2 = -2;
  private static short CODE_NEG_3 = -3;
  private static short CODE_NEG_4 = -4;
  private static short CODE_NEG_5 = -5;
  private static short CODE_NEG_9 = -9;
  private static short CODE_NEG_10 = -10;

  /** Response code, {@link #CODE_OK} by default. */
  @SerializedName("code")
  private short code;

  /** Response message. */
  @SerializedName("message")
  private String message;

  /** Response object or null. */
  @SerializedName("data")
  private T data;

  public Response() {

    super();
    // When Gson builds the object through this constructor, JSON without a code key leaves the
    // code at CODE_OK.
    this.code = CODE_OK;
  }

  public Response(final short code, final String message) {

    super();
    this.code = code;
    this.message = message;
  }

  /**
   * The message stays null here; only the two-argument constructor sets one.
   */
  public Response(final T data) {

    super();
    this.code = CODE_OK;
    this.data = data;
  }

  public final short getCode() {

    return this.code;
  }

  private void setCode(final short code) {

    this.code = code;
  }

  public final String getMessage() {

    return this.message;
  }

  private void setMessage(final String message) {

    this.message = message;
  }

  public final T getData() {

    return this.data;
  }

  private void setData(final T data) {

    this.data = data;
  }

  @Override
  public String toString() {

    // Null message or data print as the text null.
    return "Response{" +
        "code=" + this.code +
        ", message='" + this.message +
        '\'' +
        ", data=" + this.data +
        '}';
  }
}
