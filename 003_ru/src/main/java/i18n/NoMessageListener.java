package i18n;

/**
 * Told by B each time a message id is found in none of its bundles.
 */
public interface NoMessageListener {

    void noMessage(String text);
}
