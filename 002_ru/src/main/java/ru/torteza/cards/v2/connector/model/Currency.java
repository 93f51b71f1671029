/*
 * Maps currency codes between their three-letter form and their three-digit numeric form, and
 * hands out one shared Currency object per code. A static initializer fills two lookup tables from
 * the paired constants: digit is keyed by the letter code and alpha by the numeric code.
 * getInstance is the only way to get an object, since the constructor is private. It checks a
 * cache first, then the two tables, and stores each new object under every code it resolved. Each
 * object holds only the two code strings, read through getters and toString.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances are immutable pairs of code strings. equals and hashCode are not overridden, so two
 * results count as equal only when they are the same object. getInstance returns the same object
 * for the letter code and the numeric code of one known pair, so that case compares equal.
 */
public class Currency {
    /**
     * Constants come in pairs: a letter code followed by its three-digit numeric code, in the ISO
     * 4217 forms. Each pair is wired into both tables in the static block below, and a pair
     * declared here but never added there is not found by getInstance. Numeric codes are kept as
     * strings so leading zeros survive, for example "008" for ALL and "051" for AMD. Parsing them
     * as numbers would turn "008" into 8 and miss the three-character keys.
     */
    private final static String CURRENCY_EUR = "EUR";
	private final static String CURRENCY_EUR_DIGIT = "978";
	private final static String CURRENCY_USD = "USD";
	private final static String CURRENCY_USD_DIGIT = "840";
	private final static String CURRENCY_UAH = "UAH";
	private final static String CURRENCY_UAH_DIGIT = "980";
	private final static String CURRENCY_RUB = "RUB";
	private final static String CURRENCY_RUB_DIGIT = "643";
	private final static String CURRENCY_GBP = "GBP";
	private final static String CURRENCY_GBP_DIGIT = "826";
	private final static String CURRENCY_JPY = "JPY";
	private final static String CURRENCY_JPY_DIGIT = "392";
	private final static String CURRENCY_CHF = "CHF";
	private final static String CURRENCY_CHF_DIGIT = "756";
	private final static String CURRENCY_AED = "AED"; // United Arab Emirates
	private final static String CURRENCY_AED_DIGIT = "784";
	private final static String CURRENCY_AFN = "AFN"; // Afghanistan
	private final static String CURRENCY_AFN_DIGIT = "971";
	/**
	 * ALL is an ordinary letter code here, not a wildcard: getInstance("ALL") resolves to the pair
	 * with "008" like any other entry.
	 */
	private final static String CURRENCY_ALL = "ALL";
	private final static String CURRENCY_ALL_DIGIT = "008";
	private final static String CURRENCY_AMD = "AMD"; // Armenia
	private final static String CURRENCY_AMD_DIGIT = "051";
	private final static String CURRENCY_AOA = "AOA"; // Angola
	private final static String CURRENCY_AOA_DIGIT = "973";
	private final static String CURRENCY_ARS = "ARS";
	private final static String CURRENCY_ARS_DIGIT = "032";
	private final static String CURRENCY_AUD = "AUD";
	private final static String CURRENCY_AUD_DIGIT = "036";
	private final static String CURRENCY_AZN = "AZN"; // Azerbaijan
	private final static String CURRENCY_AZN_DIGIT = "944";
	private final static String CURRENCY_BDT = "BDT"; // Bangladesh
	private final static String CURRENCY_BDT_DIGIT = "050";
	private final static String CURRENCY_BGN = "BGN";
	private final static String CURRENCY_BGN_DIGIT = "975";
	private final static String CURRENCY_BHD = "BHD"; // Bahrain
	private final static String CURRENCY_BHD_DIGIT = "048";
	private final static String CURRENCY_BIF = "BIF"; // Burundi
	private final static String CURRENCY_BIF_DIGIT = "108";
	private final static String CURRENCY_BND = "BND"; // Brunei
	private final static String CURRENCY_BND_DIGIT = "096";
	private final static String CURRENCY_BOB = "BOB"; // Bolivia
	private final static String CURRENCY_BOB_DIGIT = "068";
	private final static String CURRENCY_BRL = "BRL";
	private final static String CURRENCY_BRL_DIGIT = "986";
	private final static String CURRENCY_BWP = "BWP";
	private final static String CURRENCY_BWP_DIGIT = "072";
	private final static String CURRENCY_BYR = "BYR";
	private final static String CURRENCY_BYR_DIGIT = "974";
	private final static String CURRENCY_CAD = "CAD";
	private final static String CURRENCY_CAD_DIGIT = "124";
	private final static String CURRENCY_CDF = "CDF";
	private final static String CURRENCY_CDF_DIGIT = "976";
	private final static String CURRENCY_CLP = "CLP";
	private final static String CURRENCY_CLP_DIGIT = "152";
	private final static String CURRENCY_CNY = "CNY";
	private final static String CURRENCY_CNY_DIGIT = "156";
	private final static String CURRENCY_COP = "COP";
	private final static String CURRENCY_COP_DIGIT = "170";
	private final static String CURRENCY_CRC = "CRC";
	private final static String CURRENCY_CRC_DIGIT = "188";
	private final static String CURRENCY_CUP = "CUP";
	private final static String CURRENCY_CUP_DIGIT = "192";
	private final static String CURRENCY_CZK = "CZK";
	private final static String CURRENCY_CZK_DIGIT = "203";
	private final static String CURRENCY_DJF = "DJF"; // Djibouti
	private final static String CURRENCY_DJF_DIGIT = "262";
	private final static String CURRENCY_DKK = "DKK";
	private final static String CURRENCY_DKK_DIGIT = "208";
	private final static String CURRENCY_DZD = "DZD";
	private final static String CURRENCY_DZD_DIGIT = "012";
	private final static String CURRENCY_EGP = "EGP";
	private final static String CURRENCY_EGP_DIGIT = "818";
	private final static String CURRENCY_ETB = "ETB";
	private final static String CURRENCY_ETB_DIGIT = "230";
	private final static String CURRENCY_GEL = "GEL"; // Georgia
	private final static String CURRENCY_GEL_DIGIT = "981";
	private final static String CURRENCY_GHS = "GHS";
	private final static String CURRENCY_GHS_DIGIT = "936";
	private final static String CURRENCY_GMD = "GMD";
	private final static String CURRENCY_GMD_DIGIT = "270";
	private final static String CURRENCY_GNF = "GNF"; // Guinea
	private final static String CURRENCY_GNF_DIGIT = "324";
	private final static String CURRENCY_HKD = "HKD";
	private final static String CURRENCY_HKD_DIGIT = "344";
	private final static String CURRENCY_HRK = "HRK";
	private final static String CURRENCY_HRK_DIGIT = "191";
	private final static String CURRENCY_HUF = "HUF";
	private final static String CURRENCY_HUF_DIGIT = "348";
	private final static String CURRENCY_IDR = "IDR";
	private final static String CURRENCY_IDR_DIGIT = "360";
	private final static String CURRENCY_ILS = "ILS";
	private final static String CURRENCY_ILS_DIGIT = "376";
	private final static String CURRENCY_INR = "INR";
	private final static String CURRENCY_INR_DIGIT = "356";
	private final static String CURRENCY_IQD = "IQD"; // Iraq
	private final static String CURRENCY_IQD_DIGIT = "368";
	private final static String CURRENCY_IRR = "IRR"; // Iran
	private final static String CURRENCY_IRR_DIGIT = "364";
	private final static String CURRENCY_ISK = "ISK";
	private final static String CURRENCY_ISK_DIGIT = "352";
	private final static String CURRENCY_JOD = "JOD"; // Jordan
	private final static String CURRENCY_JOD_DIGIT = "400";
	private final static String CURRENCY_KES = "KES";
	private final static String CURRENCY_KES_DIGIT = "404";
	private final static String CURRENCY_KGS = "KGS"; // Kyrgyzstan
	private final static String CURRENCY_KGS_DIGIT = "417";
	private final static String CURRENCY_KHR = "KHR";
	private final static String CURRENCY_KHR_DIGIT = "116";
	private final static String CURRENCY_KPW = "KPW";
	private final static String CURRENCY_KPW_DIGIT = "408";
	private final static String CURRENCY_KRW = "KRW";
	private final static String CURRENCY_KRW_DIGIT = "410";
	private final static String CURRENCY_KWD = "KWD";
	private final static String CURRENCY_KWD_DIGIT = "414";
	private final static String CURRENCY_KZT = "KZT";
	private final static String CURRENCY_KZT_DIGIT = "398";
	private final static String CURRENCY_LAK = "LAK";
	private final static String CURRENCY_LAK_DIGIT = "418";
	private final static String CURRENCY_LBP = "LBP";
	private final static String CURRENCY_LBP_DIGIT = "422";
	private final static String CURRENCY_LKR = "LKR";
	private final static String CURRENCY_LKR_DIGIT = "144";
	private final static String CURRENCY_LYD = "LYD";
	private final static String CURRENCY_LYD_DIGIT = "434";
	private final static String CURRENCY_MAD = "MAD";
	private final static String CURRENCY_MAD_DIGIT = "504";
	private final static String CURRENCY_MDL = "MDL"; // Moldova
	private final static String CURRENCY_MDL_DIGIT = "498";
	private final static String CURRENCY_MGA = "MGA";
	private final static String CURRENCY_MGA_DIGIT = "969";
	private final static String CURRENCY_MKD = "MKD"; // Macedoniya
	private final static String CURRENCY_MKD_DIGIT = "807";
	private final static String CURRENCY_MNT = "MNT";
	private final static String CURRENCY_MNT_DIGIT = "496";
	private final static String CURRENCY_MRO = "MRO"; // Mavritaniya
	private final static String CURRENCY_MRO_DIGIT = "478";
	private final static String CURRENCY_MUR = "MUR"; // Mavrikiy
	private final static String CURRENCY_MUR_DIGIT = "480";
	private final static String CURRENCY_MWK = "MWK";
	private final static String CURRENCY_MWK_DIGIT = "454";
	private final static String CURRENCY_MXN = "MXN";
	private final static String CURRENCY_MXN_DIGIT = "484";
	private final static String CURRENCY_MYR = "MYR";
	private final static String CURRENCY_MYR_DIGIT = "458";
	private final static String CURRENCY_MZN = "MZN";
	private final static String CURRENCY_MZN_DIGIT = "943";
	private final static String CURRENCY_NAD = "NAD"; // Namibiya
	private final static String CURRENCY_NAD_DIGIT = "516";
	private final static String CURRENCY_NGN = "NGN";
	private final static String CURRENCY_NGN_DIGIT = "566";
	private final static String CURRENCY_NIO = "NIO";
	private final static String CURRENCY_NIO_DIGIT = "558";
	private final static String CURRENCY_NOK = "NOK";
	private final static String CURRENCY_NOK_DIGIT = "578";
	private final static String CURRENCY_NPR = "NPR"; // Nepal
	private final static String CURRENCY_NPR_DIGIT = "524";
	private final static String CURRENCY_NZD = "NZD";
	private final static String CURRENCY_NZD_DIGIT = "554";
	private final static String CURRENCY_OMR = "OMR"; // Oman
	private final static String CURRENCY_OMR_DIGIT = "512";
	private final static String CURRENCY_PEN = "PEN";
	private final static String CURRENCY_PEN_DIGIT = "604";
	private final static String CURRENCY_PHP = "PHP";
	private final static String CURRENCY_PHP_DIGIT = "608";
	private final static String CURRENCY_PKR = "PKR";
	private final static String CURRENCY_PKR_DIGIT = "586";
	private final static String CURRENCY_PLN = "PLN";
	private final static String CURRENCY_PLN_DIGIT = "985";
	private final static String CURRENCY_PYG = "PYG";
	private final static String CURRENCY_PYG_DIGIT = "600";
	private final static String CURRENCY_QAR = "QAR"; // Qatar
	private final static String CURRENCY_QAR_DIGIT = "634";
	private final static String CURRENCY_RON = "RON";
	private final static String CURRENCY_RON_DIGIT = "946";
	private final static String CURRENCY_RSD = "RSD";
	private final static String CURRENCY_RSD_DIGIT = "941";
	private final static String CURRENCY_SAR = "SAR"; // Saudi Arabia
	private final static String CURRENCY_SAR_DIGIT = "682";
	private final static String CURRENCY_SCR = "SCR";
	private final static String CURRENCY_SCR_DIGIT = "690";
	private final static String CURRENCY_SDG = "SDG";
	private final static String CURRENCY_SDG_DIGIT = "938";
	private final static String CURRENCY_SEK = "SEK";
	private final static String CURRENCY_SEK_DIGIT = "752";
	private final static String CURRENCY_SGD = "SGD";
	private final static String CURRENCY_SGD_DIGIT = "702";
	private final static String CURRENCY_SLL = "SLL";
	private final static String CURRENCY_SLL_DIGIT = "694";
	private final static String CURRENCY_SOS = "SOS";
	private final static String CURRENCY_SOS_DIGIT = "706";
	private final static String CURRENCY_SRD = "SRD"; // Surinam
	private final static String CURRENCY_SRD_DIGIT = "968";
	private final static String CURRENCY_SYP = "SYP";
	private final static String CURRENCY_SYP_DIGIT = "760";
	private final static String CURRENCY_SZL = "SZL"; // Suaziland
	private final static String CURRENCY_SZL_DIGIT = "748";
	private final static String CURRENCY_THB = "THB";
	private final static String CURRENCY_THB_DIGIT = "764";
	private final static String CURRENCY_TJS = "TJS"; // Tajikistan
	private final static String CURRENCY_TJS_DIGIT = "972";
	private final static String CURRENCY_TMT = "TMT"; // Turkmenistan
	private final static String CURRENCY_TMT_DIGIT = "934";
	private final static String CURRENCY_TND = "TND";
	private final static String CURRENCY_TND_DIGIT = "788";
	private final static String CURRENCY_TRY = "TRY";
	private final static String CURRENCY_TRY_DIGIT = "949";
	private final static String CURRENCY_TWD = "TWD";
	private final static String CURRENCY_TWD_DIGIT = "901";
	private final static String CURRENCY_TZS = "TZS";
	private final static String CURRENCY_TZS_DIGIT = "834";
	private final static String CURRENCY_UGX = "UGX"; // Uganda
	private final static String CURRENCY_UGX_DIGIT = "800";
	private final static String CURRENCY_UYU = "UYU";
	private final static String CURRENCY_UYU_DIGIT = "858";
	private final static String CURRENCY_UZS = "UZS"; // Uzbekistan
	private final static String CURRENCY_UZS_DIGIT = "860";
	private final static String CURRENCY_VEF = "VEF"; // Venesuela
	private final static String CURRENCY_VEF_DIGIT = "937";
	private final static String CURRENCY_VND = "VND"; // Vietnam
	private final static String CURRENCY_VND_DIGIT = "704";
	private final static String CURRENCY_XAF = "XAF"; // CFA Frank
	private final static String CURRENCY_XAF_DIGIT = "950";
	private final static String CURRENCY_XDR = "XDR"; // MVF
	private final static String CURRENCY_XDR_DIGIT = "960";
	private final static String CURRENCY_XOF = "XOF";
	private final static String CURRENCY_XOF_DIGIT = "952";
	private final static String CURRENCY_YER = "YER"; // Yemen
	private final static String CURRENCY_YER_DIGIT = "886";
	private final static String CURRENCY_ZAR = "ZAR";
	private final static String CURRENCY_ZAR_DIGIT = "710";
	private final static String CURRENCY_ZMK = "ZMK";
	private final static String CURRENCY_ZMK_DIGIT = "894";
	/**
	 * The entries from AZM to VEB form a second group, registered after ZMK in the static block.
	 * They are looked up exactly like the first group. A code here resolves to its own pair even
	 * when a first-group code looks alike, as with AZM and AZN.
	 */
	private final static String CURRENCY_AZM = "AZM"; // Azerbaidjan
	private final static String CURRENCY_AZM_DIGIT = "031";
	private final static String CURRENCY_BGL = "BGL";
	private final static String CURRENCY_BGL_DIGIT = "100";
	private final static String CURRENCY_CSD = "CSD";
	private final static String CURRENCY_CSD_DIGIT = "891";
	private final static String CURRENCY_CYP = "CYP"; // Cyprus
	private final static String CURRENCY_CYP_DIGIT = "196";
	private final static String CURRENCY_EEK = "EEK"; // Estonia
	private final static String CURRENCY_EEK_DIGIT = "233";
	private final static String CURRENCY_GHC = "GHC"; // Ghana;
	private final static String CURRENCY_GHC_DIGIT = "288";
	private final static String CURRENCY_LTL = "LTL"; // Lithuania
	private final static String CURRENCY_LTL_DIGIT = "440";
	private final static String CURRENCY_LVL = "LVL"; // Latvia
	private final static String CURRENCY_LVL_DIGIT = "428";
	private final static String CURRENCY_MTL = "MTL"; // Malta
	private final static String CURRENCY_MTL_DIGIT = "470";
	private final static String CURRENCY_ROL = "ROL"; // Romania
	private final static String CURRENCY_ROL_DIGIT = "642";
	/**
	 * RUR and RUB are separate pairs with different numeric codes, so getInstance("810") and
	 * getInstance("643") return different objects with different letter codes.
	 */
	private final static String CURRENCY_RUR = "RUR";
	private final static String CURRENCY_RUR_DIGIT = "810";
	private final static String CURRENCY_SDD = "SDD"; // Sudan
	private final static String CURRENCY_SDD_DIGIT = "736";
	private final static String CURRENCY_SIT = "SIT"; // Slovenia
	private final static String CURRENCY_SIT_DIGIT = "705";
	private final static String CURRENCY_SKK = "SKK"; // Slovakia
	private final static String CURRENCY_SKK_DIGIT = "703";
	/**
	 * TMM is the earlier Turkmen currency and keeps "795" as its own numeric code, separate from
	 * the code of TMT above.
	 */
	private final static String CURRENCY_TMM = "TMM"; // Turkmenistan
	private final static String CURRENCY_TMM_DIGIT = "795";
	private final static String CURRENCY_TRL = "TRL"; // Turkey
	private final static String CURRENCY_TRL_DIGIT = "792";
	private final static String CURRENCY_VEB = "VEB"; // Venesuela
	private final static String CURRENCY_VEB_DIGIT = "862";

	/**
	 * Despite its name, this table is keyed by numeric code and holds letter codes, so
	 * alpha.get("978") yields "EUR". It is written only during class initialization and read
	 * afterwards by getInstance.
	 */
	private final static Map<String, String> alpha = new HashMap<String, String>();
	/**
	 * Keyed by letter code and holding numeric codes, so digit.get("EUR") yields "978".
	 * getInstance checks this table first, so a string that was a key in both tables would be
	 * treated as a letter code.
	 */
	private final static Map<String, String> digit = new HashMap<String, String>();
	/**
	 * Cache of every object handed out so far, keyed by each string that has been resolved. A
	 * known pair sits under both its codes, pointing at one object; an unknown code sits only
	 * under the exact string that was passed. The cache grows with each distinct unknown string
	 * requested. All access goes through the class lock that getInstance takes, because a plain
	 * HashMap must not be written concurrently.
	 */
	private final static Map<String, Currency> instances = new HashMap<>();

	static {

		// Each pair is written in both directions so a lookup by either form finds the other. If a
		// new pair reuses a letter or numeric code already present, HashMap.put replaces the
		// earlier value in that table only, and the tables stop agreeing, so keep both codes of
		// every new pair unique. Writing only one direction also breaks lookups: for a pair added
		// only to digit, getInstance on its numeric code falls through to the unknown branch and
		// caches an object whose letter code is "---".
		digit.put(CURRENCY_EUR, CURRENCY_EUR_DIGIT);
		alpha.put(CURRENCY_EUR_DIGIT, CURRENCY_EUR);

		digit.put(CURRENCY_USD, CURRENCY_USD_DIGIT);
		alpha.put(CURRENCY_USD_DIGIT, CURRENCY_USD);

		digit.put(CURRENCY_UAH, CURRENCY_UAH_DIGIT);
		alpha.put(CURRENCY_UAH_DIGIT, CURRENCY_UAH);

		digit.put(CURRENCY_RUB, CURRENCY_RUB_DIGIT);
		alpha.put(CURRENCY_RUB_DIGIT, CURRENCY_RUB);

		digit.put(CURRENCY_GBP, CURRENCY_GBP_DIGIT);
		alpha.put(CURRENCY_GBP_DIGIT, CURRENCY_GBP);

		digit.put(CURRENCY_JPY, CURRENCY_JPY_DIGIT);
		alpha.put(CURRENCY_JPY_DIGIT, CURRENCY_JPY);

		digit.put(CURRENCY_CHF, CURRENCY_CHF_DIGIT);
		alpha.put(CURRENCY_CHF_DIGIT, CURRENCY_CHF);

		digit.put(CURRENCY_AED, CURRENCY_AED_DIGIT);
		alpha.put(CURRENCY_AED_DIGIT, CURRENCY_AED);

		digit.put(CURRENCY_AFN, CURRENCY_AFN_DIGIT);
		alpha.put(CURRENCY_AFN_DIGIT, CURRENCY_AFN);

		digit.put(CURRENCY_ALL, CURRENCY_ALL_DIGIT);
		alpha.put(CURRENCY_ALL_DIGIT, CURRENCY_ALL);

		digit.put(CURRENCY_AMD, CURRENCY_AMD_DIGIT);
		alpha.put(CURRENCY_AMD_DIGIT, CURRENCY_AMD);

		digit.put(CURRENCY_AOA, CURRENCY_AOA_DIGIT);
		alpha.put(CURRENCY_AOA_DIGIT, CURRENCY_AOA);

		digit.put(CURRENCY_ARS, CURRENCY_ARS_DIGIT);
		alpha.put(CURRENCY_ARS_DIGIT, CURRENCY_ARS);

		digit.put(CURRENCY_AUD, CURRENCY_AUD_DIGIT);
		alpha.put(CURRENCY_AUD_DIGIT, CURRENCY_AUD);

		digit.put(CURRENCY_AZN, CURRENCY_AZN_DIGIT);
		alpha.put(CURRENCY_AZN_DIGIT, CURRENCY_AZN);

		digit.put(CURRENCY_BDT, CURRENCY_BDT_DIGIT);
		alpha.put(CURRENCY_BDT_DIGIT, CURRENCY_BDT);

		digit.put(CURRENCY_BGN, CURRENCY_BGN_DIGIT);
		alpha.put(CURRENCY_BGN_DIGIT, CURRENCY_BGN);

		digit.put(CURRENCY_BHD, CURRENCY_BHD_DIGIT);
		alpha.put(CURRENCY_BHD_DIGIT, CURRENCY_BHD);

		digit.put(CURRENCY_BIF, CURRENCY_BIF_DIGIT);
		alpha.put(CURRENCY_BIF_DIGIT, CURRENCY_BIF);

		digit.put(CURRENCY_BND, CURRENCY_BND_DIGIT);
		alpha.put(CURRENCY_BND_DIGIT, CURRENCY_BND);

		digit.put(CURRENCY_BOB, CURRENCY_BOB_DIGIT);
		alpha.put(CURRENCY_BOB_DIGIT, CURRENCY_BOB);

		digit.put(CURRENCY_BRL, CURRENCY_BRL_DIGIT);
		alpha.put(CURRENCY_BRL_DIGIT, CURRENCY_BRL);

		digit.put(CURRENCY_BWP, CURRENCY_BWP_DIGIT);
		alpha.put(CURRENCY_BWP_DIGIT, CURRENCY_BWP);

		digit.put(CURRENCY_BYR, CURRENCY_BYR_DIGIT);
		alpha.put(CURRENCY_BYR_DIGIT, CURRENCY_BYR);

		digit.put(CURRENCY_CAD, CURRENCY_CAD_DIGIT);
		alpha.put(CURRENCY_CAD_DIGIT, CURRENCY_CAD);

		digit.put(CURRENCY_CDF, CURRENCY_CDF_DIGIT);
		alpha.put(CURRENCY_CDF_DIGIT, CURRENCY_CDF);

		digit.put(CURRENCY_CLP, CURRENCY_CLP_DIGIT);
		alpha.put(CURRENCY_CLP_DIGIT, CURRENCY_CLP);

		digit.put(CURRENCY_CNY, CURRENCY_CNY_DIGIT);
		alpha.put(CURRENCY_CNY_DIGIT, CURRENCY_CNY);

		digit.put(CURRENCY_COP, CURRENCY_COP_DIGIT);
		alpha.put(CURRENCY_COP_DIGIT, CURRENCY_COP);

		digit.put(CURRENCY_CRC, CURRENCY_CRC_DIGIT);
		alpha.put(CURRENCY_CRC_DIGIT, CURRENCY_CRC);

		digit.put(CURRENCY_CUP, CURRENCY_CUP_DIGIT);
		alpha.put(CURRENCY_CUP_DIGIT, CURRENCY_CUP);

		digit.put(CURRENCY_CZK, CURRENCY_CZK_DIGIT);
		alpha.put(CURRENCY_CZK_DIGIT, CURRENCY_CZK);

		digit.put(CURRENCY_DJF, CURRENCY_DJF_DIGIT);
		alpha.put(CURRENCY_DJF_DIGIT, CURRENCY_DJF);

		digit.put(CURRENCY_DKK, CURRENCY_DKK_DIGIT);
		alpha.put(CURRENCY_DKK_DIGIT, CURRENCY_DKK);

		digit.put(CURRENCY_DZD, CURRENCY_DZD_DIGIT);
		alpha.put(CURRENCY_DZD_DIGIT, CURRENCY_DZD);

		digit.put(CURRENCY_EGP, CURRENCY_EGP_DIGIT);
		alpha.put(CURRENCY_EGP_DIGIT, CURRENCY_EGP);

		digit.put(CURRENCY_ETB, CURRENCY_ETB_DIGIT);
		alpha.put(CURRENCY_ETB_DIGIT, CURRENCY_ETB);

		digit.put(CURRENCY_GEL, CURRENCY_GEL_DIGIT);
		alpha.put(CURRENCY_GEL_DIGIT, CURRENCY_GEL);

		digit.put(CURRENCY_GHS, CURRENCY_GHS_DIGIT);
		alpha.put(CURRENCY_GHS_DIGIT, CURRENCY_GHS);

		digit.put(CURRENCY_GMD, CURRENCY_GMD_DIGIT);
		alpha.put(CURRENCY_GMD_DIGIT, CURRENCY_GMD);

		digit.put(CURRENCY_GNF, CURRENCY_GNF_DIGIT);
		alpha.put(CURRENCY_GNF_DIGIT, CURRENCY_GNF);

		digit.put(CURRENCY_HKD, CURRENCY_HKD_DIGIT);
		alpha.put(CURRENCY_HKD_DIGIT, CURRENCY_HKD);

		digit.put(CURRENCY_HRK, CURRENCY_HRK_DIGIT);
		alpha.put(CURRENCY_HRK_DIGIT, CURRENCY_HRK);

		digit.put(CURRENCY_HUF, CURRENCY_HUF_DIGIT);
		alpha.put(CURRENCY_HUF_DIGIT, CURRENCY_HUF);

		digit.put(CURRENCY_IDR, CURRENCY_IDR_DIGIT);
		alpha.put(CURRENCY_IDR_DIGIT, CURRENCY_IDR);

		digit.put(CURRENCY_ILS, CURRENCY_ILS_DIGIT);
		alpha.put(CURRENCY_ILS_DIGIT, CURRENCY_ILS);

		digit.put(CURRENCY_INR, CURRENCY_INR_DIGIT);
		alpha.put(CURRENCY_INR_DIGIT, CURRENCY_INR);

		digit.put(CURRENCY_IQD, CURRENCY_IQD_DIGIT);
		alpha.put(CURRENCY_IQD_DIGIT, CURRENCY_IQD);

		digit.put(CURRENCY_IRR, CURRENCY_IRR_DIGIT);
		alpha.put(CURRENCY_IRR_DIGIT, CURRENCY_IRR);

		digit.put(CURRENCY_ISK, CURRENCY_ISK_DIGIT);
		alpha.put(CURRENCY_ISK_DIGIT, CURRENCY_ISK);

		digit.put(CURRENCY_JOD, CURRENCY_JOD_DIGIT);
		alpha.put(CURRENCY_JOD_DIGIT, CURRENCY_JOD);

		digit.put(CURRENCY_KES, CURRENCY_KES_DIGIT);
		alpha.put(CURRENCY_KES_DIGIT, CURRENCY_KES);

		digit.put(CURRENCY_KGS, CURRENCY_KGS_DIGIT);
		alpha.put(CURRENCY_KGS_DIGIT, CURRENCY_KGS);

		digit.put(CURRENCY_KHR, CURRENCY_KHR_DIGIT);
		alpha.put(CURRENCY_KHR_DIGIT, CURRENCY_KHR);

		digit.put(CURRENCY_KPW, CURRENCY_KPW_DIGIT);
		alpha.put(CURRENCY_KPW_DIGIT, CURRENCY_KPW);

		digit.put(CURRENCY_KRW, CURRENCY_KRW_DIGIT);
		alpha.put(CURRENCY_KRW_DIGIT, CURRENCY_KRW);

		digit.put(CURRENCY_KWD, CURRENCY_KWD_DIGIT);
		alpha.put(CURRENCY_KWD_DIGIT, CURRENCY_KWD);

		digit.put(CURRENCY_KZT, CURRENCY_KZT_DIGIT);
		alpha.put(CURRENCY_KZT_DIGIT, CURRENCY_KZT);

		digit.put(CURRENCY_LAK, CURRENCY_LAK_DIGIT);
		alpha.put(CURRENCY_LAK_DIGIT, CURRENCY_LAK);

		digit.put(CURRENCY_LBP, CURRENCY_LBP_DIGIT);
		alpha.put(CURRENCY_LBP_DIGIT, CURRENCY_LBP);

		digit.put(CURRENCY_LKR, CURRENCY_LKR_DIGIT);
		alpha.put(CURRENCY_LKR_DIGIT, CURRENCY_LKR);

		digit.put(CURRENCY_LYD, CURRENCY_LYD_DIGIT);
		alpha.put(CURRENCY_LYD_DIGIT, CURRENCY_LYD);

		digit.put(CURRENCY_MAD, CURRENCY_MAD_DIGIT);
		alpha.put(CURRENCY_MAD_DIGIT, CURRENCY_MAD);

		digit.put(CURRENCY_MDL, CURRENCY_MDL_DIGIT);
		alpha.put(CURRENCY_MDL_DIGIT, CURRENCY_MDL);

		digit.put(CURRENCY_MGA, CURRENCY_MGA_DIGIT);
		alpha.put(CURRENCY_MGA_DIGIT, CURRENCY_MGA);

		digit.put(CURRENCY_MKD, CURRENCY_MKD_DIGIT);
		alpha.put(CURRENCY_MKD_DIGIT, CURRENCY_MKD);

		digit.put(CURRENCY_MNT, CURRENCY_MNT_DIGIT);
		alpha.put(CURRENCY_MNT_DIGIT, CURRENCY_MNT);

		digit.put(CURRENCY_MRO, CURRENCY_MRO_DIGIT);
		alpha.put(CURRENCY_MRO_DIGIT, CURRENCY_MRO);

		digit.put(CURRENCY_MUR, CURRENCY_MUR_DIGIT);
		alpha.put(CURRENCY_MUR_DIGIT, CURRENCY_MUR);

		digit.put(CURRENCY_MWK, CURRENCY_MWK_DIGIT);
		alpha.put(CURRENCY_MWK_DIGIT, CURRENCY_MWK);

		digit.put(CURRENCY_MXN, CURRENCY_MXN_DIGIT);
		alpha.put(CURRENCY_MXN_DIGIT, CURRENCY_MXN);

		digit.put(CURRENCY_MYR, CURRENCY_MYR_DIGIT);
		alpha.put(CURRENCY_MYR_DIGIT, CURRENCY_MYR);

		digit.put(CURRENCY_MZN, CURRENCY_MZN_DIGIT);
		alpha.put(CURRENCY_MZN_DIGIT, CURRENCY_MZN);

		digit.put(CURRENCY_NAD, CURRENCY_NAD_DIGIT);
		alpha.put(CURRENCY_NAD_DIGIT, CURRENCY_NAD);

		digit.put(CURRENCY_NGN, CURRENCY_NGN_DIGIT);
		alpha.put(CURRENCY_NGN_DIGIT, CURRENCY_NGN);

		digit.put(CURRENCY_NIO, CURRENCY_NIO_DIGIT);
		alpha.put(CURRENCY_NIO_DIGIT, CURRENCY_NIO);

		digit.put(CURRENCY_NOK, CURRENCY_NOK_DIGIT);
		alpha.put(CURRENCY_NOK_DIGIT, CURRENCY_NOK);

		digit.put(CURRENCY_NPR, CURRENCY_NPR_DIGIT);
		alpha.put(CURRENCY_NPR_DIGIT, CURRENCY_NPR);

		digit.put(CURRENCY_NZD, CURRENCY_NZD_DIGIT);
		alpha.put(CURRENCY_NZD_DIGIT, CURRENCY_NZD);

		digit.put(CURRENCY_OMR, CURRENCY_OMR_DIGIT);
		alpha.put(CURRENCY_OMR_DIGIT, CURRENCY_OMR);

		digit.put(CURRENCY_PEN, CURRENCY_PEN_DIGIT);
		alpha.put(CURRENCY_PEN_DIGIT, CURRENCY_PEN);

		digit.put(CURRENCY_PHP, CURRENCY_PHP_DIGIT);
		alpha.put(CURRENCY_PHP_DIGIT, CURRENCY_PHP);

		digit.put(CURRENCY_PKR, CURRENCY_PKR_DIGIT);
		alpha.put(CURRENCY_PKR_DIGIT, CURRENCY_PKR);

		digit.put(CURRENCY_PLN, CURRENCY_PLN_DIGIT);
		alpha.put(CURRENCY_PLN_DIGIT, CURRENCY_PLN);

		digit.put(CURRENCY_PYG, CURRENCY_PYG_DIGIT);
		alpha.put(CURRENCY_PYG_DIGIT, CURRENCY_PYG);

		digit.put(CURRENCY_QAR, CURRENCY_QAR_DIGIT);
		alpha.put(CURRENCY_QAR_DIGIT, CURRENCY_QAR);

		digit.put(CURRENCY_RON, CURRENCY_RON_DIGIT);
		alpha.put(CURRENCY_RON_DIGIT, CURRENCY_RON);

		digit.put(CURRENCY_RSD, CURRENCY_RSD_DIGIT);
		alpha.put(CURRENCY_RSD_DIGIT, CURRENCY_RSD);

		digit.put(CURRENCY_SAR, CURRENCY_SAR_DIGIT);
		alpha.put(CURRENCY_SAR_DIGIT, CURRENCY_SAR);

		digit.put(CURRENCY_SCR, CURRENCY_SCR_DIGIT);
		alpha.put(CURRENCY_SCR_DIGIT, CURRENCY_SCR);

		digit.put(CURRENCY_SDG, CURRENCY_SDG_DIGIT);
		alpha.put(CURRENCY_SDG_DIGIT, CURRENCY_SDG);

		digit.put(CURRENCY_SEK, CURRENCY_SEK_DIGIT);
		alpha.put(CURRENCY_SEK_DIGIT, CURRENCY_SEK);

		digit.put(CURRENCY_SGD, CURRENCY_SGD_DIGIT);
		alpha.put(CURRENCY_SGD_DIGIT, CURRENCY_SGD);

		digit.put(CURRENCY_SLL, CURRENCY_SLL_DIGIT);
		alpha.put(CURRENCY_SLL_DIGIT, CURRENCY_SLL);

		digit.put(CURRENCY_SOS, CURRENCY_SOS_DIGIT);
		alpha.put(CURRENCY_SOS_DIGIT, CURRENCY_SOS);

		digit.put(CURRENCY_SRD, CURRENCY_SRD_DIGIT);
		alpha.put(CURRENCY_SRD_DIGIT, CURRENCY_SRD);

		digit.put(CURRENCY_SYP, CURRENCY_SYP_DIGIT);
		alpha.put(CURRENCY_SYP_DIGIT, CURRENCY_SYP);

		digit.put(CURRENCY_SZL, CURRENCY_SZL_DIGIT);
		alpha.put(CURRENCY_SZL_DIGIT, CURRENCY_SZL);

		digit.put(CURRENCY_THB, CURRENCY_THB_DIGIT);
		alpha.put(CURRENCY_THB_DIGIT, CURRENCY_THB);

		digit.put(CURRENCY_TJS, CURRENCY_TJS_DIGIT);
		alpha.put(CURRENCY_TJS_DIGIT, CURRENCY_TJS);

		digit.put(CURRENCY_TMT, CURRENCY_TMT_DIGIT);
		alpha.put(CURRENCY_TMT_DIGIT, CURRENCY_TMT);

		digit.put(CURRENCY_TND, CURRENCY_TND_DIGIT);
		alpha.put(CURRENCY_TND_DIGIT, CURRENCY_TND);

		digit.put(CURRENCY_TRY, CURRENCY_TRY_DIGIT);
		alpha.put(CURRENCY_TRY_DIGIT, CURRENCY_TRY);

		digit.put(CURRENCY_TWD, CURRENCY_TWD_DIGIT);
		alpha.put(CURRENCY_TWD_DIGIT, CURRENCY_TWD);

		digit.put(CURRENCY_TZS, CURRENCY_TZS_DIGIT);
		alpha.put(CURRENCY_TZS_DIGIT, CURRENCY_TZS);

		digit.put(CURRENCY_UGX, CURRENCY_UGX_DIGIT);
		alpha.put(CURRENCY_UGX_DIGIT, CURRENCY_UGX);

		digit.put(CURRENCY_UYU, CURRENCY_UYU_DIGIT);
		alpha.put(CURRENCY_UYU_DIGIT, CURRENCY_UYU);

		digit.put(CURRENCY_UZS, CURRENCY_UZS_DIGIT);
		alpha.put(CURRENCY_UZS_DIGIT, CURRENCY_UZS);

		digit.put(CURRENCY_VEF, CURRENCY_VEF_DIGIT);
		alpha.put(CURRENCY_VEF_DIGIT, CURRENCY_VEF);

		digit.put(CURRENCY_VND, CURRENCY_VND_DIGIT);
		alpha.put(CURRENCY_VND_DIGIT, CURRENCY_VND);

		digit.put(CURRENCY_XAF, CURRENCY_XAF_DIGIT);
		alpha.put(CURRENCY_XAF_DIGIT, CURRENCY_XAF);

		digit.put(CURRENCY_XDR, CURRENCY_XDR_DIGIT);
		alpha.put(CURRENCY_XDR_DIGIT, CURRENCY_XDR);

		digit.put(CURRENCY_XOF, CURRENCY_XOF_DIGIT);
		alpha.put(CURRENCY_XOF_DIGIT, CURRENCY_XOF);

		digit.put(CURRENCY_YER, CURRENCY_YER_DIGIT);
		alpha.put(CURRENCY_YER_DIGIT, CURRENCY_YER);

		digit.put(CURRENCY_ZAR, CURRENCY_ZAR_DIGIT);
		alpha.put(CURRENCY_ZAR_DIGIT, CURRENCY_ZAR);

		digit.put(CURRENCY_ZMK, CURRENCY_ZMK_DIGIT);
		alpha.put(CURRENCY_ZMK_DIGIT, CURRENCY_ZMK);

		// The second group's puts run after the first group's, so if any key here repeated one
		// above, the value written here would be the one kept.
		digit.put(CURRENCY_AZM, CURRENCY_AZM_DIGIT);
		alpha.put(CURRENCY_AZM_DIGIT, CURRENCY_AZM);

		digit.put(CURRENCY_BGL, CURRENCY_BGL_DIGIT);
		alpha.put(CURRENCY_BGL_DIGIT, CURRENCY_BGL);

		digit.put(CURRENCY_CSD, CURRENCY_CSD_DIGIT);
		alpha.put(CURRENCY_CSD_DIGIT, CURRENCY_CSD);

		digit.put(CURRENCY_CYP, CURRENCY_CYP_DIGIT);
		alpha.put(CURRENCY_CYP_DIGIT, CURRENCY_CYP);

		digit.put(CURRENCY_EEK, CURRENCY_EEK_DIGIT);
		alpha.put(CURRENCY_EEK_DIGIT, CURRENCY_EEK);

		digit.put(CURRENCY_GHC, CURRENCY_GHC_DIGIT);
		alpha.put(CURRENCY_GHC_DIGIT, CURRENCY_GHC);

		digit.put(CURRENCY_LTL, CURRENCY_LTL_DIGIT);
		alpha.put(CURRENCY_LTL_DIGIT, CURRENCY_LTL);

		digit.put(CURRENCY_LVL, CURRENCY_LVL_DIGIT);
		alpha.put(CURRENCY_LVL_DIGIT, CURRENCY_LVL);

		digit.put(CURRENCY_MTL, CURRENCY_MTL_DIGIT);
		alpha.put(CURRENCY_MTL_DIGIT, CURRENCY_MTL);

		digit.put(CURRENCY_ROL, CURRENCY_ROL_DIGIT);
		alpha.put(CURRENCY_ROL_DIGIT, CURRENCY_ROL);

		// Both directions are registered here too, so getInstance("RUR") and getInstance("810")
		// return the same object.
		digit.put(CURRENCY_RUR, CURRENCY_RUR_DIGIT);
		alpha.put(CURRENCY_RUR_DIGIT, CURRENCY_RUR);

		digit.put(CURRENCY_SDD, CURRENCY_SDD_DIGIT);
		alpha.put(CURRENCY_SDD_DIGIT, CURRENCY_SDD);

		digit.put(CURRENCY_SIT, CURRENCY_SIT_DIGIT);
		alpha.put(CURRENCY_SIT_DIGIT, CURRENCY_SIT);

		digit.put(CURRENCY_SKK, CURRENCY_SKK_DIGIT);
		alpha.put(CURRENCY_SKK_DIGIT, CURRENCY_SKK);

		// The earlier Turkmen currency. A lookup by "795" yields "TMM", while a lookup by "TMT"
		// yields TMT's own numeric code.
		digit.put(CURRENCY_TMM, CURRENCY_TMM_DIGIT);
		alpha.put(CURRENCY_TMM_DIGIT, CURRENCY_TMM);

		digit.put(CURRENCY_TRL, CURRENCY_TRL_DIGIT);
		alpha.put(CURRENCY_TRL_DIGIT, CURRENCY_TRL);

		digit.put(CURRENCY_VEB, CURRENCY_VEB_DIGIT);
		alpha.put(CURRENCY_VEB_DIGIT, CURRENCY_VEB);
	}


	/**
	 * Returns the shared object for a letter or numeric code, matched exactly and
	 * case-sensitively. On a fresh cache, "EUR" is found in digit, and a new Currency("978",
	 * "EUR") is cached under "978" and "EUR". A later call with "978" returns that same object
	 * straight from the cache. "eur" is in neither table and becomes Currency("000", "eur"). The
	 * method is synchronized so that the cache check and the puts that follow happen as one step
	 * per call.
	 */
	public static synchronized Currency getInstance(String code) {
		// res is set by the cache hit or by exactly one of the branches below, and is what the
		// method returns.
		Currency res;
		// Assigning inside the condition keeps the cached object in res, so a hit skips every
		// table lookup and goes straight to the return.
		if ((res= instances.get(code))==null) {
			String d;
			// Letter-code path: code is a key of digit, so d holds its numeric code.
			if ((d = digit.get(code)) != null) {
				// A later request for either code returns this same instance.
				instances.put(d, res = new Currency(d, code));
				// Storing under code as well makes the next call with the letter code hit the
				// cache directly.
				instances.put(code, res);
			} else {
				String a;
				// Numeric-code path: code is a key of alpha, so a holds its letter code.
				if ((a = alpha.get(code)) != null) {
					// The constructor's arguments are in the opposite order from the letter-code
					// path, because here code is the numeric code. Both keys are cached, so after
					// "978" is resolved, a call with "EUR" gets the same object without touching
					// the tables.
					instances.put(code, res = new Currency(code, a));
					instances.put(a, res);
				} else {
					// Unknown codes are split on the first character. A leading digit marks the
					// string as numeric: it becomes the digit code and "---" fills the letter
					// code, so "123" gives Currency("123", "---"). Any other string becomes the
					// letter code with "000" as the digit code, so "XYZ" gives Currency("000",
					// "XYZ"). Only the given string is cached, never the filler. A null code
					// throws NullPointerException at charAt and an empty string throws
					// StringIndexOutOfBoundsException; neither is cached.
					instances.put(code, res = Character.isDigit(code.charAt(0)) ? new Currency(code, "---") : new Currency("000", code));
				}

			}
		}
		// Never null: every path above either assigns res or throws before reaching this point.
		return res;
	}

	/**
	 * Private, so objects are created only through getInstance and its cache. The numeric code
	 * comes first and the letter code second; swapping them at a call site would give objects
	 * whose two getters return each other's values.
	 */
	private Currency(String digitCode, String alphaCode) {
		this.digitCode = digitCode;
		this.alphaCode = alphaCode;
	}

	/**
	 * Three-digit numeric code as text, or "000" when the object was made for an unrecognised
	 * non-numeric string.
	 */
	private final String digitCode;

	/**
	 * Returns the numeric code exactly as stored, leading zeros included, for example "008" for
	 * ALL.
	 */
	public String getDigitCode() {
		return digitCode;
	}

	/**
	 * Three-letter code, or "---" for an unrecognised numeric string, or the caller's own string
	 * unchanged for any other unrecognised input.
	 */
	private final String alphaCode;

	/**
	 * For unknown input this returns the original string in whatever case it was given, since
	 * getInstance does no normalising.
	 */
	public String getAlphaCode() {
		return alphaCode;
	}

	/**
	 * Only for display; the format below is not parsed anywhere in this class.
	 */
	@Override
	public String toString() {
		// Prints the numeric code, then the letter code: the EUR object prints as Currency{978,
		// EUR}, and an unknown "XYZ" prints as Currency{000, XYZ}.
		return "Currency{" +
				digitCode +  ", "+
				alphaCode +  '}';
	}
}
