/*
 * Runs a contact EMV chip card through a payment transaction; magnetic-stripe reads go to the
 * inherited handlers. preProcess reads the card up to application selection and the data checks,
 * and caches the result in preError and preCardData. process reuses that cache, then runs offline
 * authentication, restrictions, cardholder verification, risk management and action analysis, and
 * requests the first cryptogram. finish takes the host reply, runs issuer authentication, scripts
 * and the second cryptogram, then resets. The steps share verification bits in the static
 * EMVTerminalProfile, so they must run in this order.
 */
package ru.torteza.cards.v2.processor.emv;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.model.CardCaptureCapability;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.CardholderAuthCapability;
import ru.torteza.cards.v2.connector.model.CardholderAuthEntity;
import ru.torteza.cards.v2.connector.model.CardholderAuthMethod;
import ru.torteza.cards.v2.connector.model.ICCRelatedRequestData;
import ru.torteza.cards.v2.connector.model.ICCRelatedResponseData;
import ru.torteza.cards.v2.connector.model.PosEntryMode;
import ru.torteza.cards.v2.connector.model.ServerConnectorError;
import ru.torteza.cards.v2.connector.model.ServerConnectorOperationDescriptor;
import ru.torteza.cards.v2.connector.model.ServerConnectorResult;
import ru.torteza.cards.v2.connector.model.TransactionType;
import ru.torteza.cards.v2.equipment.Equipment;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.model.CardModuleResult;
import ru.torteza.cards.v2.processor.AbstractProcessor;
import ru.torteza.cards.v2.processor.CardProcessor;
import ru.torteza.common.CardBlockedException;
import ru.torteza.common.Context;
import ru.torteza.common.FallbackException;
import ru.torteza.common.PinTryException;
import ru.torteza.common.ResourceErrorException;
import ru.torteza.common.SmartCard;
import ru.torteza.emv.AdditionalTerminalCapabilities;
import ru.torteza.emv.ApplicationInterchangeProfile;
import ru.torteza.emv.ApplicationPriorityIndicator;
import ru.torteza.emv.ApplicationUsageControl;
import ru.torteza.emv.CA;
import ru.torteza.emv.CVMList;
import ru.torteza.emv.CVMResults;
import ru.torteza.emv.CVRule;
import ru.torteza.emv.CardACType;
import ru.torteza.emv.EMVApplication;
import ru.torteza.emv.EMVSession;
import ru.torteza.emv.EMVTags;
import ru.torteza.emv.EMVTerminalProfile;
import ru.torteza.emv.EMVUtil;
import ru.torteza.emv.ICCPublicKeyCertificate;
import ru.torteza.emv.IssuerPublicKeyCertificate;
import ru.torteza.emv.IssuerScriptResult;
import ru.torteza.emv.IssuerScriptResults;
import ru.torteza.emv.SessionProcessingEnv;
import ru.torteza.emv.SignedDynamicApplicationData;
import ru.torteza.emv.SignedStaticApplicationData;
import ru.torteza.emv.TRMProperties;
import ru.torteza.emv.TerminalACType;
import ru.torteza.emv.TerminalCapabilities;
import ru.torteza.emv.TerminalVerificationResults;
import ru.torteza.emv.TransactionStatusInformation;
import ru.torteza.emv.msg.EMsg;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.IcApi;
import ru.torteza.hdw.dev.crd.MagneticApi;
import ru.torteza.iso7816.BERTLV;
import ru.torteza.iso7816.SmartCardException;
import ru.torteza.iso7816.TagAndLength;
import ru.torteza.lookup.KnownAIDList;
import ru.torteza.lookup.RiskManagementAIDList;
import ru.torteza.pincode.PinEntryBypassedException;
import ru.torteza.pincode.PinpadMalfunctionException;
import ru.torteza.util.Log;
import ru.torteza.util.Util;

/**
 * The fields below hold the state of one card across preProcess, process and finish.
 * clearCardState wipes most of them, and resetCardSession also drops the connection and resets the
 * terminal profile.
 */
public class Processor extends AbstractProcessor implements CardProcessor {

    /**
     * Reader channel to the chip, set for each card in preIcEmv. The EMV session runs over it, and
     * performScriptProcessing also sends issuer script commands on it directly.
     */
    private IcApi cardConnection;
    /**
     * EMV session created in startSession over cardConnection. Every later card command goes
     * through it: selection, record reading, internal and external authenticate, PIN verify and
     * GENERATE AC.
     */
    private EMVSession session;
    private SmartCard emvCard;
    /**
     * Currently selected application, or null when none is chosen. A null value is what makes
     * onIcEmv run preIcEmv itself before the transaction steps.
     */
    private EMVApplication app;
    /**
     * Cryptogram type requested at the first GENERATE AC. preIcEmv presets it to AAC when
     * initTransaction finds card data missing, and onIcEmv then skips terminalActionAnalysis.
     */
    private TerminalACType terminalAcType;
    /**
     * Cryptogram type the card returned at the most recent GENERATE AC. onIcEmv builds host data
     * only when this is not AAC, and finish asks for a second cryptogram only when it is ARQC.
     */
    private CardACType cardAC;
    /**
     * Outcome of processCVM. It is copied into the ICC request data and stored in the terminal
     * profile.
     */
    private CVMResults cvmResults;
    /**
     * While true, finish skips all chip steps and only checks for capture and resets the session.
     */
    private boolean fallback;
    /**
     * Module error from the last preIcEmv. onIcEmv reads it so that a card already read during
     * preProcess is not read again.
     */
    private CardModuleError preError;
    /**
     * Card data from the last preIcEmv, or null unless validation returned ERROR_OK. performCVM
     * writes the cardholder authentication fields into this object.
     */
    private CardData preCardData;
    /**
     * Set once the holder bypasses online PIN entry, so pinOnline refuses at once on later calls
     * for the same card.
     */
    boolean pinCodeNotEntered;
    private static final Logger log = Logger.getLogger(Processor.class);

    static {
        try {
            log.info("Read EMV environment");
            CA.load(new File(".", "plogicpos/certificationauthorities.xml"));
            KnownAIDList.load(new File(".", "plogicpos/aidlist.xml"));
            EMVTerminalProfile.loadConfiguration(new File(".", "plogicpos/configuration.properties"));
            EMVTerminalProfile.loadProperties(new File(".", "plogicpos/terminal.properties"));
            RiskManagementAIDList.load(new File(".", "plogicpos/trm.xml"));
            log.info("EMV processor successfully inited");
        } catch (ResourceErrorException e) {
            log.error("Error on load configuration", e);
        } catch (Throwable e) {
            log.error("Uncaused error on load configuration", e);
        }
    }

    /**
     * Sends the EMV core library's logging to the log4j logger named emvcore. It also initialises
     * the shared Context before any card work starts.
     */
    public Processor(Equipment equip, Logger log) {
        super(equip, log);
        ru.torteza.util.Log.setLog4j(org.apache.log4j.Logger.getLogger("emvcore"));
        Context.init();
    }

    @Override
    protected void resetCardSession(boolean resetSelected) {
        clearCardState(resetSelected);
        cardConnection = null;
        EMVTerminalProfile.init(0, 0, (byte) 0);
    }

    /**
     * Clears the per-card state, leaving the card connection and the terminal profile as they are.
     */
    private void clearCardState(boolean resetSelected) {
        // The parent reset runs first, then this class's card fields are nulled. Clearing
        // pinCodeNotEntered means the next card is asked for an online PIN again.
        super.resetCardSession(resetSelected);
        session = null;
        emvCard = null;
        app = null;
        cvmResults = null;
        cardAC = null;
        terminalAcType = null;
        pinCodeNotEntered = false;
    }

    @Override
    public CardModuleResult<CardData> preProcess() {
        return startCardWait2(new onGetCardListener() {
            @Override
            public CardModuleResult<CardData> onIcApi(IcApi api) throws CardReaderException {
                EMVTerminalProfile.init(0, 0, (byte) 0);
                return preIcEmv(api);
            }

            @Override
            public CardModuleResult<CardData> onMagneticApi(boolean fallback, MagneticApi api) throws CardReaderException {
                return preMagnetic(fallback, api);
            }
        });
    }

    @Override
    public CardModuleResult<CardData> process(final long amount, final ServerConnectorOperationDescriptor opDescriptor) {
        return startCardWait2(new onGetCardListener() {
            @Override
            public CardModuleResult<CardData> onIcApi(IcApi api) throws CardReaderException {
                EMVTerminalProfile.init(amount, 0, opDescriptor.getProcessingCode());
                return onIcEmv(api, amount, opDescriptor);
            }

            @Override
            public CardModuleResult<CardData> onMagneticApi(boolean fallback, MagneticApi api) throws CardReaderException {
                return onMagnetic(fallback, api);
            }
        });
    }

    /**
     * Starts the session, selects the application, reads and checks its data and builds the card
     * data, caching both the error and the data for onIcEmv. Only ERROR_OK gives non-null card
     * data. A card or blocked-card error during selection gives ERROR_CARD_WRONG. A fallback
     * condition, or a reader error while reading data, is thrown as CardReaderException.
     */
    private CardModuleResult<CardData> preIcEmv(IcApi api) throws CardReaderException {
        // Stays the result only if no branch below sets another value.
        CardModuleError error = CardModuleError.ERROR_MODULE;

        CardData cardData = null;
        // Every call starts from a cleared card session. The terminal profile set up by the
        // caller is kept.
        clearCardState(false);
        cardConnection = api;
        // clearCardState has just nulled app, so this selection block runs on every call.
        if (app == null) {
            try {
                log.info("Start session");
                startSession();
                log.info("Select application");
                selectApplication();
            } catch (SmartCardException e) {
                log.error("ApplicationBlocked");
                error = CardModuleError.ERROR_CARD_WRONG;
            } catch (CardBlockedException e) {
                log.error("CardBlocked");
                error = CardModuleError.ERROR_CARD_WRONG;
            } catch (FallbackException e) {
                log.error("error:" + e.getMessage());
                log.error("Fallback!");
                // A failure to start the session or to find a usable application goes to the
                // caller as a CardReaderException rather than as a module error.
                throw new CardReaderException(e);
            }
        }
        if (app != null) {
            // A null value lets terminalActionAnalysis choose the cryptogram later. A missing-data
            // failure below sets AAC instead.
            terminalAcType = null;
            try {
                initTransaction();
            } catch (CardReaderException e) {
                log.error("error:" + e.getMessage());
                log.error("Fallback!");
                throw e;
            } catch (Exception e) {
                log.error("ICC Data Missing  = 1");
                log.error("error:" + e.getMessage());
                terminalAcType = TerminalACType.AAC;
            }

            CardData cd = new CardData();
            cd.setAppName(app.getLabel());
            cd.setAppID(Util.byteArrayToHexString(app.getAID().getAIDBytes()).toUpperCase());
            cd.setCardHolder(app.getCardholderName());
            if (app.getTrack2EquivalentData() != null) {
                cd.setTrack2(app.getTrack2EquivalentData().getAsMagnetTrack2());
            }
            // The entry mode is chip, and the card data first reports that the holder is not
            // authenticated. performCVM overwrites these authentication fields with the method it
            // actually uses.
            cd.setPosEntryMode(new PosEntryMode(
                    PosEntryMode.PanEntryMode.PAN_ENTRY_MODE_ICC,
                    PosEntryMode.PinEntryMode.PIN_ENTRY_MODE_POSSIBLE));

            cd.setCardholderAuthCapability(CardholderAuthCapability.CARDHOLDER_AUTH_CAPABILITY_PIN_VERIFY_POSSIBLE);
            cd.setCardholderAuthMethod(CardholderAuthMethod.CARDHOLDER_AUTH_METHOD_NOT_AUTHENTICATED);
            cd.setCardholderAuthEntity(CardholderAuthEntity.CARDHOLDER_AUTH_ENTITY_NO_AUTHENTICATION);
            // PIN length comes from the PIN provider when one is present; otherwise it is 0.
            if (pincodeProvider != null) {
                cd.setPinCompleteLength(pincodeProvider.getCompleteLength());
            } else {
                cd.setPinCompleteLength(0);
            }

            // Card capture is reported as possible only when the reader exposes a motor interface.
            if (cardReader.getMotorApi() != null) {
                cd.setCardCaptureCapability(CardCaptureCapability.CARD_CAPTURE_CAPABILITY_POSSIBLE);
            } else {
                cd.setCardCaptureCapability(CardCaptureCapability.CARD_CAPTURE_CAPABILITY_UNKNOWN);
            }

            // A track-1 image is built only when the card supplies track-1 discretionary data. It
            // is 'B', the PAN, '^', the cardholder name, '^', the track-2 expiry formatted as
            // yyMM, the service code, and then the discretionary bytes as text. For example, PAN P
            // and name N give B P ^ N ^ followed by yyMM, the service code and the discretionary
            // data.
            if (app.getTrack1DiscretionaryData() != null) {
                StringBuilder sb = new StringBuilder("B");
                sb.append(app.getPAN().getPanAsString());
                sb.append('^');
                sb.append(app.getCardholderName());
                sb.append('^');

                SimpleDateFormat f = new SimpleDateFormat("yyMM");
                sb.append(f.format(app.getTrack2EquivalentData().getExpirationDate()));
                sb.append(app.getTrack2EquivalentData().getServiceCode().asString());
                sb.append(new String(app.getTrack1DiscretionaryData()));
                cd.setTrack1(sb.toString());
            }

            // The PAN from getSecurePan is handed to the equipment before validation, so it is set
            // even when the card is refused.
            equip.setCardPan(cd.getSecurePan());
            error = validateCard(cd);
            // A PAN-filter capture or a wrong-card result sets the TVR bit saying the card is on
            // the terminal exception file. Other results leave the TVR unchanged.
            switch (error) {
                case ERROR_PAN_FILTER_CAPTURED:
                case ERROR_CARD_WRONG:
                    log.warn("setCardAppearsOnTerminalExceptionFile(true)");
                    EMVTerminalProfile.getTerminalVerificationResults().setCardAppearsOnTerminalExceptionFile(true);
            }
            if (error == CardModuleError.ERROR_OK) {
                cardData = cd;
            }
        }
        // Cached so that onIcEmv can reuse the read instead of repeating it.
        preError = error;
        preCardData = cardData;
        return new CardModuleResult<>(error, cardData);
    }

    /**
     * Runs the transaction steps after the card read and returns card data that carries the ICC
     * request data for the host. It needs a prior preIcEmv, which it runs here when app is null.
     * When the cached error is not ERROR_OK, it returns that error with null data.
     */
    private CardModuleResult<CardData> onIcEmv(IcApi api, long amount, ServerConnectorOperationDescriptor opDescriptor) throws CardReaderException {

        CardModuleError error;
        CardData cardData = null;
        if (app == null) {
            preIcEmv(api);
        }
        error = preError;
        // This is the same object that performCVM updates through preCardData, so the
        // authentication method set there appears in the data returned here.
        CardData cd = preCardData;
        if (app != null && error == CardModuleError.ERROR_OK) {
            // Order matters: each step sets TVR bits that terminalActionAnalysis reads afterwards.
            authenticateCard();
            processingRestrictioins(opDescriptor.getType());

            // A bypassed PIN gives ERROR_USER_CANCEL. Any other CVM exception gives
            // ERROR_CARD_WRONG. In both cases no cryptogram has been requested yet.
            try {
                processCVM(amount, opDescriptor.getType(), cd);
            } catch (PinEntryBypassedException e) {
                log.error("processCVM:" + e.getMessage(), e);
                return new CardModuleResult<>(CardModuleError.ERROR_USER_CANCEL, null);
            } catch (Exception e) {
                log.error("processCVM:" + e.getMessage(), e);
                return new CardModuleResult<>(CardModuleError.ERROR_CARD_WRONG, null);
            }

            terminalRiskManagement(amount);
            // Skipped when preIcEmv already forced AAC because card data was missing.
            if (terminalAcType == null) {
                terminalAcType = terminalActionAnalysis();
            }
            log.info("Terminal AC:" + terminalAcType);

            // Card and reader errors during the first GENERATE AC are both passed up wrapped in a
            // new CardReaderException.
            try {
                generateFirstAC(terminalAcType);
            } catch (SmartCardException e) {
                log.error("Generate AC:" + e.getMessage(), e);
                throw new CardReaderException(e);
            } catch (CardReaderException e) {
                log.error("Generate AC:" + e.getMessage(), e);
                throw new CardReaderException(e);
            }

            // Without a cryptogram there is nothing to send to the host, so the read fails as a
            // reader error.
            if (app.getApplicationCryptogram() == null) {
                log.error("Application cryptogramm not retrieved");
                log.error("Fallback!");
                throw new CardReaderException("Application cryptogramm not retrieved");
            }
            // Any card answer other than AAC produces ICC data for the host. An AAC gives
            // ERROR_REJECTED_BY_CARD and no card data.
            if (cardAC != CardACType.AAC) {
                ICCRelatedRequestData iccData = new ICCRelatedRequestData();
                iccData.setCryptogramInformationData(app.getCryptogramInformationData().getBytes());
                // Terminal values are read from the profile by tag and byte length: country code
                // 2, date 3, TVR 5, transaction type 1, currency 2 and amount 6.
                iccData.setTerminalCountryCode(EMVTerminalProfile.getTerminalResidentData(new TagAndLength(EMVTags.TERMINAL_COUNTRY_CODE, 2)));
                iccData.setTransactionDate(EMVTerminalProfile.getTerminalResidentData(new TagAndLength(EMVTags.TRANSACTION_DATE, 3)));

                iccData.setApplicationCryptogram(app.getApplicationCryptogram());
                iccData.setApplicationInterchangeProfile(app.getApplicationInterchangeProfile().getBytes());
                iccData.setApplicationTransactionCounter(app.getATC());

                iccData.setUnpredictableNumber(EMVTerminalProfile.getUnpredictableNumber());
                iccData.setTerminalVerificationResults(EMVTerminalProfile.getTerminalResidentData(new TagAndLength(EMVTags.TERMINAL_VERIFICATION_RESULTS, 5)));
                iccData.setCryptogramTransactionType(EMVTerminalProfile.getTerminalResidentData(new TagAndLength(EMVTags.TRANSACTION_TYPE, 1)));
                iccData.setTransactionCurrencyCode(EMVTerminalProfile.getTerminalResidentData(new TagAndLength(EMVTags.TRANSACTION_CURRENCY_CODE, 2)));
                iccData.setTransactionAmount(EMVTerminalProfile.getTerminalResidentData(new TagAndLength(EMVTags.AMOUNT_AUTHORISED_NUMERIC, 6)));

                iccData.setIssuerApplicationData(app.getIssuerApplicationData());
                // Optional card items are sent only when the card supplied them: -1 marks an
                // absent PAN sequence number or version number, and null marks absent signed data.
                if (app.getPANSequenceNumber() != -1) {
                    iccData.setPanSequenceNumber(Util.intToBinaryEncodedDecimalByteArray(app.getPANSequenceNumber()));
                }
                iccData.setTerminalType(new byte[]{EMVTerminalProfile.getTerminalType()});
                iccData.setTerminalCapabilities(EMVTerminalProfile.getCapabilities().getCapabilities());
                if (cvmResults != null) {
                    iccData.setCvmResults(cvmResults.getBytes());
                }
                if (app.getApplicationVersionNumber() != -1) {
                    iccData.setApplicationVersionNumber(Util.intToByteArray2(app.getApplicationVersionNumber()));
                }
                iccData.setAid(app.getAID().getAIDBytes());
                if (app.getSignedStaticApplicationData() != null) {
                    iccData.setDataAuthenticationCode(app.getSignedStaticApplicationData().getDataAuthenticationCode());
                }
                if (app.getSignedDynamicApplicationData() != null) {
                    iccData.setIccDynamicNumber(app.getSignedDynamicApplicationData().getIccDynamicNumber());
                }
                cd.setIccData(iccData);
                error = CardModuleError.ERROR_OK;
                cardData = cd;
            } else {
                error = CardModuleError.ERROR_REJECTED_BY_CARD;
            }
        }
        return new CardModuleResult<>(error, cardData);
    }

    @Override
    public void finish(ServerConnectorResult result) {
        log.info("Server result: " + result);
        if (!fallback)
        {
            if (app != null &&
                    app.getApplicationCryptogram() != null) {
                ICCRelatedResponseData iccRelatedResponseData = result.getIccRelatedResponseData();
                IssuerScriptResults scriptResults = null;

                // With response data, critical scripts (template 1) run before the second GENERATE
                // AC and non-critical scripts (template 2) run after it. Results from both are
                // collected in one scriptResults.
                if (iccRelatedResponseData != null) {
                    log.info("ARC: " + toString(iccRelatedResponseData.getAuthorisationResponseCode()));
                    // The response code and the issuer authentication data are stored in the
                    // terminal profile before the second GENERATE AC, which is built from CDOL2.
                    EMVTerminalProfile.setAuthorisationResponseCode(iccRelatedResponseData.getAuthorisationResponseCode());
                    log.info("IAD: " + toString(iccRelatedResponseData.getIssuerAuthenticationData()));
                    EMVTerminalProfile.setIssuerAuthenticationData(iccRelatedResponseData.getIssuerAuthenticationData());
                    List issuerScriptTemplate1;
                    if ((issuerScriptTemplate1 = iccRelatedResponseData.getIssuerScriptTemplate1()) != null) {
                        log.info("Critical script-processing");
                        scriptResults = performScriptProcessing(issuerScriptTemplate1, null, true);
                        log.debug("SCRIPT RESULTS:" + Util.prettyPrintHex(scriptResults.getBytes()));
                    }
                    // A second cryptogram is requested only when the card's first answer was ARQC.
                    if (cardAC == CardACType.ARQC) {
                        try {
                            // When the host reports OK, the terminal asks for TC unless issuer
                            // authentication fails. When the host reports an error, it asks for
                            // AAC.
                            if (result.getError() == ServerConnectorError.OK) {
                                boolean issuerAuthFailed = false;
                                ApplicationInterchangeProfile aip = app.getApplicationInterchangeProfile();
                                TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();
                                byte[] d;
                                // EXTERNAL AUTHENTICATE runs only when the AIP allows issuer
                                // authentication and the host sent issuer authentication data.
                                if (aip.isIssuerAuthenticationIsSupported() &&
                                        (d = iccRelatedResponseData.getIssuerAuthenticationData()) != null) {

                                    // The first 8 bytes go into cr and any remaining bytes into
                                    // pr. For example, 10 bytes give an 8-byte cr and a 2-byte pr;
                                    // exactly 8 bytes leave pr null.
                                    byte[] cr = new byte[8];
                                    byte[] pr = null;
                                    System.arraycopy(d, 0, cr, 0, 8);
                                    if (d.length > 8) {
                                        pr = new byte[d.length - 8];
                                        System.arraycopy(d, 8, pr, 0, pr.length);
                                    }
                                    try {
                                        session.externalAuthenticate(cr, pr);
                                    } catch (CardReaderException e) {
                                        log.error("Issuer Authenticate Failed:" + e.getMessage());
                                        tvr.setIssuerAuthenticationFailed(true);
                                        issuerAuthFailed = true;
                                    }
                                }
                                if (issuerAuthFailed) {
                                    log.error("Send AAC @ 1");
                                    generateSecondAC(TerminalACType.AAC);
                                } else {
                                    generateSecondAC(TerminalACType.TC);
                                }
                            } else {
                                log.error("Send AAC @ 2");
                                EMVTerminalProfile.setAuthorisationResponseCode(iccRelatedResponseData.getAuthorisationResponseCode());
                                generateSecondAC(TerminalACType.AAC);
                            }
                        } catch (SmartCardException e) {
                            log.error("Error:" + e.getMessage());
                        } catch (CardReaderException e) {
                            log.error("Error:" + e.getMessage());
                        }
                    }
                    List issuerScriptTemplate2;
                    if ((issuerScriptTemplate2 = iccRelatedResponseData.getIssuerScriptTemplate2()) != null) {
                        log.info("Non-critical script-processing");
                        scriptResults = performScriptProcessing(issuerScriptTemplate2, scriptResults, false);
                        log.debug("SCRIPT RESULTS:" + Util.prettyPrintHex(scriptResults.getBytes()));
                    }
                } else {
                    // Without response data, only an I/O or common connector error makes the card
                    // decline with AAC, using a fixed response code. Any other error leaves the
                    // card without a second AC.
                    if (result.getError() == ServerConnectorError.ERROR_IO
                            || result.getError() == ServerConnectorError.ERROR_COMMON) {
                        EMVTerminalProfile.setAuthorisationResponseCode(new byte[]{0x5A, 0x33});
                        try {
                            log.error("Send AAC @ 3");
                            generateSecondAC(TerminalACType.AAC);
                        } catch (SmartCardException e) {
                            log.error("Error:" + e.getMessage());
                        } catch (CardReaderException e) {
                            log.error("Error:" + e.getMessage());
                        }
                    }
                }
            }
        }
        // Runs on every path, so per-card state does not carry into the next transaction.
        checkForCapturedCard(result);
        resetCardSession(false);
    }

    /**
     * Opens an EMV session on the current connection and reads the card's application list into
     * emvCard. A blocked card is passed up as CardBlockedException; any other reader error becomes
     * a FallbackException.
     */
    protected void startSession() throws FallbackException, CardBlockedException {
        final SessionProcessingEnv env = new SessionProcessingEnv();
        session = EMVSession.startSession(env, cardConnection);

        try {
            emvCard = session.initCard();
        } catch (CardBlockedException e) {
            throw e;
        } catch (CardReaderException e) {
            throw new FallbackException(e);
        }
    }

    /**
     * Tries the candidates in sorted order and keeps the first one that selects without error,
     * then sets app. A reader error skips that candidate. A card error on the last candidate tried
     * is rethrown. FallbackException follows when getSelectedApplication returns null or reports
     * isInitializedOnICC.
     */
    protected void selectApplication() throws FallbackException, SmartCardException {
        SmartCardException ex = null;
        boolean lastAppBlocked = false;

        final Collection<EMVApplication> list = emvCard.getApplications();
        ArrayList<EMVApplication> listSort;
        // Candidates with an assigned priority indicator sort ahead of candidates without one.
        Collections.sort(listSort = new ArrayList<>(list), new Comparator<EMVApplication>() {
            @Override
            public int compare(EMVApplication o1, EMVApplication o2) {
                int r;
                if (o1.getApplicationPriorityIndicator() != null && o2.getApplicationPriorityIndicator() != null) {
                    ApplicationPriorityIndicator api1 = o1.getApplicationPriorityIndicator();
                    ApplicationPriorityIndicator api2 = o2.getApplicationPriorityIndicator();
                    if (api1.isPriorityAssigned() && api2.isPriorityAssigned()) {
                        r = Integer.compare(api1.getSelectionPriority(), api2.getSelectionPriority());
                    } else if (api1.isPriorityAssigned()) {
                        r = 1;
                    } else {
                        r = -1;
                    }
                } else if (o1.getApplicationPriorityIndicator() != null) {
                    r = 1;
                } else {
                    r = -1;
                }

                return -r;
            }
        });

        log.debug("APP candidate list:");
        for (EMVApplication candidate : listSort) {
            log.debug(candidate.getLabel()
                    + ":" + Util.prettyPrintHexNoWrap(candidate.getAID().getAIDBytes()));
        }
        // lastAppBlocked is reset for each candidate, so an earlier card error is dropped once a
        // later candidate selects successfully.
        for (EMVApplication candidate : listSort) {
            lastAppBlocked = false;
            try {
                session.selectApplication(candidate);
            } catch (SmartCardException e) {
                ex = e;
                lastAppBlocked = true;
                continue;
            } catch (CardReaderException e) {
                e.printStackTrace(System.err);
                Log.info(String.format("Error processing app: %s. Skipping app: %s",  e.getMessage(), candidate.toString()));
                continue;

            }
            // Stops at the first candidate that selects without an exception.
            break;
        }

        if (lastAppBlocked) {
            throw ex;
        }
        app = emvCard.getSelectedApplication();
        if (app == null || app.isInitializedOnICC()) {
            throw new FallbackException();
        } else {
            log.info("Selected app: " + app);
        }
    }

    /**
     * Starts application processing if the application is not yet initialised, reads its records,
     * then checks that mandatory data is present. If the application is still not initialised it
     * throws CardReaderException. A missing item sets the TVR ICC-data-missing bit and throws a
     * plain Exception, which preIcEmv turns into an AAC request.
     */
    protected void initTransaction() throws CardReaderException, Exception {
        log.info("Transaction init");
        TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();

        if (!app.isInitializedOnICC()) {
            session.initiateApplicationProcessing();
        }
        session.readAdditionalData();

        if (!app.isInitializedOnICC()) {
            throw new CardReaderException("Application not initialized on IC");
        } else {
            try {
                if (app.getPAN() == null) {
                    throw new Exception("The absence of critical data: Application PAN");
                }
                if (app.getExpirationDate() == null) {
                    throw new Exception("The absence of critical data: Application Expiration Date");
                }
                if (app.getCDOL1() == null) {
                    throw new Exception("The absence of critical data: Card Risk Management Data Object List 1");
                }
                // When CDOL1 asks for the TC hash value and the card has no TDOL, the TVR records
                // that the default TDOL was used. This is not treated as an error.
                if (app.getCDOL1().hasTag(EMVTags.TC_HASH_VALUE) && app.getTDOL() == null) {
                    tvr.setDefaultTDOLused(true);
                }

                if (app.getCDOL2() == null) {
                    throw new Exception("The absence of critical data: Card Risk Management Data Object List 2");
                }
                if (app.getApplicationInterchangeProfile() == null) {
                    throw new Exception("The absence of critical data: Application Interchange Profile");
                }
                if (app.getApplicationVersionNumber() == -1) {
                    throw new Exception("The absence of critical data: Application Version Number");
                }
                ApplicationInterchangeProfile aip;
                // A CVM list is required only when the AIP says cardholder verification is
                // supported.
                if ((aip = app.getApplicationInterchangeProfile()).isCardholderVerificationSupported() &&
                        app.getCVMList() == null) {
                    throw new Exception("The absence of mandatory  data: Cardholder Verification Method(CVM) List");
                }

                // SDA needs the issuer certificate with a CA key index, signed bytes and a
                // non-empty exponent, plus the signed static data.
                if (aip.isSDASupported()) {
                    IssuerPublicKeyCertificate issuerCert;
                    if ((issuerCert = app.getIssuerPublicKeyCertificate()) == null) {
                        throw new Exception("The absence of mandatory  data: Issuer Public Key Certificate");
                    }
                    if (issuerCert.getCAPublicKeyIndex() == -1) {
                        throw new Exception("The absence of mandatory  data: Certification Authority Public Key Index");
                    }
                    if (issuerCert.getSignedBytes() == null) {
                        throw new Exception("The absence of mandatory  data: Issuer Public Key Certificate");
                    }
                    if (issuerCert.getIssuerPublicKey().getExponent().length == 0) {
                        throw new Exception("The absence of mandatory  data: Issuer Public Key Exponent");
                    }
                    if (app.getSignedStaticApplicationData() == null) {
                        throw new Exception("The absence of mandatory  data: Signed Static ApplicationData");
                    }
                }

                // DDA or CDA need the same issuer certificate checks, plus the ICC public key
                // certificate and its exponent.
                if (aip.isDDASupported() || aip.isCDASupported()) {
                    IssuerPublicKeyCertificate issuerCert;
                    if ((issuerCert = app.getIssuerPublicKeyCertificate()) == null) {
                        throw new Exception("The absence of mandatory  data: Issuer Public Key Certificate");
                    }
                    if (issuerCert.getCAPublicKeyIndex() == -1) {
                        throw new Exception("The absence of mandatory  data: Certification Authority Public Key Index");
                    }
                    if (issuerCert.getSignedBytes() == null) {
                        throw new Exception("The absence of mandatory  data: Issuer Public Key Certificate");
                    }
                    if (issuerCert.getIssuerPublicKey().getExponent().length == 0) {
                        throw new Exception("The absence of mandatory  data: Issuer Public Key Exponent");
                    }
                    ICCPublicKeyCertificate iccCert;
                    if ((iccCert = app.getICCPublicKeyCertificate()) == null) {
                        throw new Exception("The absence of mandatory  data: ICC Public Key Certificate");
                    }
                    if (iccCert.getICCPublicKey().getExponent().length == 0) {
                        throw new Exception("The absence of mandatory  data: ICC Public Key Exponent");
                    }
                }
                // -1 marks an absent offline limit. When either limit is present the ATC is
                // required, because terminalRiskManagement computes the offline count from it.
                if ((app.getLowerConsecutiveOfflineLimit() != -1 ||
                        app.getUpperConsecutiveOfflineLimit() != -1) &&
                        app.getATC() == null) {
                    throw new Exception("The absence of mandatory  data: Application Transaction Counter");
                }
            } catch (Exception e) {
                tvr.setICCDataMissing(true);
                throw e;
            }
        }
    }

    /**
     * Offline data authentication; it sets TVR and TSI bits and catches errors from the card
     * checks. Terminals whose type has low nibble 1 or 4 skip it, as do terminals without offline
     * auth capability and cards offering neither offline nor issuer authentication. For example,
     * terminal type 0x22 has low nibble 2 and goes on to the card checks.
     */
    protected void authenticateCard() {
        TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();
        ApplicationInterchangeProfile aip = app.getApplicationInterchangeProfile();
        TerminalCapabilities tc = EMVTerminalProfile.getCapabilities();
        log.info("Perform card auth procedure");
        log.info("AIP: " + EMsg.toString(aip));
        log.info("TC: " + EMsg.toString(tc));

        int tcomm = EMVTerminalProfile.getTerminalType() & 0x0f;
        if (tcomm == 1 || tcomm == 4) {
            log.info("Online terminal, skip offline card auth");
            tvr.setOfflineDataAuthenticationWasNotPerformed(true);
        } else if (!tc.isOfflineAuthSupported()) {
            log.info("Terminal is not support offline card auth");
            tvr.setOfflineDataAuthenticationWasNotPerformed(true);
        } else if (aip.isOfflineAuthSupported() ||
                aip.isIssuerAuthenticationIsSupported()) {
            boolean offlineVerificationFailed = false;
            boolean offlinePerformed = false;
            // CDA is only logged here; no CDA check is performed.
            if (aip.isCDASupported() && tc.isCDASupported()) {
                log.info("CDA!");
            }
            // DDA sends INTERNAL AUTHENTICATE, and the returned signed dynamic data must be
            // present and validate. Any reader, card or validation error counts as a failure.
            if (aip.isDDASupported() && tc.isDDASupported()) {
                offlinePerformed = true;
                log.info("DDA!");
                app.getTransactionStatusInformation().setOfflineDataAuthenticationWasPerformed(true);
                try {
                    session.internalAuthenticate();
                    SignedDynamicApplicationData sdad = app.getSignedDynamicApplicationData();
                    try {
                        if (sdad != null && sdad.validate()) {
                            Log.debug("IccDynamicNumber:" + Util.prettyPrintHex(sdad.getIccDynamicNumber()));
                        } else {
                            log.warn("DDA fails");
                            offlineVerificationFailed = true;
                        }
                    } catch (Exception e) {
                        log.error("DDA error:" + e.getMessage(), e);
                        offlineVerificationFailed = true;
                    }
                } catch (CardReaderException | SmartCardException e) {
                    offlineVerificationFailed = true;
                }
                tvr.setDDAFailed(offlineVerificationFailed);
            }
            // SDA validates the signed static data that initTransaction required to be present.
            if (aip.isSDASupported() && tc.isSDASupported()) {
                offlinePerformed = true;
                log.info("SDA!");
                app.getTransactionStatusInformation().setOfflineDataAuthenticationWasPerformed(true);
                SignedStaticApplicationData ssad = app.getSignedStaticApplicationData();
                try {
                    if (!ssad.validate()) {
                        log.warn("SDA fails");
                        offlineVerificationFailed = true;
                    } else {
                        Log.debug("DataAuthenticationCode:" +
                                Util.prettyPrintHex(ssad.getDataAuthenticationCode()));
                    }
                } catch (Exception e) {
                    log.error("SDA error:" + e.getMessage(), e);
                    offlineVerificationFailed = true;
                }
                tvr.setSDAFailed(offlineVerificationFailed);
            }
            // Reached when neither DDA nor SDA ran, for example when only CDA is supported.
            if (!offlinePerformed) {
                log.info("Offline Data Authentication Was Not Performed");
                tvr.setOfflineDataAuthenticationWasNotPerformed(true);
            }
        } else {
            tvr.setOfflineDataAuthenticationWasNotPerformed(true);
            log.info("no Offline Data Authentication methods supported");
        }
    }

    /**
     * Sets TVR bits for usage restrictions and validity dates. The usage-control checks run only
     * when the card has an Application Usage Control. Afterwards the effective and expiration
     * dates are compared with the current time.
     */
    protected void processingRestrictioins(TransactionType transactionType) {
        TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();
        byte terminalType = EMVTerminalProfile.getTerminalType();
        AdditionalTerminalCapabilities atc = EMVTerminalProfile.getAdditionalCapabilities();
        ApplicationUsageControl auc;
        app.getApplicationVersionNumber();

        if ((auc = app.getApplicationUsageControl()) != null) {

            int issuerCountryCode = app.getIssuerCountryCode();
            // The terminal country code bytes are turned into hex text, which is then read as a
            // decimal number. For example, bytes 01 23 become "0123" and then 123.
            int terminalCountryCode = Util.binaryHexCodedDecimalToInt(
                    Util.byteArrayToHexString(
                            EMVTerminalProfile.getTerminalResidentData(
                                    new TagAndLength(EMVTags.TERMINAL_COUNTRY_CODE, 2))));


            // Equal issuer and terminal country codes select the domestic checks; otherwise the
            // international checks apply.
            boolean match = issuerCountryCode == terminalCountryCode;

            // Terminal types 0x14 to 0x16 with cash capability are checked for ATM validity. Every
            // other case is checked for validity at terminals other than ATMs.
            switch (terminalType) {
                case 0x14:
                case 0x15:
                case 0x16:
                    if (atc.isCashCap())
                    {
                        tvr.setRequestedServiceNotAllowedForCardProduct(!auc.validAtATMs());
                    } else {
                        tvr.setRequestedServiceNotAllowedForCardProduct(!auc.validAtTerminalsOtherThanATMs());
                    }
                    break;
                default:
                    tvr.setRequestedServiceNotAllowedForCardProduct(!auc.validAtTerminalsOtherThanATMs());
                    break;
            }
            switch (transactionType) {
                case Cash:
                    tvr.setRequestedServiceNotAllowedForCardProduct(match ?
                            !auc.validForDomesticCashTransactions() :
                            !auc.validForInternationalCashTransactions());
                    break;
                case Goods:
                    tvr.setRequestedServiceNotAllowedForCardProduct(match ?
                            !auc.validForDomesticGoods() :
                            !auc.validForInternationalGoods());
                    break;
                case Services:
                    tvr.setRequestedServiceNotAllowedForCardProduct(match ?
                            !auc.validForDomesticServices() :
                            !auc.validForInternationalServices());
                    break;
                case Cashback:
                case PurchaseWithCashback:
                    tvr.setRequestedServiceNotAllowedForCardProduct(match ?
                            !auc.domesticCashbackAllowed() :
                            !auc.internationalCashbackAllowed());
                    break;
            }
        }

        // A future effective date sets not-yet-effective and a past expiration date sets expired.
        // A missing date sets nothing.
        Date now = Calendar.getInstance().getTime();

        if (app.getEffectiveDate() != null) {
            Date appDate = app.getEffectiveDate();
            if (now.before(appDate)) {
                log.info("App not yet effective. App date: " + appDate + ", now: " + now);
                tvr.setApplicationNotYetEffective(true);
            }
        }
        if (app.getExpirationDate() != null) {
            Date appDate = app.getExpirationDate();
            if (now.after(appDate)) {
                log.info("App expires. App date: " + appDate + ", now: " + now);
                tvr.setExpiredApplication(true);
            }
        }
    }

    /**
     * Maps a CV rule method to the terminal capability it needs. Method 0x00 always passes, and
     * methods not listed fail. The combined methods 0x03 and 0x05 need both the PIN capability and
     * signature.
     */
    private boolean isTerminalSupportCVM(CVRule rule) {
        final TerminalCapabilities tc = EMVTerminalProfile.getCapabilities();
        boolean res = false;
        switch (rule.getMethod()) {
            case 0x00:
                res = true;
                break;
            case 0x01:
                res = tc.isPlaintextPIN();
                break;
            case 0x02:
                res = tc.isOnlineEncipheredPIN();
                break;
            case 0x03:
                res = tc.isPlaintextPIN() && tc.isSignature();
                break;
            case 0x04:
                res = tc.isOfflineEncipheredPIN();
                break;
            case 0x05:
                res = tc.isOfflineEncipheredPIN() && tc.isSignature();
                break;
            case 0x1E:
                res = tc.isSignature();
                break;
            case 0x1F:
                res = tc.isNoCVM();
                break;
        }
        return res;
    }

    /**
     * Decides whether a CV rule's condition applies. Conditions 0x01 and 0x04 hold only for cash
     * on particular terminal types that have cash capability. 0x02 holds for anything except cash
     * and purchase with cashback. 0x03 defers to isTerminalSupportCVM. 0x05 needs cashback
     * capability and a purchase with cashback. Unknown codes are false.
     */
    private boolean isCVMConditionRuleSatisfied(long amount_transaction, TransactionType transactionType, CVRule rule) {
        final byte terminalType = EMVTerminalProfile.getTerminalType();
        final AdditionalTerminalCapabilities atc = EMVTerminalProfile.getAdditionalCapabilities();
        boolean res = false;
        switch (rule.getConditionCode()) {
            case (byte) 0x00:
                return true;
            case (byte) 0x01:

                if (transactionType == TransactionType.Cash) {
                    // Condition 0x01 checks only the low nibble of the terminal type (4, 5 or 6);
                    // condition 0x04 below needs the whole type to be 0x11, 0x12 or 0x13.
                    switch (terminalType & 0x0f) {
                        case 0x04:
                        case 0x05:
                        case 0x06:
                            res = atc.isCashCap();
                            break;
                        default:
                            res = false;
                            break;
                    }

                } else {
                    res = false;
                }
                break;
            case (byte) 0x04:
                if (transactionType == TransactionType.Cash) {
                    switch (terminalType) {
                        case 0x11:
                        case 0x12:
                        case 0x13:
                            res = atc.isCashCap();
                            break;
                        default:
                            res = false;
                            break;
                    }

                } else {
                    res = false;
                }
                break;
            case (byte) 0x03:

                return isTerminalSupportCVM(rule);

            case (byte) 0x02:
                if (transactionType == TransactionType.Cash ||
                        transactionType == TransactionType.PurchaseWithCashback) {
                    return false;
                } else {
                    return true;
                }

            case (byte) 0x05:
                if (atc.isCashbackCap() && transactionType == TransactionType.PurchaseWithCashback) {
                    return true;
                } else {
                    return false;
                }

            case (byte) 0x06:
            case (byte) 0x07:
            case (byte) 0x08:
            case (byte) 0x09:
                // Amount conditions 0x06 to 0x09 compare against the rule's X or Y amount, and
                // only when the check against getApplicationCurrencyCode passes; otherwise the
                // rule does not apply. The comparisons are strict: with amount 1000 and X 1000,
                // both 0x06 and 0x07 are false, and with amount 500, 0x06 is true.
                byte[] terminalCountryCode = EMVTerminalProfile.getTerminalResidentData(new TagAndLength(EMVTags.TERMINAL_COUNTRY_CODE, 2));

                int appCurrency;
                if ((appCurrency = app.getApplicationCurrencyCode()) != -1 &&
                        Integer.parseInt(Util.byteArrayToHexString(terminalCountryCode)) == appCurrency) {
                    switch (rule.getConditionCode()) {
                        case (byte) 0x06:
                            if (amount_transaction < rule.getAmountFieldX()) {
                                return true;
                            } else {
                                return false;
                            }

                        case (byte) 0x07:
                            if (amount_transaction > rule.getAmountFieldX()) {
                                return true;
                            } else {
                                return false;
                            }

                        case (byte) 0x08:
                            if (amount_transaction < rule.getSecondAmountFieldY()) {
                                return true;
                            } else {
                                return false;
                            }
                        case (byte) 0x09:
                            if (amount_transaction > rule.getSecondAmountFieldY()) {
                                return true;
                            } else {
                                return false;
                            }
                    }
                }
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Lists the methods the terminal knows. For any other method, processCVM sets the TVR
     * unrecognised-CVM bit.
     */
    private boolean isTerminalRecogniseCVM(CVRule rule) {
        boolean res = false;
        switch (rule.getMethod()) {
            case 0x00:
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x1E:
            case 0x1F:
                res = true;
        }
        return res;
    }

    /**
     * Offline PIN: reads the try counter, then loops until the card accepts a PIN or an error ends
     * the loop. Methods 0x01 and 0x03 send the plaintext PIN; 0x04 and 0x05 first fetch a card
     * challenge for enciphered verification. A PIN cached in offlinePin is tried before asking the
     * provider, and an accepted PIN is cached.
     */
    private CVMResults.CVMResult pinOffline(CVRule rule) throws SmartCardException, Exception {
        log.info("pinOffline performed");
        TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();
        session.readPINTryCounter();
        int ptcInt = app.getPINTryCounter();
        Integer ptc = null;
        // -1 means the card gave no counter, and entry goes ahead. 0 means no tries are left, so
        // the method fails before asking for a PIN.
        if (ptcInt == -1) {
            log.info("The absence of data: Application PIN Try Counter");
        } else if (ptcInt == 0) {
            tvr.setPinTryLimitExceeded(true);
            throw new Exception("Pin try limit exceeded");
        }
        try {
            // After each wrong PIN, the provider gets the number of tries left on the next prompt;
            // the first prompt gets null. For example, a miss leaving 2 tries passes 2 next time.
            // A miss leaving 0 sets the limit bit and rethrows.
            do {
                int pin;
                if (offlinePin != -1) {
                    log.debug("Use session offlinePin");
                    pin = offlinePin;
                } else {
                    pin = pincodeProvider.getPlainTextPin(ptc);
                }
                try {
                    switch (rule.getMethod()) {
                        case 0x01:
                        case 0x03:
                            session.verifyPIN(pin, true, null);
                            break;
                        case 0x04:
                        case 0x05:
                            byte[] unpredictableNumber;
                            try {
                                unpredictableNumber = session.getChallenge();
                            } catch (SmartCardException e) {
                                log.error(e.getMessage());
                                throw new Exception(e);
                            }
                            session.verifyPIN(pin, false, unpredictableNumber);
                    }
                    log.info("PIN is entered successfully");
                    offlinePin = pin;
                    return CVMResults.CVMResult.Successful;
                } catch (PinTryException e) {
                    // Every failure clears the cached PIN, so a rejected value is never reused.
                    offlinePin = -1;
                    log.warn(e.getMessage());
                    if (e.getTriesLeft() == 0) {
                        tvr.setPinTryLimitExceeded(true);
                        throw e;
                    }
                    ptc = e.getTriesLeft();
                    log.info(String.format("PIN tries left: %d", e.getTriesLeft()));
                } catch (SmartCardException e) {
                    offlinePin = -1;
                    log.error(e.getMessage());
                    log.info("Terminate transaction!!!");
                    throw e;
                } catch (CardReaderException e) {
                    offlinePin = -1;
                    log.error(e.getMessage());
                    throw e;
                }
            } while (true);
        } catch (PinpadMalfunctionException e) {
            offlinePin = -1;
            log.warn("Pin-pad malfunction");
            tvr.setPinEntryRequiredAndPINPadNotPresentOrNotWorking(true);
            throw e;
        } catch (PinEntryBypassedException e) {
            offlinePin = -1;
            log.warn("Rejection of enter PIN");
            tvr.setPinEntryRequired_PINPadPresent_ButPINWasNotEntered(true);
            throw e;
        }
    }

    /**
     * Online PIN: gets a PIN block from the provider, or reuses onlinePinBlock. It attaches the
     * block to the card data, sets the TVR online-PIN-entered bit and returns Unknown.
     */
    private CVMResults.CVMResult pinOnline(CVRule rule, CardData cardData) throws Exception {
        log.info("pinOnline performed!!!");
        TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();
        try {
            // Once the holder has bypassed entry, later calls for the same card fail at once
            // without asking the pin pad again.
            if (pinCodeNotEntered) {
                throw new PinEntryBypassedException();
            }
            if (onlinePinBlock == null) {
                onlinePinBlock = pincodeProvider.getPinBlock(app.getPAN().getPanAsString());
            } else {
                log.debug("Use session onlinePinBlock");
            }
            log.info("PIN-block obtained");
        } catch (PinpadMalfunctionException e) {
            // Clearing the cached block on failure means the next attempt asks the pin pad again.
            onlinePinBlock = null;
            log.warn("Pin-pad malfunction");
            tvr.setPinEntryRequiredAndPINPadNotPresentOrNotWorking(true);
            throw e;
        } catch (PinEntryBypassedException e) {
            // Remembering the bypass makes any later online-PIN rule for this card fail at once.
            pinCodeNotEntered = true;
            onlinePinBlock = null;
            log.warn("Rejection of enter PIN");
            tvr.setPinEntryRequired_PINPadPresent_ButPINWasNotEntered(true);
            throw e;
        }
        cardData.setPinBlock(onlinePinBlock);
        tvr.setOnlinePINEntered(true);
        return CVMResults.CVMResult.Unknown;
    }

    /**
     * Asks nothing of the terminal and always returns Unknown.
     */
    private CVMResults.CVMResult signature(CVRule rule) throws Exception {
        log.info("SIGNATURE performed!!!");
        return CVMResults.CVMResult.Unknown;
    }

    /**
     * Runs the method of a CV rule and records in preCardData how the holder was authenticated.
     * Method 0x00 and unknown methods throw, which processCVM counts as a failed rule.
     */
    private CVMResults.CVMResult performCVM(CVRule rule, CardData cardData) throws Exception {
        switch (rule.getMethod()) {
            case 0x00:
                throw new Exception("Fail CVM processing");

            case 0x01:
            case 0x04:
                preCardData.setCardholderAuthCapability(CardholderAuthCapability.CARDHOLDER_AUTH_CAPABILITY_PIN_VERIFY_POSSIBLE);
                preCardData.setCardholderAuthMethod(CardholderAuthMethod.CARDHOLDER_AUTH_METHOD_PIN_VERIFY);
                preCardData.setCardholderAuthEntity(CardholderAuthEntity.CARDHOLDER_AUTH_ENTITY_ICC);
                return pinOffline(rule);

            case 0x02:
                preCardData.setCardholderAuthCapability(CardholderAuthCapability.CARDHOLDER_AUTH_CAPABILITY_PIN_VERIFY_POSSIBLE);
                preCardData.setCardholderAuthMethod(CardholderAuthMethod.CARDHOLDER_AUTH_METHOD_PIN_VERIFY);
                preCardData.setCardholderAuthEntity(CardholderAuthEntity.CARDHOLDER_AUTH_ENTITY_ONLINE);
                return pinOnline(rule, cardData);

            // signature always returns Unknown, so these combined methods return Unknown whenever
            // pinOffline returns.
            case 0x03:
            case 0x05:
                final CVMResults.CVMResult res1 = signature(rule);
                final CVMResults.CVMResult res2 = pinOffline(rule);
                preCardData.setCardholderAuthCapability(CardholderAuthCapability.CARDHOLDER_AUTH_CAPABILITY_PIN_VERIFY_POSSIBLE);
                preCardData.setCardholderAuthMethod(CardholderAuthMethod.CARDHOLDER_AUTH_METHOD_PIN_VERIFY);
                preCardData.setCardholderAuthEntity(CardholderAuthEntity.CARDHOLDER_AUTH_ENTITY_ICC);
                if (res1 == CVMResults.CVMResult.Unknown || res2 == CVMResults.CVMResult.Unknown) {
                    return CVMResults.CVMResult.Unknown;
                } else {
                    return CVMResults.CVMResult.Successful;
                }
            case 0x1E:
                preCardData.setCardholderAuthCapability(CardholderAuthCapability.CARDHOLDER_AUTH_CAPABILITY_NO_ELECTRONIC_AUTH_OR_SIGNATURE);
                preCardData.setCardholderAuthMethod(CardholderAuthMethod.CARDHOLDER_AUTH_METHOD_MANUAL_SIGNATURE);
                preCardData.setCardholderAuthEntity(CardholderAuthEntity.CARDHOLDER_AUTH_ENTITY_SIGNATURE);
                return signature(rule);
            // No CVM succeeds at once and records the holder as not authenticated.
            case 0x1F:
                preCardData.setCardholderAuthCapability(CardholderAuthCapability.CARDHOLDER_AUTH_CAPABILITY_PIN_VERIFY_POSSIBLE);
                preCardData.setCardholderAuthMethod(CardholderAuthMethod.CARDHOLDER_AUTH_METHOD_NOT_AUTHENTICATED);
                preCardData.setCardholderAuthEntity(CardholderAuthEntity.CARDHOLDER_AUTH_ENTITY_NO_AUTHENTICATION);
                return CVMResults.CVMResult.Successful;

        }
        throw new Exception("Unknown CVM");
    }

    /**
     * Walks the card's CVM list in order and stores the outcome in cvmResults and the terminal
     * profile. Cards without cardholder-verification support get Unknown; a missing or empty list
     * also sets the ICC-data-missing bit. A bypassed PIN and card errors escape as exceptions;
     * other failures move on to the next rule or end processing.
     */
    protected void processCVM(long amount, TransactionType transactionType, CardData cardData) throws PinEntryBypassedException {
        ApplicationInterchangeProfile aip = app.getApplicationInterchangeProfile();
        TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();
        TransactionStatusInformation tsi = app.getTransactionStatusInformation();
        EMVTerminalProfile.getCapabilities();
        CVMList cvmList = app.getCVMList();
        if (aip.isCardholderVerificationSupported()) {
            if (cvmList == null || cvmList.getCvRules().isEmpty()) {
                tvr.setICCDataMissing(true);
                cvmResults = new CVMResults(CVMResults.CVMResult.Unknown);
            } else {
                CVRule last = null;
                boolean failed = false;
                // understandCount counts applicable rules the terminal recognised; satisfiedCount
                // counts rules whose condition applied. Both must be non-zero for a failure to
                // carry the last rule's bytes.
                int understandCount = 0;
                int satisfiedCount = 0;
                CVMResults.CVMResult result = CVMResults.CVMResult.Failed;

                for (int index = 0, rulesCount = cvmList.getCvRules().size(); index < rulesCount; index++) {
                    CVRule rule = (CVRule) cvmList.getCvRules().get(index);
                    log.debug("---------------------");
                    log.debug("CVM RULE:");
                    log.debug(rule.toString());

                    byte condCode = rule.getConditionCode();
                    // Rules whose condition does not apply are skipped and do not affect the
                    // outcome.
                    if (!isCVMConditionRuleSatisfied(amount, transactionType, rule)) {
                        log.debug("Selected CVM rule not satisfied to additional terminal capabilities. Select next CVM Rule");
                    } else {
                        satisfiedCount++;
                        // A fail-CVM rule ends processing at once as a failure.
                        if (rule.failCVMProcessing()) {
                            understandCount++;
                            last = rule;
                            failed = true;
                            break;
                        }
                        if (isTerminalRecogniseCVM(rule)) {
                            understandCount++;
                            if (isTerminalSupportCVM(rule)) {
                                last = rule;
                                failed = false;
                                try {
                                    result = performCVM(rule, cardData);
                                } catch (SmartCardException e) {
                                    throw e;
                                } catch (PinEntryBypassedException e) {
                                    log.error("error:" + e.getMessage(), e);
                                    throw e;
                                } catch (Exception e) {
                                    log.error("error:" + e.getMessage(), e);
                                    failed = true;
                                }
                            } else {

                                log.debug("CVM RULE not support");
                                failed = true;
                                // For an unsupported PIN method whose condition is not 0x03, the
                                // pin-pad-not-present-or-not-working bit is set.
                                if (condCode != 0x03) {
                                    if (rule.encipheredPINVerifiedOnline() || rule.plaintextPINVerificationPerformedByICC() || rule.plaintextPINVerificationPerformedByICCAndSignature_paper_() || rule.encipheredPINVerificationPerformedByICC() || rule.encipheredPINVerificationPerformedByICCAndSignature_paper_()) {
                                        tvr.setPinEntryRequiredAndPINPadNotPresentOrNotWorking(true);
                                        failed = true;

                                    }
                                }
                            }
                        } else {
                            tvr.setUnrecognisedCVM(true);
                            failed = true;
                        }
                        // Processing stops on success, or on failure when the rule forbids trying
                        // the next one. For example, offline PIN that fails but allows continuing,
                        // followed by no CVM: the second rule succeeds and cvmResults takes its
                        // first byte and condition with Successful.
                        if (!failed || rule.failCardholderVerificationIfThisCVMIsUnsuccessful()) {
                            log.debug("Last verification failed. Abort verification according to RFU");
                            break;
                        }
                        if (index + 1 == rulesCount) {
                            failed = true;
                        }
                    }
                }
                // No failure and no rule applied (every condition unsatisfied) gives Failed and
                // sets the TVR not-successful bit.
                if (!failed) {
                    if (last != null) {
                        cvmResults = new CVMResults(last.getFirstByte(), last.getConditionCode(), result);
                    } else {
                        cvmResults = new CVMResults(CVMResults.CVMResult.Failed);
                        tvr.setCardholderVerificationWasNotSuccessful(true);
                    }
                } else {
                    if (last != null && understandCount > 0 && satisfiedCount > 0) {
                        cvmResults = new CVMResults(last.getFirstByte(), last.getConditionCode(), CVMResults.CVMResult.Failed);
                    } else {
                        cvmResults = new CVMResults(CVMResults.CVMResult.Failed);
                    }
                    tvr.setCardholderVerificationWasNotSuccessful(true);
                }
                // The TSI cardholder-verification-performed bit is set whenever the list was
                // walked, even when verification failed.
                tsi.setCardholderVerificationWasPerformed(true);
            }
        } else {
            cvmResults = new CVMResults(CVMResults.CVMResult.Unknown);
        }
        log.debug("CVM Result: " + cvmResults);
        EMVTerminalProfile.setCVMResults(cvmResults.getBytes());
    }

    /**
     * Terminal risk management using the risk entry for the selected AID: a floor-limit check,
     * random online selection for some terminal types, and velocity checks from the card's ATC and
     * last online ATC. It sets TVR bits and marks risk management performed in the TSI.
     */
    protected void terminalRiskManagement(long amount_transaction) {
        TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();
        TransactionStatusInformation tsi = app.getTransactionStatusInformation();
        TRMProperties trm = RiskManagementAIDList.searchTRM(app.getAID().getAIDBytes());

        long floorLimit = trm.getTerminalFloorLimit();
        // An amount equal to the floor limit also counts as exceeding it.
        if (amount_transaction >= floorLimit) {
            tvr.setTransactionExceedsFloorLimit(true);
        }

        int tcomm = EMVTerminalProfile.getTerminalType() & 0x0f;
        // Random selection runs only when the low nibble of the terminal type is 2 or 5.
        switch (tcomm) {
            case 0x02:
            case 0x05: {
                // random transaction selection: atc is the selection percentage, latc the random draw
                int atc;
                int latc = new SecureRandom().nextInt(100);
                // Below the threshold the target percentage applies. Between threshold and floor
                // limit the percentage rises linearly to the maximum, and at or above the floor
                // limit it is 100. For example, threshold 1000, floor 5000, target 20, maximum 80
                // and amount 3000 give factor 0.5, so 50; draws 0 to 49 select the transaction.
                if (amount_transaction < trm.getThresholdValue()) {
                    atc = trm.getTargetPercentage();
                } else if (amount_transaction >= trm.getThresholdValue() &&
                        amount_transaction < trm.getTerminalFloorLimit()) {
                    BigDecimal factor = new BigDecimal(amount_transaction - trm.getThresholdValue()).divide(new BigDecimal(trm.getTerminalFloorLimit() - trm.getThresholdValue()), MathContext.DECIMAL64);
                    atc = new BigDecimal(trm.getMaximumTargetPercentage() -
                            trm.getTargetPercentage()).multiply(factor).add(new BigDecimal(trm.getTargetPercentage())).intValue();
                } else {
                    atc = 100;
                }
                tvr.setTransactionSelectedRandomlyForOnlineProcessing(latc < atc);
            }
            break;
        }

        // A last online ATC of 0 marks the card as new.
        int latc = app.getLastOnlineATCRegister();
        int atc = -1;
        if (app.getATC() != null) {
            // The first two ATC bytes are combined by Util.byteToInt into one count.
            atc = Util.byteToInt(app.getATC()[0], app.getATC()[1]);
        }
        if (latc == 0) {
            tvr.setNewCard(true);
        }

        int lower = app.getLowerConsecutiveOfflineLimit();
        int upper = app.getUpperConsecutiveOfflineLimit();
        // Velocity checks run only when both limits are present. The offline count is ATC minus
        // the last online ATC: for example ATC 18 and last online 10 give 8, which exceeds a lower
        // limit of 5 but not an upper limit of 10. If either counter is missing, both bits are
        // set.
        if (lower != -1 && upper != -1) {
            if (latc != -1 && atc != -1) {
                int z = atc - latc;
                tvr.setLowerConsecutiveOfflineLimitExceeded(z > lower);
                tvr.setUpperConsecutiveOfflineLimitExceeded(z > upper);
            } else {
                tvr.setLowerConsecutiveOfflineLimitExceeded(true);
                tvr.setUpperConsecutiveOfflineLimitExceeded(true);
            }
        }
        tsi.setTerminalRiskManagementWasPerformed(true);
    }

    /**
     * True when any TVR bit is also set in the issuer code or the terminal code, checking the
     * first five bytes. For example, TVR byte 0x04 against an IAC byte 0x04 gives true. All three
     * arrays need at least five bytes.
     */
    private boolean isAnyBitOfMaskedActionCodeSet(byte[] tvr, byte[] iac, byte[] tac) {

        for (int i = 0; i < 5; i++) {
            if ((tvr[i] & iac[i]) != 0 ||
                    (tvr[i] & tac[i]) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the first cryptogram type from the TVR and the action codes. A denial match gives AAC.
     * Terminals with low nibble 1 or 4 then always get ARQC. Low nibble 3 or 6 gives AAC on a
     * default match and TC otherwise. Other terminals get ARQC on an online match and TC
     * otherwise.
     */
    protected TerminalACType terminalActionAnalysis() {
        log.info("Action analysis");

        TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();

        byte terminalType = EMVTerminalProfile.getTerminalType();
        log.info("    Terminal type:" + Util.byte2Hex(terminalType));
        log.info("    TVR: " + Util.byteArrayToHexString(tvr.toByteArray()));

        byte[] IAC_denial = app.getIssuerActionCodeDenial();
        byte[] IAC_online = app.getIssuerActionCodeOnline();
        byte[] IAC_default = app.getIssuerActionCodeDefault();

        byte[] TAC_denial = EMVTerminalProfile.getTAC_Denial();
        byte[] TAC_online = EMVTerminalProfile.getTAC_Online();
        byte[] TAC_default = EMVTerminalProfile.getTAC_Default();

        // Missing IACs take these values: denial with no bits, online and default with all bits.
        // An absent online IAC therefore sends the transaction online whenever any TVR bit is set.
        if (IAC_denial == null) {
            IAC_denial = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00};
        }
        if (IAC_online == null) {
            IAC_online = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
        }
        if (IAC_default == null) {
            IAC_default = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
        }

        log.info("    IAC");
        log.info("        Denial: " + Util.byteArrayToHexString(IAC_denial));
        log.info("        Online: " + Util.byteArrayToHexString(IAC_online));
        log.info("        Default: " + Util.byteArrayToHexString(IAC_default));
        log.info("    TAC");
        log.info("        Denial: " + Util.byteArrayToHexString(TAC_denial));
        log.info("        Online: " + Util.byteArrayToHexString(TAC_online));
        log.info("        Default: " + Util.byteArrayToHexString(TAC_default));

        if (isAnyBitOfMaskedActionCodeSet(tvr.toByteArray(), IAC_denial, TAC_denial)) {
            log.info("Denial action code matches TVR. Aborting transaction. Generate AAC");
            return TerminalACType.AAC;
        } else {
            log.info("Denial action code not matches TVR. Checking Online action code");
            switch (terminalType & 0x0f) {
                case 0x01:
                case 0x04:
                    if (isAnyBitOfMaskedActionCodeSet(tvr.toByteArray(), IAC_online, TAC_online)) {
                        log.info("Online action code matches TVR. Process in online. Generate ARQC");
                        return TerminalACType.ARQC;
                    } else {
                        log.info("Online terminal. Process in online. Generate ARQC");
                        return TerminalACType.ARQC;
                    }
                case 0x03:
                case 0x06:
                    if (isAnyBitOfMaskedActionCodeSet(tvr.toByteArray(), IAC_default, TAC_default)) {
                        log.info("Default action code matches TVR. Can't process on offline only terminal. Aborting trancaction. Generate AAC");
                        return TerminalACType.AAC;
                    } else {
                        log.info("Default action code not matches TVR. Can process on offline only terminal. Generate TC");
                        return TerminalACType.TC;
                    }
                default:
                    if (isAnyBitOfMaskedActionCodeSet(tvr.toByteArray(), IAC_online, TAC_online)) {
                        log.info("Online action code matches TVR. Process in online. Generate ARQC");
                        return TerminalACType.ARQC;
                    } else {
                        log.info("Action codes not matches TVR. Can process in offline. Generate TC");
                        return TerminalACType.TC;
                    }
            }
        }
    }

    /**
     * Sends the first GENERATE AC built from CDOL1 and stores the card's answer type in cardAC.
     * onIcEmv branches on that value.
     */
    protected void generateFirstAC(TerminalACType type) throws SmartCardException, CardReaderException {
        session.generateAC(app.getCDOL1(), type);
        cardAC = app.getCryptogramInformationData().getAcType();
        log.info("Card First AC:" + cardAC);
        if (cardAC == CardACType.AAC) {
            log.info("AAC Reason:" + app.getCryptogramInformationData().getReason());
        }
    }

    /**
     * Sends the second GENERATE AC built from CDOL2 after the host reply, overwriting cardAC with
     * the card's final answer.
     */
    protected void generateSecondAC(TerminalACType type) throws SmartCardException, CardReaderException {
        log.info("generateSecondAC, terminalACType=" + type);
        session.generateAC(app.getCDOL2(), type);
        cardAC = app.getCryptogramInformationData().getAcType();
        log.info("Card Second AC:" + cardAC);
        if (cardAC == CardACType.AAC) {
            log.info("AAC Reason:" + app.getCryptogramInformationData().getReason());
        }
    }

    /**
     * Runs issuer script templates on the card and adds one IssuerScriptResult per template to
     * results, or to a new collection when results is null. A template is read as TLVs: the script
     * identifier sets the result's id, and each command is counted and sent raw. A failed template
     * sets the TVR script-failed bit, before or after the final GENERATE AC depending on crytical.
     */
    protected IssuerScriptResults performScriptProcessing(List<byte[]> issuerScriptTemplate, IssuerScriptResults results, boolean crytical) {
        final TransactionStatusInformation tsi = app.getTransactionStatusInformation();
        final TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();

        IssuerScriptResults scriptResults = results;
        if (results == null) {
            scriptResults = new IssuerScriptResults();
        }

        for (byte[] blockData : issuerScriptTemplate) {
            log.debug("BLOCK:" + Util.prettyPrintHex(blockData));
            IssuerScriptResult scriptResult = new IssuerScriptResult();
            scriptResults.add(scriptResult);

            boolean allSuccess = true;
            ByteArrayInputStream is = new ByteArrayInputStream(blockData);
            // Reading stops when fewer than 2 bytes remain.
            while (is.available() >= 2) {
                BERTLV tlv;
                if ((tlv = EMVUtil.getNextTLV(is)).getTag().equals(EMVTags.ISSUER_SCRIPT_IDENTIFIER)) {
                    log.debug("BLOCK ID:" + Util.prettyPrintHex(tlv.getValueBytes()));
                    scriptResult.setId(tlv.getValueBytes());
                } else if (tlv.getTag().equals(EMVTags.ISSUER_SCRIPT_COMMAND)) {
                    scriptResult.increment();

                    String command = Util.byteArrayToHexString(tlv.getValueBytes());
                    try {
                        log.debug("EXECUTE SCRIPT:" + command);
                        final byte SW1 = EMVUtil.sendCmdNoParse(cardConnection, command).getSW1();
                        // SW1 of 0x90, 0x62 or 0x63 counts as success. Any other status byte, or a
                        // reader error, marks the template failed and skips its remaining
                        // commands.
                        if (SW1 == (byte) 0x90 ||
                                SW1 == (byte) 0x62 ||
                                SW1 == (byte) 0x63) {
                            log.debug("SUCCESS");
                            // Any successful command sets the TSI script-processing-performed bit.
                            tsi.setScriptProcessingWasPerformed(true);
                        } else {
                            log.debug("FAIL");
                            scriptResult.setResult(false);
                            allSuccess = false;
                            break;
                        }

                    } catch (CardReaderException e) {
                        log.error("ERROR:" + e.getMessage());
                        log.debug("FAIL");
                        scriptResult.setResult(false);
                        allSuccess = false;
                        break;
                    }
                }
            }
            if (allSuccess) {
                scriptResult.setResult(true);
            } else {
                if (crytical) {
                    tvr.setScriptProcessingFailedBeforeFinal_GENERATE_AC(true);
                } else {
                    tvr.setScriptProcessingFailedAfterFinal_GENERATE_AC(true);
                }
            }
        }
        return scriptResults;
    }

    /**
     * Formats each byte as two hex digits plus a space, so {0x01, 0xAB} gives "01 AB ". null gives
     * an empty string.
     */
    private static String toString(final byte[] data) {
        if (data == null) {
            return "";
        }
        String result = "";
        for (final byte b : data) {
            result += String.format("%02X ", b);
        }
        return result;
    }

    /**
     * List form of the byte-array formatter, with the same output and the same empty result for
     * null.
     */
    private static String toString(final List<Byte> data) {
        if (data == null) {
            return "";
        }
        String result = "";
        for (final byte b : data) {
            result += String.format("%02X ", b);
        }
        return result;
    }


}
