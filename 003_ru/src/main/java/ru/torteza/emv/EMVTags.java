/*
 * Holds the EMV data element tags as shared Tag constants, built from their hex, by which the
 * card-reading, certificate and terminal-profile code look up and compare data objects. The class
 * cannot be instantiated, and every field is a static final constant.
 */
package ru.torteza.emv;

import ru.torteza.iso7816.Tag;

/**
 * Tags of the EMV data elements the terminal reads or sends (EMV Book 3 annex A).
 */
public final class EMVTags {

    /**
     * Private so that no instance is made; the class only groups constants.
     */
    private EMVTags() {
    }

    /**
     * A constructed template: EMVUtil.find descends into constructed objects, so tags nested in
     * it, such as 84 or A5, are found from the whole response.
     */
    public static final Tag FCI_TEMPLATE = new Tag("6F");
    public static final Tag DEDICATED_FILE_NAME = new Tag("84");
    public static final Tag FCI_PROPRIETARY_TEMPLATE = new Tag("A5");
    public static final Tag SFI = new Tag("88");
    public static final Tag APPLICATION_TEMPLATE = new Tag("61");
    public static final Tag AID_CARD = new Tag("4F");
    public static final Tag APPLICATION_LABEL = new Tag("50");
    public static final Tag APPLICATION_PRIORITY_INDICATOR = new Tag("87");
    /**
     * Two-byte tag: the low five bits of 9F are all set, so EMVUtil.readTag reads a second byte,
     * and that byte ends the tag because its top bit is clear.
     */
    public static final Tag PDOL = new Tag("9F38");
    public static final Tag RECORD_TEMPLATE = new Tag("70");
    public static final Tag RESPONSE_MESSAGE_TEMPLATE_1 = new Tag("80");
    public static final Tag RESPONSE_MESSAGE_TEMPLATE_2 = new Tag("77");
    public static final Tag COMMAND_TEMPLATE = new Tag("83");
    public static final Tag APPLICATION_INTERCHANGE_PROFILE = new Tag("82");
    public static final Tag APPLICATION_FILE_LOCATOR = new Tag("94");
    /**
     * Compressed numeric: PAN cuts the hex at the first F, so 12 34 56 FF reads as 123456; ICC key
     * recovery compares this with the PAN held in the certificate.
     */
    public static final Tag PAN = new Tag("5A");
    public static final Tag PAN_SEQUENCE_NUMBER = new Tag("5F34");
    public static final Tag CARDHOLDER_NAME = new Tag("5F20");
    public static final Tag TRACK_2_EQUIVALENT_DATA = new Tag("57");
    public static final Tag TRACK1_DISCRETIONARY_DATA = new Tag("9F1F");
    public static final Tag APP_EXPIRATION_DATE = new Tag("5F24");
    public static final Tag APP_EFFECTIVE_DATE = new Tag("5F25");
    public static final Tag ISSUER_COUNTRY_CODE = new Tag("5F28");
    public static final Tag APPLICATION_CURRENCY_CODE = new Tag("9F42");
    public static final Tag APPLICATION_USAGE_CONTROL = new Tag("9F07");
    public static final Tag APP_VERSION_NUMBER_CARD = new Tag("9F08");
    public static final Tag CDOL1 = new Tag("8C");
    public static final Tag CDOL2 = new Tag("8D");
    public static final Tag CVM_LIST = new Tag("8E");
    public static final Tag TDOL = new Tag("97");
    public static final Tag DDOL = new Tag("9F49");
    /**
     * Read as an unsigned byte, or -1 when absent; together with the AID's RID it selects the CA
     * key.
     */
    public static final Tag CA_PUBLIC_KEY_INDEX_CARD = new Tag("8F");
    public static final Tag ISSUER_PUBLIC_KEY_CERT = new Tag("90");
    /**
     * Appended to the modulus bytes left in the certificate when the key is longer than that room.
     * With a 128-byte CA modulus, 128 - 36 leaves 92 bytes, so a 96-byte issuer key takes its last
     * 4 bytes from here.
     */
    public static final Tag ISSUER_PUBLIC_KEY_REMAINDER = new Tag("92");
    public static final Tag ISSUER_PUBLIC_KEY_EXP = new Tag("9F32");
    public static final Tag SIGNED_STATIC_APP_DATA = new Tag("93");
    public static final Tag ICC_PUBLIC_KEY_CERT = new Tag("9F46");
    public static final Tag ICC_PUBLIC_KEY_EXP = new Tag("9F47");
    public static final Tag ICC_PUBLIC_KEY_REMAINDER = new Tag("9F48");
    public static final Tag ICC_PIN_ENCIPHERMENT_PUBLIC_KEY_CERT = new Tag("9F2D");
    public static final Tag ICC_PIN_ENCIPHERMENT_PUBLIC_KEY_EXP = new Tag("9F2E");
    public static final Tag ICC_PIN_ENCIPHERMENT_PUBLIC_KEY_REM = new Tag("9F2F");
    public static final Tag SDA_TAG_LIST = new Tag("9F4A");
    public static final Tag SIGNED_DYNAMIC_APPLICATION_DATA = new Tag("9F4B");
    public static final Tag LOWER_CONSECUTIVE_OFFLINE_LIMIT = new Tag("9F14");
    public static final Tag UPPER_CONSECUTIVE_OFFLINE_LIMIT = new Tag("9F23");
    public static final Tag APP_TRANSACTION_COUNTER = new Tag("9F36");
    public static final Tag LAST_ONLINE_ATC_REGISTER = new Tag("9F13");
    public static final Tag PIN_TRY_COUNTER = new Tag("9F17");
    public static final Tag ISSUER_ACTION_CODE_DEFAULT = new Tag("9F0D");
    public static final Tag ISSUER_ACTION_CODE_DENIAL = new Tag("9F0E");
    public static final Tag ISSUER_ACTION_CODE_ONLINE = new Tag("9F0F");
    public static final Tag CRYPTOGRAM_INFORMATION_DATA = new Tag("9F27");
    public static final Tag APPLICATION_CRYPTOGRAM = new Tag("9F26");
    public static final Tag ISSUER_APPLICATION_DATA = new Tag("9F10");

    // terminal data
    public static final Tag AMOUNT_AUTHORISED_BINARY = new Tag("81");
    /**
     * In the terminal profile's NUMERIC set: init stores 6-byte BCD, so 1234 is 00 00 00 00 12 34,
     * and a shorter DOL length keeps the rightmost bytes.
     */
    public static final Tag AMOUNT_AUTHORISED_NUMERIC = new Tag("9F02");
    /**
     * init stores four bytes, big-endian: 1234 gives 00 00 04 D2.
     */
    public static final Tag AMOUNT_OTHER_BINARY = new Tag("9F04");
    public static final Tag AMOUNT_OTHER_NUMERIC = new Tag("9F03");
    public static final Tag TERMINAL_COUNTRY_CODE = new Tag("9F1A");
    public static final Tag TRANSACTION_CURRENCY_CODE = new Tag("5F2A");
    /**
     * init fills this from the clock as yyMMdd digits packed two per byte, giving 3 bytes.
     */
    public static final Tag TRANSACTION_DATE = new Tag("9A");
    public static final Tag TRANSACTION_TIME = new Tag("9F21");
    public static final Tag TRANSACTION_TYPE = new Tag("9C");
    /**
     * Never read from the maps: the terminal profile returns the current TVR object's bytes for
     * this tag.
     */
    public static final Tag TERMINAL_VERIFICATION_RESULTS = new Tag("95");
    /**
     * Four new random bytes each time init runs.
     */
    public static final Tag UNPREDICTABLE_NUMBER = new Tag("9F37");
    /**
     * Only the first byte is used, and it is 0 when none is configured.
     */
    public static final Tag TERMINAL_TYPE = new Tag("9F35");
    public static final Tag TERMINAL_CAPABILITIES = new Tag("9F33");
    public static final Tag ADDITIONAL_TERMINAL_CAPABILITIES = new Tag("9F40");
    /**
     * Set per transaction; passing null removes it, as with 8A and 91.
     */
    public static final Tag CVM_RESULTS = new Tag("9F34");
    public static final Tag AUTHORISATION_RESPONSE_CODE = new Tag("8A");
    public static final Tag ISSUER_AUTHENTICATION_DATA = new Tag("91");
    public static final Tag TC_HASH_VALUE = new Tag("98");
    public static final Tag TERMINAL_APP_VERSION_NUMBER = new Tag("9F09");

    // issuer scripts
    public static final Tag ISSUER_SCRIPT_IDENTIFIER = new Tag("9F18");
    public static final Tag ISSUER_SCRIPT_COMMAND = new Tag("86");
}
