package ru.torteza.cards.v2.connector.model;

/** возможность захвата карты
 *
 */
public enum CardCaptureCapability {
    /**
     * No explicit codes: reordering constants changes their ordinals.
     */
    CARD_CAPTURE_CAPABILITY_UNKNOWN,      /**< unknown */
    CARD_CAPTURE_CAPABILITY_POSSIBLE,     /**< possible */
    CARD_CAPTURE_CAPABILITY_NOT_POSSIBLE; /**< not possible */
}
