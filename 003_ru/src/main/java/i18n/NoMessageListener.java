package i18n;

/**
 * Told by LocalizedMessages each time a message id is found in none of its bundles.
 */
public interface NoMessageListener {

    void noMessage(String text);
}
