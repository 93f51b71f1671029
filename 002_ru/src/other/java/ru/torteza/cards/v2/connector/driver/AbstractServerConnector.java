/*
 * Shared base for server connectors: it keeps the configuration, a work directory with a sequence
 * file inside it, a key-update listener and the terminal address info, and it provides config
 * reading, resource bundles and request and response logging. A subclass is built with its
 * directory, then init must be called with a configuration before the directory and sequence file
 * are known to exist and to be readable and writable. readConfig and the bundle lookup resolve
 * resources from the package of the concrete subclass, so each connector ships its own
 * config.properties and messages bundle. The terminal address info is the only state here guarded
 * by a lock.
 */
package ru.torteza.cards.v2.connector.driver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.KeysUpdateRequireListener;
import ru.torteza.cards.v2.connector.ServerConnector;
import ru.torteza.cards.v2.connector.TerminalAddressInfoProvider;
import ru.torteza.cards.v2.connector.conf.ConnectorConfiguration;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.ICCRelatedRequestData;
import ru.torteza.cards.v2.connector.model.ICCRelatedResponseData;
import ru.torteza.cards.v2.connector.model.OperationPurchaseResult;
import ru.torteza.cards.v2.connector.model.ServerConnectorError;
import ru.torteza.cards.v2.connector.model.ServerConnectorOperationResult;
import ru.torteza.cards.v2.connector.model.TerminalAddressInfo;

public abstract class AbstractServerConnector implements ServerConnector, TerminalAddressInfoProvider {

	/**
	 * Key prefixes in config.properties that select the production or the test set of settings;
	 * readConfig keeps only keys with the active prefix.
	 */
	private static final String PREFIX_PRODUCTION = "production.";
	private static final String PREFIX_TEST = "test.";
	/**
	 * Set by the constructor to the logger named "server"; the logging helpers take their own
	 * logger argument instead.
	 */
	protected Logger log;

	protected ConnectorConfiguration params;
	protected File driverDir;
	protected File seqFile;
	protected KeysUpdateRequireListener keyUpdateListener;

	/**
	 * Guards terminalAddressInfo so that a value set on one thread is seen by readers on another.
	 */
	private final Object taiLock = new Object();

	private TerminalAddressInfo terminalAddressInfo;

	/**
	 * seqFilename names a file inside driverDir. A null driverDir is rejected here, and File
	 * itself throws NullPointerException for a null seqFilename. Nothing touches the disk until
	 * init.
	 */
	public AbstractServerConnector(File driverDir, String seqFilename) {
		if (driverDir == null)
			throw new NullPointerException("Driver dir");

		this.driverDir = driverDir;
		this.seqFile = new File(driverDir,seqFilename);
		this.log = Logger.getLogger("server");

		log.info("Connector class: " + this.getClass().getName());
		this.keyUpdateListener = null;
	}

	public abstract Locale getConnectorLocale();

	/**
	 * Loads the "messages" bundle from the connector's package for the given locale (default locale if null)
	 */
	public ResourceBundle getConnectorBundle(Locale locale){
		return getConnectorBundle("messages", locale);
	}

	/**
	 * The bundle base name is the package of the runtime class plus the bundle name; for example,
	 * a subclass in package a.b asking for "messages" loads a.b.messages. A null locale uses the
	 * JVM default, and a missing bundle throws MissingResourceException.
	 */
	public ResourceBundle getConnectorBundle(String bundle, Locale locale){
		return locale!=null ? ResourceBundle.getBundle(this.getClass().getPackage().getName()+"."+bundle, locale): 
							  ResourceBundle.getBundle(this.getClass().getPackage().getName()+"."+bundle);
	}

	/**
	 * Преобразование текста ошибки сервера в шаблон
	 */
	protected abstract ServerConnectorError getServerConnectorError(Object src);

	/**
	 * Reads config.properties from the subclass package on the classpath and returns the entries
	 * of the active set with their prefix stripped. A missing file or a read error is only logged
	 * and yields an empty map.
	 */
	protected Map<String,String> readConfig(){
		final Map<String, String> config = new HashMap<String, String>();
		final Properties props = new Properties();

		final String configLocation = "/" + this.getClass().getPackage().getName().replace(".", "/") + "/config.properties";
		String prefixToRemove = null;

		InputStream is = null;
		try{
			if ((is = getClass().getResourceAsStream(configLocation))!=null){

				prefixToRemove = PREFIX_PRODUCTION;
				// Setting the connector-testing system property to any value switches to the test
				// set. Example: with it set, "test.url=x" becomes url=x and "production.url=y" is
				// dropped.
				if (System.getProperty("connector-testing")!=null)
					prefixToRemove = PREFIX_TEST;

				props.load(is);

				for (String str:props.stringPropertyNames()){
					if (str.startsWith(prefixToRemove)) {
						log.debug(str + "=" + props.getProperty(str));
						config.put(str.replace(prefixToRemove, ""), props.getProperty(str));
					}
				}
			}
			else
				log.warn("config '"+configLocation + "' not found");

		}catch (IOException ex){
			log.warn("config read error:"+ex.getMessage());
		}finally{
			if (is!=null)
				try { is.close();} catch (IOException e) {}
		}
		return config;
	}

	@Override
	public void init(ConnectorConfiguration params) throws InitException {
		// проверка параметров
		if (params == null){
			throw new InitException("Params is not specify");
		}
		// params is stored before the directory checks, so it stays set even when init then fails.
		this.params = params;

		//проверка рабочей директории
		if (!driverDir.exists()){
			// mkdirs also creates any missing parent directories; an existing path that is not a
			// directory is rejected.
			if (!driverDir.mkdirs()){
				throw new InitException("Can't create work dir: " + driverDir.getAbsolutePath());
			}
		}else{
			if (!driverDir.isDirectory())
				throw new InitException("Not directory: " + driverDir.getAbsolutePath());
		}

		//проверка seq-файла
		if (!seqFile.exists()){
			try {
				// createNewFile returns false if another process created the file after the exists
				// check, and that also fails init.
				if (!seqFile.createNewFile())
					throw new InitException("Can't create seq file: " + seqFile.getAbsolutePath());
			} catch (IOException e) {
				throw new InitException(e);
			}
		}

		// An existing sequence file must also be readable and writable, otherwise init fails.
		if (!seqFile.canRead())
			throw new InitException("Can't read seq file " + seqFile.getAbsolutePath());
		if (!seqFile.canWrite())
			throw new InitException("Can't write seq file " + seqFile.getAbsolutePath());
	}

	@Override
	public void setKeysUpdateRequireListener(KeysUpdateRequireListener listener){
		this.keyUpdateListener = listener;
	}

	@Override
	public TerminalAddressInfo getTerminalAddressInfo()
	{
		synchronized (taiLock)
		{
			return terminalAddressInfo;
		}
	}

	@Override
	public void setTerminalAddressInfo(final TerminalAddressInfo terminalAddressInfo)
	{
		synchronized (taiLock)
		{
			this.terminalAddressInfo = terminalAddressInfo;
		}
	}

	/**
	 * res and its ICC response data must be non-null. Each issuer script is printed as hex, with
	 * template 1 listed as critical and template 2 as non-critical, and a dash is printed when a
	 * template list is null.
	 */
	protected final void logResponse(ServerConnectorOperationResult<OperationPurchaseResult> res, Logger log){
		log.info("Responce details");

		ICCRelatedResponseData icc;
		icc = res.getIccRelatedResponseData();
		log.info("    ICC related response data");
		log.info("        ARC: "+toString(icc.getAuthorisationResponseCode()));
		log.info("        IAD: "+toString(icc.getIssuerAuthenticationData()));
		log.info("    Scripts");
		log.info("        Critical:");
		if (icc.getIssuerScriptTemplate1() != null ){
			for (byte[] s:icc.getIssuerScriptTemplate1()){
				log.info("            "+toString(s));
			}
		}else
			log.info("            -");
		log.info("        Non-critical:");
		if (icc.getIssuerScriptTemplate2() == null ){
			log.info("            -");
		}else{
			for (byte[] s:icc.getIssuerScriptTemplate2()){
				log.info("            "+toString(s));
			}
		}
	}
	
	/**
	 * op may be null and is then shown as a dash, but cardData must be non-null. The PIN-block
	 * prints an empty string when absent, whereas PAN and tracks print null. The ICC section is
	 * skipped when the card has no ICC data.
	 */
	protected final void logRequest(FinanceOperation op, CardData cardData,
			Logger log) {
		log.info("Operation details");
		if (op != null) {
			log.info("    Vendor: " + op.getVendor());
			log.info("    MCC: " + op.getMcc());
			log.info("    Amount: " + op.getAmount() + " " + op.getCurrency());
			log.info("    Fee: " + op.getFee() + " " + op.getFeeCurrency());
			if (op.getData() != null) {
				log.info("    Data:");
				for (Map.Entry<String, String> entry : op.getData().entrySet()) {
					log.info("        " + entry.getKey() + ": "
							+ entry.getValue());
				}
			}
		} else
			log.info("    -");
		log.info("   ");
		log.info("Card detail");
		log.info("    App id: " + cardData.getAppID());
		log.info("    App name: " + cardData.getAppName());
		log.info("    Card holder: " + cardData.getCardHolder());
		// sensitive card data is only logged as present/absent
		log.info("    PAN: " + (cardData.getPan() != null ? "***" : "null"));
		log.info("    Secure PAN: " + cardData.getSecurePan());
		log.info("    Service code: " + cardData.getServiceCode());
		log.info("    Exp date: " + cardData.getExpirationDate());
		log.info("    PIN-block: " + (cardData.getPinBlock() != null ? "***" : ""));
		log.info("    PIN complete len: " + cardData.getPinCompleteLength());
		log.info("    Track 1/2/3: " + (cardData.getTrack1() != null ? "***" : "null") + "/"
				+ (cardData.getTrack2() != null ? "***" : "null") + "/"
				+ (cardData.getTrack3() != null ? "***" : "null"));
		log.info("    Pos enty mode: " + cardData.getPosEntryMode());
		log.info("    Capabilities");
		log.info("        Card capture: "
				+ cardData.getCardCaptureCapability());
		log.info("        Cardholder auth: "
				+ cardData.getCardholderAuthCapability());
		log.info("        Cardholder auth entity: "
				+ cardData.getCardholderAuthEntity());
		log.info("        Cardholder auth method: "
				+ cardData.getCardholderAuthMethod());
		log.info("    ICC data:");
		ICCRelatedRequestData iccData;
		if ((iccData = cardData.getIccData()) != null) {
			log.info("        Application");
			log.info("            AID: " + toString(iccData.getAid()));
			log.info("            AC: "
					+ toString(iccData.getApplicationCryptogram()));
			log.info("            AIP: "
					+ toString(iccData.getApplicationInterchangeProfile()));
			log.info("            ATC: "
					+ toString(iccData.getApplicationTransactionCounter()));
			log.info("            Version: "
					+ toString(iccData.getApplicationVersionNumber()));
			log.info("        Terminal:");
			log.info("            Version: "
					+ toString(iccData.getTerminalAppVersionNumber()));
			log.info("            Capabilites: "
					+ toString(iccData.getTerminalCapabilities()));
			log.info("            Country code: "
					+ toString(iccData.getTerminalCountryCode()));
			log.info("            Type: " + toString(iccData.getTerminalType()));
			log.info("            TVR: "
					+ toString(iccData.getTerminalVerificationResults()));
			log.info("        Transaction:");
			log.info("            Type: "
					+ toString(iccData.getCryptogramTransactionType()));
			log.info("            Currency: "
					+ toString(iccData.getTransactionCurrencyCode()));
			log.info("            Amount: "
					+ toString(iccData.getTransactionAmount()));
			log.info("            Date: "
					+ toString(iccData.getTransactionDate()));
			log.info("        CMV result: " + toString(iccData.getCvmResults()));
			log.info("        ICC DN: " + toString(iccData.getIccDynamicNumber()));
			log.info("        IAD: "
					+ toString(iccData.getIssuerApplicationData()));
			log.info("        DAC: "
					+ toString(iccData.getDataAuthenticationCode()));
			log.info("        Unpredictable number: "
					+ toString(iccData.getUnpredictableNumber()));
		}
		log.info("---");
	}
	
	/**
	 * Renders each byte as two uppercase hex digits followed by a space, treating the byte as
	 * unsigned: {0x0A, (byte)0xFF} gives "0A FF " with a trailing space. Null gives an empty
	 * string.
	 */
	public static String toString(byte[] data){
		if (data == null)
			return "";
		String str = "";
		for (byte b:data)
			str += String.format("%02X ", b);
		return str;
	}
	
	/**
	 * Uses the same format for a boxed list; each element is unboxed, so a null element throws
	 * NullPointerException.
	 */
	public static String toString(List<Byte> data){
		if (data == null)
			return "";
		String str = "";
		for (byte b:data)
			str += String.format("%02X ", b);
		return str;
	}

}
