/*
 * Immutable holder for a URL, a numeric id and an API key. Its text form replaces the key with
 * four asterisks so the object can be logged.
 */
package ru.torteza.fs.client.model.params;

public final class AuthParams {

  private final String url;
  private final int id;
  private final String apiKey;

  public AuthParams(final String url, final int id, final String apiKey) {

    super();
    this.url = url;
    this.id = id;
    this.apiKey = apiKey;
  }

  public final String getUrl() {

    return this.url;
  }

  public final int getId() {

    return this.id;
  }

  public final String getApiKey() {

    return this.apiKey;
  }

  @Override
  public final String toString() {

    // The key value itself never appears in this string.
    return "AuthParams{"
        + "url='" + this.url + '\''
        + ", id=" + this.id
        + ", apiKey='****'"
        + '}';

  }
}
