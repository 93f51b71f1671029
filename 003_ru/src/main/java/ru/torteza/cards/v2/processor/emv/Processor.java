/*
 * Drives an EMV chip-card transaction from card read to the host reply. Magnetic-stripe reads go
 * to preMagnetic and onMagnetic. preProcess powers up the card, selects an application, reads its
 * records and builds a CardData summary, caching the outcome in preError and preCardData. process
 * reuses that cache, or repeats the read, then runs offline data authentication, processing
 * restrictions, cardholder verification, terminal risk management, terminal action analysis and
 * the first GENERATE AC, and returns ICC request data unless the card declines. finish passes the
 * host response back to the card through issuer authentication, a second GENERATE AC and issuer
 * scripts, then resets the session. Most steps read and write the static EMVTerminalProfile, above
 * all its TVR, so within one card session they must run in this order.
 */
package ru.torteza.cards.v2.processor.emv;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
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
import ru.torteza.hdw.dev.crd.ABDUResponse;
import ru.torteza.hdw.dev.crd.ApduChannel;
import ru.torteza.hdw.dev.crd.TrackReader;
import ru.torteza.iso7816.BERTLV;
import ru.torteza.iso7816.SmartCardException;
import ru.torteza.iso7816.TagAndLength;
import ru.torteza.lookup.KnownAIDList;
import ru.torteza.lookup.RiskManagementAIDList;
import ru.torteza.pincode.PinEntryBypassedException;
import ru.torteza.pincode.PinpadMalfunctionException;
import ru.torteza.util.Log;
import ru.torteza.util.Util;

public class Processor extends AbstractProcessor implements CardProcessor {

    /**
     * Reader channel for the current chip card. It is set in preIcEmv and used directly for issuer
     * script commands. Only resetCardSession drops it; clearCardState does not.
     */
    private ApduChannel cardConnection;
    /**
     * EMV session opened over cardConnection in startSession. Card commands such as select,
     * authentication, PIN verification and GENERATE AC go through it.
     */
    private EMVSession session;
    /**
     * Card object returned by initCard; its application list feeds selectApplication.
     */
    private SmartCard emvCard;
    /**
     * Application chosen by selectApplication. While it is null, preIcEmv builds no card data and
     * onIcEmv repeats the selection.
     */
    private EMVApplication app;
    /**
     * Cryptogram type requested in the first GENERATE AC. When card data is missing, preIcEmv
     * presets it to AAC, and onIcEmv runs terminalActionAnalysis only while it is still null.
     */
    private TerminalACType terminalAcType;
    /**
     * Cryptogram type the card actually returned, read from its Cryptogram Information Data after
     * each GENERATE AC. finish uses it to decide whether issuer authentication and a second
     * GENERATE AC follow.
     */
    private CardACType cardAC;
    /**
     * Outcome of processCVM; onIcEmv copies it into the ICC request data when it is not null.
     */
    private CVMResults cvmResults;
    /**
     * Checked in finish: while set, all card-side completion is skipped and only the capture check
     * and reset run.
     */
    private boolean fallback;
    /**
     * Result of the last preIcEmv run, cached so that process can reuse what preProcess already
     * did.
     */
    private CardModuleError preError;
    /**
     * Card data built by preIcEmv, kept only when validation returned ERROR_OK. performCVM writes
     * the chosen authentication capability, method and entity into this same object.
     */
    private CardData preCardData;
    /**
     * Set once the cardholder bypasses online PIN entry, so a later pinOnline call in the same
     * card session fails at once without prompting. clearCardState clears it.
     */
    boolean pinCodeNotEntered;

    private static final Logger log = Logger.getLogger(Processor.class);

    static {
        // Loads the EMV reference data once, when the class loads, from files under plogicpos in
        // the working directory: CA keys, the known AID list, terminal configuration and
        // properties, and the risk-management list that terminalRiskManagement searches by AID.
        // Any failure is only logged, so the class still loads.
        try {
            log.info("Read EMV environment");
            CA.load(new File(".", "plogicpos/certificationauthorities.xml"));
            KnownAIDList.load(new File(".", "plogicpos/aidlist.xml"));
            EMVTerminalProfile.loadConfiguration(new File(".", "plogicpos/configuration.properties"));
            EMVTerminalProfile.loadProperties(new File(".", "plogicpos/terminal.properties"));
            RiskManagementAIDList.load(new File(".", "plogicpos/trm.xml"));
            log.info("EMV processor successfully inited");
        } catch (ResourceErrorException ex) {
            log.error("Error on load configuration", ex);
        } catch (Throwable ex) {
            log.error("Uncaused error on load configuration", ex);
        }
    }

    /**
     * Routes the EMV core library's logging to the emvcore log4j logger and initialises the shared
     * Context before any card work.
     */
    public Processor(Equipment equip, Logger log) {
        super(equip, log);
        Log.setLog4j(Logger.getLogger("emvcore"));
        Context.init();
    }

    /**
     * Full reset after finish: per-card state, the reader channel and the terminal profile, which
     * is re-initialised with zero amount and zero processing code.
     */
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
        // The superclass resets its own session state first; then every EMV object of this card is
        // dropped, so the next preIcEmv starts again from card power-up.
        super.resetCardSession(resetSelected);
        session = null;
        emvCard = null;
        app = null;
        cvmResults = null;
        cardAC = null;
        terminalAcType = null;
        pinCodeNotEntered = false;
    }

    /**
     * Card-read stage without an amount. The IC path initialises the profile with zero amount and
     * processing code before preIcEmv runs.
     */
    @Override
    public CardModuleResult<CardData> preProcess() {
        return startCardWaitWithFallback(new onGetCardListener() {

            @Override
            public CardModuleResult<CardData> onIcApi(ApduChannel api) throws CardReaderException {
                EMVTerminalProfile.init(0, 0, (byte) 0);
                return preIcEmv(api);
            }

            @Override
            public CardModuleResult<CardData> onMagneticApi(boolean fallback, TrackReader api) throws CardReaderException {
                return preMagnetic(fallback, api);
            }
        });
    }

    /**
     * Full transaction stage. The IC path re-initialises the terminal profile with the real amount
     * and processing code before onIcEmv, which reuses any application that preProcess already
     * selected.
     */
    @Override
    public CardModuleResult<CardData> process(final long amount, final ServerConnectorOperationDescriptor opDescriptor) {
        return startCardWaitWithFallback(new onGetCardListener() {

            @Override
            public CardModuleResult<CardData> onIcApi(ApduChannel api) throws CardReaderException {
                EMVTerminalProfile.init(amount, 0, opDescriptor.getProcessingCode());
                return onIcEmv(api, amount, opDescriptor);
            }

            @Override
            public CardModuleResult<CardData> onMagneticApi(boolean fb, TrackReader api) throws CardReaderException {
                return onMagnetic(fb, api);
            }
        });
    }

    /**
     * Selects an application and reads its records without running any transaction step. It builds
     * the CardData that validation and the later steps share, and returns it only when
     * validateCard accepts the card.
     */
    private CardModuleResult<CardData> preIcEmv(ApduChannel api) throws CardReaderException {
        // Starts as a generic module error. A blocked card or application replaces it with
        // ERROR_CARD_WRONG; once an application is selected, validateCard's verdict replaces it.
        CardModuleError error = CardModuleError.ERROR_MODULE;
        CardData cardData = null;
        // Clears all per-card state, so the app == null branch below always runs. The terminal
        // profile set up by the caller is kept.
        clearCardState(false);
        cardConnection = api;

        if (app == null) {
            try {
                log.info("Start session");
                startSession();
                log.info("Select application");
                selectApplication();
            } catch (SmartCardException e) {
                // A SmartCardException or a blocked card leaves app null, so the method returns
                // ERROR_CARD_WRONG with no card data. A FallbackException is rethrown as
                // CardReaderException, the type the listener methods declare, so it reaches the
                // caller instead of a result.
                log.error("ApplicationBlocked");
                error = CardModuleError.ERROR_CARD_WRONG;
            } catch (CardBlockedException e) {
                log.error("CardBlocked");
                error = CardModuleError.ERROR_CARD_WRONG;
            } catch (FallbackException ex) {
                log.error("error:" + ex.getMessage());
                log.error("Fallback!");
                throw new CardReaderException(ex);
            }
        }

        if (app != null) {
            terminalAcType = null;
            try {
                // A CardReaderException means the application was still not initialised after
                // processing began; it goes out to the caller. Any other exception means mandatory
                // card data is missing. The TVR flag for that is already set, and here the first
                // cryptogram is forced to AAC while card data is still built.
                initTransaction();
            } catch (CardReaderException ex) {
                log.error("error:" + ex.getMessage());
                log.error("Fallback!");
                throw ex;
            } catch (Exception ex) {
                log.error("ICC Data Missing  = 1");
                log.error("error:" + ex.getMessage());
                terminalAcType = TerminalACType.AAC;
            }
            CardData cd = new CardData();
            cd.setAppName(app.getLabel());
            cd.setAppID(Util.byteArrayToHexString(app.getAID().getAIDBytes()).toUpperCase());
            cd.setCardHolder(app.getCardholderName());
            if (app.getTrack2EquivalentData() != null) {
                cd.setTrack2(app.getTrack2EquivalentData().getAsMagnetTrack2());
            }
            // These authentication fields are starting values; once a CVM rule runs, performCVM
            // overwrites them on this same object.
            cd.setPosEntryMode(new PosEntryMode(PosEntryMode.PanEntryMode.PAN_ENTRY_MODE_ICC, PosEntryMode.PinEntryMode.PIN_ENTRY_MODE_POSSIBLE));
            // Card Holder Authentication Capability: PIN Verification is possible
            cd.setCardholderAuthCapability(CardholderAuthCapability.CARDHOLDER_AUTH_CAPABILITY_PIN_VERIFY_POSSIBLE);
            // Card Holder Authentication method: No Authentication
            cd.setCardholderAuthMethod(CardholderAuthMethod.CARDHOLDER_AUTH_METHOD_NOT_AUTHENTICATED);
            cd.setCardholderAuthEntity(CardholderAuthEntity.CARDHOLDER_AUTH_ENTITY_NO_AUTHENTICATION);
            // The PIN length comes from the PIN pad provider's status when a provider is attached;
            // without one it is zero.
            if (pincodeProvider != null) {
                cd.setPinCompleteLength(pincodeProvider.getStatus());
            } else {
                cd.setPinCompleteLength(0);
            }
            // Card capture is reported as possible only when the reader exposes power control.
            if (cardReader.getPowerControl() != null) {
                cd.setCardCaptureCapability(CardCaptureCapability.CARD_CAPTURE_CAPABILITY_POSSIBLE);
            } else {
                cd.setCardCaptureCapability(CardCaptureCapability.CARD_CAPTURE_CAPABILITY_UNKNOWN);
            }
            // Track 1 is rebuilt only when the card supplies Track 1 discretionary data. The parts
            // are "B", the PAN, '^', the cardholder name, '^', the expiry as yyMM, the Track 2
            // service code, then the discretionary bytes as text. For example, PAN 1234, name X,
            // service code 201 and data ABC give B1234^X^YYMM201ABC.
            if (app.getTrack1DiscretionaryData() != null) {
                StringBuilder sb = new StringBuilder("B");
                sb.append(app.getPAN().getPanAsString());
                sb.append('^');
                sb.append(app.getCardholderName());
                sb.append('^');
                SimpleDateFormat sdft2 = new SimpleDateFormat("yyMM");
                sb.append(sdft2.format(app.getTrack2EquivalentData().getExpirationDate()));
                sb.append(app.getTrack2EquivalentData().getServiceCode().asString());
                sb.append(new String(app.getTrack1DiscretionaryData()));
                cd.setTrack1(sb.toString());
            }
            // The secure PAN is handed to the equipment before validation, so it is set even when
            // the card is then refused.
            equip.setCardPan(cd.getSecurePan());
            // Card Applicaion filter
            error = validateCard(cd);
            // If the card filter rejects the card or marks it for capture, the TVR's
            // exception-file bit is set. The error is still returned, and cardData stays null
            // because only ERROR_OK keeps it.
            switch (error) {
                case ERROR_PAN_FILTER_CAPTURED:
                case ERROR_CARD_WRONG:
                    log.warn("setCardAppearsOnTerminalExceptionFile(true)");
                    TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();
                    tvr.setCardAppearsOnTerminalExceptionFile(true);
                    break;
            }
            if (error == CardModuleError.ERROR_OK) {
                cardData = cd;
            }
        }
        // Both outcomes are cached so that onIcEmv can reuse this card read instead of repeating
        // selection and record reading.
        preError = error;
        preCardData = cardData;
        return new CardModuleResult<CardData>(error, cardData);
    }

    /**
     * Runs the EMV transaction steps in their required order on the application chosen by
     * preIcEmv. It returns card data carrying ICC request data, or an error with null data.
     */
    private CardModuleResult<CardData> onIcEmv(ApduChannel api, long amount, ServerConnectorOperationDescriptor opDescriptor) throws CardReaderException {
        CardData cardData = null;
        // preIcEmv runs again only when no application is selected yet, for example when process
        // is called without preProcess or after a failed selection. Otherwise the cached preError
        // and preCardData are used.
        if (app == null) {
            preIcEmv(api);
        }
        CardModuleError error = preError;
        CardData cd = preCardData;

        // Every step below needs a selected application and a card that passed validation;
        // otherwise the cached error is returned with null card data.
        if (app != null && error == CardModuleError.ERROR_OK) {
            // Card auth
            authenticateCard();

            // Processing restrictions
            processingRestrictioins(opDescriptor.getType());

            // CVM processing
            try {
                // A PIN bypass maps to ERROR_USER_CANCEL. Any other failure leaving processCVM,
                // including a card error rethrown there, becomes ERROR_CARD_WRONG. Both return
                // before risk management and before any GENERATE AC.
                processCVM(amount, opDescriptor.getType(), cd);
            } catch (PinEntryBypassedException ex) {
                log.error("processCVM:" + ex.getMessage(), ex);
                return new CardModuleResult<CardData>(CardModuleError.ERROR_USER_CANCEL, null);
            } catch (Exception ex) {
                log.error("processCVM:" + ex.getMessage(), ex);
                return new CardModuleResult<CardData>(CardModuleError.ERROR_CARD_WRONG, null);
            }

            // Terminal risk management
            terminalRiskManagement(amount);

            // Terminal action analisys

            if (terminalAcType == null) {
                // Skipped when preIcEmv already forced AAC because card data was missing.
                terminalAcType = terminalActionAnalysis();
            }
            log.info("Terminal AC:" + terminalAcType);

            // Generate first AC
            try {
                // Card and reader failures in the first GENERATE AC are both rethrown as
                // CardReaderException, so the caller sees one failure type.
                generateFirstAC(terminalAcType);
            } catch (SmartCardException ex) {
                log.error("Generate AC:" + ex.getMessage(), ex);
                throw new CardReaderException(ex);
            } catch (CardReaderException ex) {
                log.error("Generate AC:" + ex.getMessage(), ex);
                throw new CardReaderException(ex);
            }

            // A response without an application cryptogram is treated as a reader failure, not as
            // a decline, even when no exception was thrown.
            if (app.getApplicationCryptogram() == null) {
                log.error("Application cryptogramm not retrieved");
                log.error("Fallback!");
                throw new CardReaderException("Application cryptogramm not retrieved");
            }

            // A card AAC returns ERROR_REJECTED_BY_CARD with no card data. TC and ARQC both lead
            // to the ICC request data built below.
            if (cardAC == CardACType.AAC) {
                error = CardModuleError.ERROR_REJECTED_BY_CARD;
            } else {
                // Generate ICC request data;
                ICCRelatedRequestData iccData = new ICCRelatedRequestData();

                // Fields come from two sources. Card values are taken from the application object.
                // Terminal values are read from the profile by tag with fixed byte lengths: 2 for
                // country and currency code, 3 for the date, 5 for the TVR, 6 for the amount and 1
                // for the transaction type. The TVR is read after action analysis, so it holds
                // every flag set so far.
                iccData.setCryptogramInformationData(app.getCryptogramInformationData().getBytes());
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
                // The card getters return -1 when the PAN sequence number or the application
                // version number is absent; the field is then left unset.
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
                // The static data authentication code and the ICC dynamic number are added only
                // when the signed static or signed dynamic data object exists.
                if (app.getSignedStaticApplicationData() != null) {
                    iccData.setDataAuthenticationCode(app.getSignedStaticApplicationData().getDataAuthenticationCode());
                }
                if (app.getSignedDynamicApplicationData() != null) {
                    iccData.setIccDynamicNumber(app.getSignedDynamicApplicationData().getIccDynamicNumber());
                }
                // The ICC data is attached to the same CardData that preIcEmv cached, so the
                // authentication fields written by performCVM go out with it.
                cd.setIccData(iccData);
                error = CardModuleError.ERROR_OK;
                cardData = cd;
            }
        }
        return new CardModuleResult<CardData>(error, cardData);
    }

    @Override
    public void finish(ServerConnectorResult result) {
        log.info("Server result: " + result);

        // Card-side completion runs only when not in fallback and a first cryptogram was produced;
        // otherwise the method goes straight to the capture check and reset.
        if (!fallback) {
            if (app != null && app.getApplicationCryptogram() != null) {

                // The issuer's response code and authentication data are stored in the terminal
                // profile first, ahead of script processing and the second GENERATE AC.
                ICCRelatedResponseData iccRelatedResponseData = result.getIccRelatedResponseData();
                IssuerScriptResults scriptResults = null;
                if (iccRelatedResponseData != null) {
                    log.info("ARC: " + toString(iccRelatedResponseData.getAuthorisationResponseCode()));
                    EMVTerminalProfile.setAuthorisationResponseCode(iccRelatedResponseData.getAuthorisationResponseCode());
                    log.info("IAD: " + toString(iccRelatedResponseData.getIssuerAuthenticationData()));
                    EMVTerminalProfile.setIssuerAuthenticationData(iccRelatedResponseData.getIssuerAuthenticationData());
                    List<byte[]> issuerScriptTemplate1;
                    // Template 1 scripts run before the second GENERATE AC; a failed block sets
                    // the TVR bit for script failure before the final GENERATE AC.
                    if ((issuerScriptTemplate1 = iccRelatedResponseData.getIssuerScriptTemplate1()) != null) {
                        log.info("Critical script-processing");
                        scriptResults = performScriptProcessing(issuerScriptTemplate1, null, true);
                        log.debug("SCRIPT RESULTS:" + Util.prettyPrintHex(scriptResults.getBytes()));
                    }

                    // Only a card whose first cryptogram was ARQC gets issuer authentication and a
                    // second GENERATE AC here. For a TC, only scripts are sent.
                    if (cardAC == CardACType.ARQC) {
                        try {
                            if (result.getError() == ServerConnectorError.OK) {

                                boolean issuerAuthFailed = false;

                                ApplicationInterchangeProfile aip = app.getApplicationInterchangeProfile();
                                TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();

                                // Issuer authentication runs only if the AIP allows it and the
                                // host returned issuer authentication data. Without that data,
                                // issuerAuthFailed stays false and TC is requested.
                                if (aip.isIssuerAuthenticationIsSupported()) {
                                    byte[] d;
                                    if ((d = iccRelatedResponseData.getIssuerAuthenticationData()) != null) {
                                        // The first 8 bytes are passed as the cryptogram and any
                                        // remaining bytes as the second argument. A 10-byte value
                                        // splits into 8 and 2; exactly 8 bytes leave the second
                                        // argument null.
                                        byte[] cr = new byte[8];
                                        byte[] pr = null;
                                        System.arraycopy(d, 0, cr, 0, 8);
                                        if (d.length > 8) {
                                            pr = new byte[d.length - 8];
                                            System.arraycopy(d, 8, pr, 0, pr.length);
                                        }
                                        try {
                                            // A failed externalAuthenticate sets the TVR's
                                            // issuer-authentication-failed bit before the final
                                            // request, which then asks for AAC.
                                            session.externalAuthenticate(cr, pr);
                                        } catch (CardReaderException e) {
                                            log.error("Issuer Authenticate Failed:" + e.getMessage());
                                            tvr.setIssuerAuthenticationFailed(true);
                                            issuerAuthFailed = true;
                                        }
                                    }
                                }
                                if (issuerAuthFailed) {
                                    log.error("Send AAC @ 1");
                                    // Second GAC AAC
                                    generateSecondAC(TerminalACType.AAC);
                                } else {
                                    // Second GAC TC
                                    generateSecondAC(TerminalACType.TC);
                                }
                            } else {
                                // Any host result other than OK leads to an AAC request; the
                                // host's response code is placed in the profile before it.
                                log.error("Send AAC @ 2");
                                EMVTerminalProfile.setAuthorisationResponseCode(iccRelatedResponseData.getAuthorisationResponseCode());
                                // Second GAC AAC
                                generateSecondAC(TerminalACType.AAC);
                            }
                        } catch (SmartCardException e) {
                            // Failures of issuer authentication or the second GENERATE AC are only
                            // logged; non-critical scripts, the capture check and the reset still
                            // follow.
                            log.error("Error:" + e.getMessage());
                            // Card used cannot be processed
                        } catch (CardReaderException e) {
                            log.error("Error:" + e.getMessage());
                            // Card used cannot be processed
                        }
                    }
                    List<byte[]> issuerScriptTemplate2;
                    // Template 2 scripts run after the second GENERATE AC and add their results to
                    // the same IssuerScriptResults as template 1. A failed block sets the
                    // after-final-GENERATE-AC TVR bit.
                    if ((issuerScriptTemplate2 = iccRelatedResponseData.getIssuerScriptTemplate2()) != null) {
                        log.info("Non-critical script-processing");
                        // Script processing
                        scriptResults = performScriptProcessing(issuerScriptTemplate2, scriptResults, false);
                        log.debug("SCRIPT RESULTS:" + Util.prettyPrintHex(scriptResults.getBytes()));
                    }
                } else if (result.getError() == ServerConnectorError.ERROR_IO || result.getError() == ServerConnectorError.ERROR_COMMON) {
                    EMVTerminalProfile.setAuthorisationResponseCode(new byte[]{(byte) '\u005a', (byte) '\u0033'});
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

        // Confiscate card if it has been marked
        checkForCapturedCard(result);

        // Close connector, reset connector
        resetCardSession(false);
    }

    /*    способ инициализации карты и старта EMV сессии */
    protected void startSession() throws FallbackException, CardBlockedException {
        // Opens the EMV session over the current connection and initialises the card. A blocked
        // card passes through as CardBlockedException. Any other reader error becomes
        // FallbackException, which preIcEmv turns into a CardReaderException.
        SessionProcessingEnv env = new SessionProcessingEnv();
        session = EMVSession.startSession(env, cardConnection);
        try {
            emvCard = session.initCard();
        } catch (CardBlockedException e) {
            throw e;
        } catch (CardReaderException ex) {
            throw new FallbackException(ex);
        }
    }

    /* выбор приоритетного приложения */
    protected void selectApplication() throws FallbackException, SmartCardException {
        SmartCardException ex = null;
        boolean lastAppBlocked = false;
        // Candidates come from the card's application list. An empty list leaves no selected
        // application and ends in FallbackException.
        Collection<EMVApplication> list = emvCard.getApplications();

        List<EMVApplication> listSort = new ArrayList<EMVApplication>(list);
        // The comparator negates its result, so when both priorities are assigned the larger
        // selection priority value sorts first: priorities 1 and 2 give the order 2, 1. An
        // application with an assigned priority sorts before one without, and one with a priority
        // indicator before one without.
        Collections.sort(listSort, new Comparator<EMVApplication>() {
            @Override
            public int compare(EMVApplication o1, EMVApplication o2) {
                int r;
                if (o1.getApplicationPriorityIndicator() != null && o2.getApplicationPriorityIndicator() != null) {
                    ApplicationPriorityIndicator api1 = o1.getApplicationPriorityIndicator();
                    ApplicationPriorityIndicator api2 = o2.getApplicationPriorityIndicator();
                    if (api1.isPriorityAssigned() && api2.isPriorityAssigned()) {
                        r = Integer.compare(api1.getSelectionPriority(), api2.getSelectionPriority());
                    } else {
                        if (api1.isPriorityAssigned()) {
                            r = 1;
                        } else {
                            r = -1;
                        }
                    }
                } else {
                    if (o1.getApplicationPriorityIndicator() != null) {
                        r = 1;
                    } else {
                        r = -1;
                    }
                }
                return -r;
            }
        });

        log.debug("APP candidate list:");
        for (EMVApplication emvApp : listSort) {
            log.debug(emvApp.getLabel() + ":" + Util.prettyPrintHexNoWrap(emvApp.getAID().getAIDBytes()));
        }

        // Candidates are tried in sorted order until one selects. A SmartCardException is
        // remembered and marks that candidate blocked; a reader error is logged and the candidate
        // skipped. lastAppBlocked is reset on each pass, so it ends true only if the last
        // candidate tried was blocked.
        for (EMVApplication candidate : listSort) {
            lastAppBlocked = false;
            try {
                session.selectApplication(candidate);
                break;
            } catch (SmartCardException e) {
                ex = e;
                lastAppBlocked = true;
            } catch (CardReaderException e) {
                e.printStackTrace(System.err);
                Log.info(String.format("Error processing app: %s. Skipping app: %s", e.getMessage(), candidate.toString()));
            }
        }
        // Throwing here hands the blocked-application error to preIcEmv, which reports
        // ERROR_CARD_WRONG. Otherwise the session's selected application is taken; if it is null
        // or already initialised on the ICC, the result is a FallbackException.
        if (lastAppBlocked) {
            throw ex;
        }
        app = emvCard.getSelectedApplication();
        if (app != null && !app.isInitializedOnICC()) {
            log.info("Selected app: " + app);
        } else {
            throw new FallbackException();
        }
    }

// инициализация EMV транзакции

    protected void initTransaction() throws CardReaderException, Exception {
        log.info("Transaction init");
        TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();
        // Application processing is initiated only if the application is not yet initialised, and
        // the additional records are read in either case. If the application is still not
        // initialised afterwards, a CardReaderException is thrown, and preIcEmv passes it on to
        // the caller.
        if (!app.isInitializedOnICC()) {
            session.initiateApplicationProcessing();
        }
        session.readAdditionalData();
        if (!app.isInitializedOnICC()) {
            throw new CardReaderException("Application not initialized on IC");
        }
        // Mandatory data is checked in a fixed order, and the first missing item throws, so later
        // checks do not run. The order is PAN, expiry, CDOL1, CDOL2, AIP and version number, then
        // the CVM list, certificates and ATC as AIP bits and offline limits require. The catch
        // below sets the ICC-data-missing bit and rethrows.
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

            // Not an error: when CDOL1 asks for the TC hash value and the card has no TDOL, only
            // the default-TDOL-used bit is set.
            if (app.getCDOL1().hasTag(EMVTags.TC_HASH_VALUE) && app.getTDOL() == null) {
                tvr.setDefaultTDOLused(true);
            }

            if (app.getCDOL2() == null) {
                throw new Exception("The absence of critical data: Card Risk Management Data Object List 2");
            }

            if (app.getApplicationInterchangeProfile() == null) {
                throw new Exception("The absence of critical data: Application Interchange Profile");
            }

            // -1 is how the application reports an absent version number.
            if (app.getApplicationVersionNumber() == -1) {
                throw new Exception("The absence of critical data: Application Version Number");
            }

            ApplicationInterchangeProfile aip = app.getApplicationInterchangeProfile();

            if (aip.isCardholderVerificationSupported() && app.getCVMList() == null) {
                throw new Exception("The absence of mandatory  data: Cardholder Verification Method(CVM) List");
            }

            // SDA needs the issuer certificate with its CA key index, signed bytes and a non-empty
            // exponent, plus signed static application data.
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

            // DDA and CDA need the same issuer certificate checks as SDA, plus the ICC public key
            // certificate with a non-empty exponent.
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

            // The ATC is required as soon as either consecutive offline limit is present, because
            // terminalRiskManagement subtracts the last online ATC from it.
            if ((app.getLowerConsecutiveOfflineLimit() != -1
                    || app.getUpperConsecutiveOfflineLimit() != -1) && app.getATC() == null) {
                throw new Exception("The absence of mandatory  data: Application Transaction Counter");
            }
        } catch (Exception e) {
            // Covers only the checks in this try block; the earlier CardReaderException leaves
            // without setting this bit.
            tvr.setICCDataMissing(true);
            throw e;
        }
    }

// синхронная аутентификация карты

    protected void authenticateCard() {
        TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();
        ApplicationInterchangeProfile aip = app.getApplicationInterchangeProfile();
        TerminalCapabilities tc = EMVTerminalProfile.getCapabilities();
        log.info("Perform card auth procedure");
        log.info("AIP: " + EMsg.toString(aip));
        log.info("TC: " + EMsg.toString(tc));

        // Only the low nibble of the terminal type is used. Values 1 and 4 are treated as online
        // terminals, which skip offline authentication and set the not-performed bit. Type 0x22,
        // for example, gives 2 and goes on to the offline checks.
        int tcomm = EMVTerminalProfile.getTerminalType() & 0x0F;
        if (tcomm == 0x01 || tcomm == 0x04) {
            log.info("Online terminal, skip offline card auth");
            tvr.setOfflineDataAuthenticationWasNotPerformed(true);
        } else {
            // Offline authentication is tried only if the terminal supports it and the AIP reports
            // offline authentication or issuer authentication. Either shortfall sets the
            // not-performed bit and returns.
            if (!tc.isOfflineAuthSupported()) {
                log.info("Terminal is not support offline card auth");
                tvr.setOfflineDataAuthenticationWasNotPerformed(true);
                return;
            }

            if (!aip.isOfflineAuthSupported() && !aip.isIssuerAuthenticationIsSupported()) {
                tvr.setOfflineDataAuthenticationWasNotPerformed(true);
                log.info("no Offline Data Authentication methods supported");
                return;
            }

            // Offline authentication  - From more safe
            boolean offlineVerificationFailed = false;
            boolean offlinePerformed = false;
            // CDA
            if (aip.isCDASupported() && tc.isCDASupported()) {
                log.info("CDA!");
            }
            // DDA
            if (aip.isDDASupported() && tc.isDDASupported()) {
                // DDA calls internalAuthenticate and validates the signed dynamic data that comes
                // back. Missing or invalid data, or a card or reader error, sets the DDA-failed
                // bit. The TSI records offline authentication as performed before the outcome is
                // known.
                offlinePerformed = true;
                log.info("DDA!");
                app.getTransactionStatusInformation().setOfflineDataAuthenticationWasPerformed(true);
                try {
                    session.internalAuthenticate();
                    SignedDynamicApplicationData sdad = app.getSignedDynamicApplicationData();
                    try {
                        if (sdad == null || !sdad.validate()) {
                            log.warn("DDA fails");
                            offlineVerificationFailed = true;
                        } else {
                            Log.debug("IccDynamicNumber:" + Util.prettyPrintHex(sdad.getIccDynamicNumber()));
                        }
                    } catch (Exception e) {
                        log.error("DDA error:" + e.getMessage(), e);
                        offlineVerificationFailed = true;
                    }
                } catch (SmartCardException | CardReaderException e) {
                    offlineVerificationFailed = true;
                }
                tvr.setDDAFailed(offlineVerificationFailed);
            }
            // SDA
            if (aip.isSDASupported() && tc.isSDASupported()) {
                // SDA validates the signed static data read from the records; the SDA-failed bit
                // is then set from offlineVerificationFailed.
                offlinePerformed = true;
                log.info("SDA!");
                app.getTransactionStatusInformation().setOfflineDataAuthenticationWasPerformed(true);
                SignedStaticApplicationData ssad = app.getSignedStaticApplicationData();
                try {
                    if (!ssad.validate()) {
                        log.warn("SDA fails");
                        offlineVerificationFailed = true;
                    } else {
                        Log.debug("DataAuthenticationCode:" + Util.prettyPrintHex(ssad.getDataAuthenticationCode()));
                    }
                } catch (Exception e) {
                    log.error("SDA error:" + e.getMessage(), e);
                    offlineVerificationFailed = true;
                }
                tvr.setSDAFailed(offlineVerificationFailed);
            }

            // If neither the DDA nor the SDA branch ran, the not-performed bit is set.
            if (!offlinePerformed) {
                log.info("Offline Data Authentication Was Not Performed");
                tvr.setOfflineDataAuthenticationWasNotPerformed(true);
            }
        }
    }

// Установка ограничений на процесс эмвной транзакции

    protected void processingRestrictioins(TransactionType transactionType) {
        TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();
        byte terminalType = EMVTerminalProfile.getTerminalType();
        AdditionalTerminalCapabilities atc = EMVTerminalProfile.getAdditionalCapabilities();
        app.getApplicationVersionNumber();
        ApplicationUsageControl auc;
        // Usage-control checks run only when the card has an Application Usage Control. The card's
        // issuer country code is compared with the terminal country code decoded from its two
        // profile bytes, and equal codes count as domestic.
        if ((auc = app.getApplicationUsageControl()) != null) {
            int issuerCountryCode = app.getIssuerCountryCode();
            int terminalCountryCode = Util.binaryHexCodedDecimalToInt(Util.byteArrayToHexString(EMVTerminalProfile.getTerminalResidentData(new TagAndLength(EMVTags.TERMINAL_COUNTRY_CODE, 2))));
            boolean match = issuerCountryCode == terminalCountryCode;

            // Terminal types 0x14 to 0x16 with cash capability are checked against the ATM
            // permission; all others are checked against the non-ATM permission.
            if ((terminalType == 0x14 || terminalType == 0x15 || terminalType == 0x16) && atc.isCashCap()) {
                tvr.setRequestedServiceNotAllowedForCardProduct(!auc.validAtATMs());
            } else {
                tvr.setRequestedServiceNotAllowedForCardProduct(!auc.validAtTerminalsOtherThanATMs());
            }

            // The transaction type picks the domestic or international permission. For example, a
            // Goods sale with matching country codes is allowed only if validForDomesticGoods is
            // true.
            switch (transactionType) {
                case Cash:
                    tvr.setRequestedServiceNotAllowedForCardProduct(match ? !auc.validForDomesticCashTransactions() : !auc.validForInternationalCashTransactions());
                    break;
                case Goods:
                    tvr.setRequestedServiceNotAllowedForCardProduct(match ? !auc.validForDomesticGoods() : !auc.validForInternationalGoods());
                    break;
                case Services:
                    tvr.setRequestedServiceNotAllowedForCardProduct(match ? !auc.validForDomesticServices() : !auc.validForInternationalServices());
                    break;
                case Cashback:
                case PurchaseWithCashback:
                    tvr.setRequestedServiceNotAllowedForCardProduct(match ? !auc.domesticCashbackAllowed() : !auc.internationalCashbackAllowed());
                    break;
            }
        }

        // Dates are compared with the current system time. An effective date later than now sets
        // not-yet-effective, and an expiry earlier than now sets expired. A missing date skips its
        // check.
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

    /*
    + 0  Fail CVM processing
    + 1	Plaintext PIN verification performed by ICC
    + 2	Enciphered PIN verified online
    + 3	Plaintext PIN verification performed by ICC and signature (paper)
    + 4	Enciphered PIN verification performed by ICC
    + 5	Enciphered PIN verification performed by ICC and signature (paper)
    30 	Signature (paper)
    31	No CVM required
     */
    private boolean isTerminalSupportCVM(CVRule rule) {
        // Maps a rule's CVM method code to the terminal capability it needs; combined
        // PIN-and-signature methods need both. Method 0 (fail CVM) counts as supported, and any
        // code not listed returns false.
        TerminalCapabilities tc = EMVTerminalProfile.getCapabilities();

        boolean res = false;
        switch (rule.getMethod()) {
            case 0x00:	//0	Fail CVM processing
                res = true;
                break;
            case 0x01:	//1	Plaintext PIN verification performed by ICC
                res = tc.isPlaintextPIN();
                break;
            case 0x02:	//2	Enciphered PIN verified online
                res = tc.isOnlineEncipheredPIN();
                break;
            case 0x03:	//3	Plaintext PIN verification performed by ICC and signature (paper)
                res = tc.isPlaintextPIN() && tc.isSignature();
                break;
            case 0x04:	//4	Enciphered PIN verification performed by ICC
                res = tc.isOfflineEncipheredPIN();
                break;
            case 0x05:	//5	Enciphered PIN verification performed by ICC and signature (paper)
                res = tc.isOfflineEncipheredPIN() && tc.isSignature();
                break;
            case 0x1E:	//30	Signature (paper)
                res = tc.isSignature();
                break;
            case 0x1F:	//31	No CVM required
                res = tc.isNoCVM();
                break;
        }
        return res;
    }

    private boolean isCVMConditionRuleSatisfied(long amount_transaction, TransactionType transactionType, CVRule rule) {
        // Checks a rule's condition code against the transaction. Any code not handled, or a
        // handled case that does not match, returns false. For example, condition 2 is true for
        // Goods but false for Cash and PurchaseWithCashback, and condition 3 defers to
        // isTerminalSupportCVM.
        byte terminalType = EMVTerminalProfile.getTerminalType();
        AdditionalTerminalCapabilities atc = EMVTerminalProfile.getAdditionalCapabilities();

        boolean res = false;
        switch (rule.getConditionCode()) {
            case 0x00:// 0	Always
                return true;
            case 0x01:// 1	Cash transaction on terminal types 4-6 with cash capability
                switch (transactionType) {
                    case Cash:
                        // Condition 1 uses the low nibble of the terminal type, so 0x14, 0x15 and
                        // 0x16 all match, and it also needs cash capability.
                        switch (terminalType & 0x0F) {
                            case 4:
                            case 5:
                            case 6:
                                res = atc.isCashCap();
                                break;
                        }
                        break;
                }
                break;
            case 0x02:// 2	Neither cash nor purchase with cashback
                switch (transactionType) {
                    case Cash:
                    case PurchaseWithCashback:
                        return false;
                    default:
                        return true;
                }
            case 0x03:// 3	If terminal supports the CVM
                return isTerminalSupportCVM(rule);
            case 0x04:// 4	Cash transaction on terminal types 17-19 with cash capability
                switch (transactionType) {
                    case Cash:
                        switch (terminalType) {
                            case 17:
                            case 18:
                            case 19:
                                res = atc.isCashCap();
                                break;
                        }
                        break;
                }
                break;
            case 0x05:// 5	If purchase with cashback and terminal has cashback capability
                if (atc.isCashbackCap() && transactionType == TransactionType.PurchaseWithCashback) {
                    return true;
                } else {
                    return false;
                }
            case 0x06:// 6	If transaction in the application currency and is under X value (see below)
            case 0x07:// 	7	If transaction in the application currency and is over X value
            case 0x08:// 	8	If transaction in the application currency and is under Y value (see below)
            case 0x09:// 	9	If transaction in the application currency and is over Y value

                // Conditions 6 to 9 compare the amount strictly with the rule's X or Y field, and
                // they are false when the application currency code is absent. With X = 1000, an
                // amount of 999 satisfies 6, 1001 satisfies 7, and 1000 satisfies neither.
                byte[] terminalCountryCode = EMVTerminalProfile.getTerminalResidentData(new TagAndLength(EMVTags.TERMINAL_COUNTRY_CODE, 2));
                int appCurrency;
                if ((appCurrency = app.getApplicationCurrencyCode()) != -1) {
                    int tccInt = Integer.parseInt(Util.byteArrayToHexString(terminalCountryCode));
                    if (tccInt == appCurrency) {
                        switch (rule.getConditionCode()) {
                            case 0x06:// 6	If transaction in the application currency and is under X value (see below)
                                if (amount_transaction < rule.getAmountFieldX()) {
                                    return true;
                                } else {
                                    return false;
                                }
                            case 0x07:// 	7	If transaction in the application currency and is over X value
                                if (amount_transaction > rule.getAmountFieldX()) {
                                    return true;
                                } else {
                                    return false;
                                }
                            case 0x08:// 	8	If transaction in the application currency and is under Y value (see below)
                                if (amount_transaction < rule.getSecondAmountFieldY()) {
                                    return true;
                                } else {
                                    return false;
                                }
                            case 0x09:// 	9	If transaction in the application currency and is over Y value
                                if (amount_transaction > rule.getSecondAmountFieldY()) {
                                    return true;
                                } else {
                                    return false;
                                }
                        }
                    }
                }
                break;
        }
        return res;
    }

    /*
    + 0  Fail CVM processing
    + 1	Plaintext PIN verification performed by ICC
    + 2	Enciphered PIN verified online
    + 3	Plaintext PIN verification performed by ICC and signature (paper)
    + 4	Enciphered PIN verification performed by ICC
    + 5	Enciphered PIN verification performed by ICC and signature (paper)
    30 	Signature (paper)
    + 31	No CVM required
     */
    private boolean isTerminalRecogniseCVM(CVRule rule) {
        // Recognised methods are the same eight codes that isTerminalSupportCVM maps; processCVM
        // sets the unrecognised-CVM bit for any other code.
        boolean res = false;
        switch (rule.getMethod()) {
            case 0x00:	//0	Fail CVM processing
            case 0x01:	//1	Plaintext PIN verification performed by ICC
            case 0x02:	//2	Enciphered PIN verified online
            case 0x03:	//3	Plaintext PIN verification performed by ICC and signature (paper)
            case 0x04:	//4	Enciphered PIN verification performed by ICC
            case 0x05:	//5	Enciphered PIN verification performed by ICC and signature (paper)
            case 0x1E:	//30	Signature (paper)
            case 0x1F:	//31	No CVM required
                res = true;
                break;
        }
        return res;
    }

    // Оффлайновый ПИН
    private CVMResults.CVMResult pinOffline(CVRule rule) throws SmartCardException, Exception {
        // Runs offline PIN verification for methods 1, 3, 4 and 5. It returns Successful once the
        // card accepts a PIN and throws when entry cannot finish.
        log.info("pinOffline performed");
        TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();
        Integer ptc = null;
        // The PIN try counter is read from the card first. A value of 0 sets the
        // PIN-try-limit-exceeded bit and aborts without prompting; -1 means not available, which
        // is only logged before going on.
        session.readPINTryCounter();
        int ptcInt = app.getPINTryCounter();
        if (ptcInt == -1) {
            log.info("The absence of data: Application PIN Try Counter");
        } else if (ptcInt == 0) {
            tvr.setPinTryLimitExceeded(true);
            throw new Exception("Pin try limit exceeded");
        }
        int pin;
        try {
            // Loops until the card accepts a PIN. A PIN cached in offlinePin from an earlier
            // successful entry is reused without prompting. Otherwise the provider is asked, with
            // ptc null on the first prompt and the number of tries left after a wrong PIN.
            while (true) {
                if (offlinePin != -1) {
                    log.debug("Use session offlinePin");
                    pin = offlinePin;
                } else {
                    pin = pincodeProvider.getPlainPin(ptc);
                }
                try {
                    // Plaintext methods send the PIN in clear. Enciphered methods first get a
                    // challenge from the card and pass it to verifyPIN.
                    switch (rule.getMethod()) {
                        case 0x01: //1	Plaintext PIN verification performed by ICC
                        case 0x03: //3	Plaintext PIN verification performed by ICC and signature (paper)
                            session.verifyPIN(pin, true, null);
                            break;
                        case 0x04: //4	Enciphered PIN verification performed by ICC
                        case 0x05: //5	Enciphered PIN verification performed by ICC and signature (paper)
                            byte[] unpredictableNumber;
                            try {
                                unpredictableNumber = session.getChallenge();
                            } catch (SmartCardException e) {
                                log.error(e.getMessage());
                                throw new Exception(e);
                            }
                            session.verifyPIN(pin, false, unpredictableNumber);
                            break;
                    }
                    log.info("PIN is entered successfully");
                    break;
                } catch (PinTryException e) {
                    offlinePin = -1;
                    log.warn(e.getMessage());
                    // A wrong PIN clears the cache. While tries remain, the loop prompts again
                    // with the count; at zero the limit bit is set and the exception escapes.
                    if (e.getTriesLeft() == 0) {
                        tvr.setPinTryLimitExceeded(true);
                        throw e;
                    } else {
                        ptc = e.getTriesLeft();
                        log.info(String.format("PIN tries left: %d", e.getTriesLeft()));
                    }
                } catch (SmartCardException e) {
                    // Any other card or reader error clears the cache and ends PIN entry at once.
                    offlinePin = -1;
                    log.error(e.getMessage());
                    log.info("Terminate transaction!!!");
                    throw e;
                } catch (CardReaderException e) {
                    offlinePin = -1;
                    log.error(e.getMessage());
                    throw e;
                }
            }
        } catch (PinpadMalfunctionException e) {
            // A PIN-pad malfunction and a cardholder bypass each set their own TVR bit and
            // rethrow; onIcEmv turns a bypass into a user cancel.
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
        // Caching the accepted PIN lets a repeat of CVM processing in the same session verify
        // again without a new prompt.
        offlinePin = pin;
        return CVMResults.CVMResult.Successful;
    }

    // Онлайновый ПИН
    private CVMResults.CVMResult pinOnline(CVRule rule, CardData cardData) throws Exception {
        // Gets an online PIN block from the PIN pad for the host to verify; it returns Unknown and
        // never checks the PIN itself.
        log.info("pinOnline performed!!!");
        TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();
        try {
            // A bypass earlier in this card session goes straight to the same bypass handling
            // without asking again.
            if (pinCodeNotEntered) {
                throw new PinEntryBypassedException();
            }
            // The provider builds the PIN block from the application PAN and it is cached in
            // onlinePinBlock; a cached block is reused as it is.
            if (onlinePinBlock == null) {
                onlinePinBlock = pincodeProvider.getPinBlock(app.getPAN().getPanAsString());
            } else {
                log.debug("Use session onlinePinBlock");
            }
            log.info("PIN-block obtained");
        } catch (PinpadMalfunctionException e) {
            onlinePinBlock = null;
            log.warn("Pin-pad malfunction");
            tvr.setPinEntryRequiredAndPINPadNotPresentOrNotWorking(true);
            throw e;
        } catch (PinEntryBypassedException e) {
            pinCodeNotEntered = true;
            onlinePinBlock = null;
            log.warn("Rejection of enter PIN");
            tvr.setPinEntryRequired_PINPadPresent_ButPINWasNotEntered(true);
            throw e;
        }
        // The block goes into the card data for the host. The result is Unknown because the PIN
        // can only be checked online; the TVR records that an online PIN was entered.
        cardData.setPinBlock(onlinePinBlock);
        tvr.setOnlinePINEntered(true);
        return CVMResults.CVMResult.Unknown;
    }

    // Подпись
    private CVMResults.CVMResult signature(CVRule rule) throws Exception {
        // Nothing is captured on the terminal; the result is Unknown because a paper signature
        // cannot be checked here.
        log.info("SIGNATURE performed!!!");
        return CVMResults.CVMResult.Unknown;
    }

    /**
     * Dispatches a supported rule to its handler after recording, on the cached preCardData, the
     * capability, method and entity that the host will see. Method 0 and unknown codes throw, and
     * processCVM counts that as a failed rule.
     */
    private CVMResults.CVMResult performCVM(CVRule rule, CardData cardData) throws Exception {
        switch (rule.getMethod()) {
            case 0x00:	//0	Fail CVM processing
                throw new Exception("Fail CVM processing");
            case 0x01://1	Plaintext PIN verification performed by ICC
            case 0x04://4	Enciphered PIN verification performed by ICC
                preCardData.setCardholderAuthCapability(CardholderAuthCapability.CARDHOLDER_AUTH_CAPABILITY_PIN_VERIFY_POSSIBLE);
                preCardData.setCardholderAuthMethod(CardholderAuthMethod.CARDHOLDER_AUTH_METHOD_PIN_VERIFY);
                preCardData.setCardholderAuthEntity(CardholderAuthEntity.CARDHOLDER_AUTH_ENTITY_ICC);
                return pinOffline(rule);
            case 0x02://2	Enciphered PIN verified online
                preCardData.setCardholderAuthCapability(CardholderAuthCapability.CARDHOLDER_AUTH_CAPABILITY_PIN_VERIFY_POSSIBLE);
                preCardData.setCardholderAuthMethod(CardholderAuthMethod.CARDHOLDER_AUTH_METHOD_PIN_VERIFY);
                preCardData.setCardholderAuthEntity(CardholderAuthEntity.CARDHOLDER_AUTH_ENTITY_ONLINE);
                return pinOnline(rule, cardData);
            case 0x1E://30	Signature (paper)
                preCardData.setCardholderAuthCapability(CardholderAuthCapability.CARDHOLDER_AUTH_CAPABILITY_NO_ELECTRONIC_AUTH_OR_SIGNATURE);
                preCardData.setCardholderAuthMethod(CardholderAuthMethod.CARDHOLDER_AUTH_METHOD_MANUAL_SIGNATURE);
                preCardData.setCardholderAuthEntity(CardholderAuthEntity.CARDHOLDER_AUTH_ENTITY_SIGNATURE);
                return signature(rule);
            case 0x03://3	Plaintext PIN verification performed by ICC and signature (paper)
            case 0x05://5	Enciphered PIN verification performed by ICC and signature (paper)
                // For combined methods the signature step runs first, then pinOffline, which picks
                // plaintext or enciphered verification from the rule's method code.
                CVMResults.CVMResult res1 = signature(rule);
                CVMResults.CVMResult res2 = pinOffline(rule);
                preCardData.setCardholderAuthCapability(CardholderAuthCapability.CARDHOLDER_AUTH_CAPABILITY_PIN_VERIFY_POSSIBLE);
                preCardData.setCardholderAuthMethod(CardholderAuthMethod.CARDHOLDER_AUTH_METHOD_PIN_VERIFY);
                preCardData.setCardholderAuthEntity(CardholderAuthEntity.CARDHOLDER_AUTH_ENTITY_ICC);
                return res1 != CVMResults.CVMResult.Unknown && res2 != CVMResults.CVMResult.Unknown
                        ? CVMResults.CVMResult.Successful : CVMResults.CVMResult.Unknown;
            // No CVM required succeeds at once and records no authentication.
            case 0x1F://31	No CVM required
                preCardData.setCardholderAuthCapability(CardholderAuthCapability.CARDHOLDER_AUTH_CAPABILITY_PIN_VERIFY_POSSIBLE);
                preCardData.setCardholderAuthMethod(CardholderAuthMethod.CARDHOLDER_AUTH_METHOD_NOT_AUTHENTICATED);
                preCardData.setCardholderAuthEntity(CardholderAuthEntity.CARDHOLDER_AUTH_ENTITY_NO_AUTHENTICATION);
                return CVMResults.CVMResult.Successful;
            default:
                throw new Exception("Unknown CVM");
        }
    }

    /**
     * Walks the card's CVM list, runs the first rule whose condition holds and that the terminal
     * can perform, and records the outcome as CVM Results in both the profile and cvmResults. It
     * throws only for a PIN bypass or a card error.
     */
    protected void processCVM(long amount, TransactionType transactionType, CardData cardData) throws PinEntryBypassedException {
        // last is the rule reported in the CVM Results; failed is the verdict for the rule
        // evaluated most recently.
        CVRule last = null;
        boolean failed = false;
        ApplicationInterchangeProfile aip = app.getApplicationInterchangeProfile();
        TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();
        TransactionStatusInformation tsi = app.getTransactionStatusInformation();
        EMVTerminalProfile.getCapabilities();
        CVMList cvmList = app.getCVMList();
        // Cardholder verification runs only if the AIP says it is supported. Without support the
        // result is Unknown and the TVR is not changed. With support but an empty or missing list,
        // the ICC-data-missing bit is set and the result is Unknown.
        if (aip.isCardholderVerificationSupported()) {
            if (cvmList != null && !cvmList.getCvRules().isEmpty()) {
                int understandCount = 0, satisfiedCount = 0;
                int index = 0;
                int rulesCount = cvmList.getCvRules().size();
                CVMResults.CVMResult result = CVMResults.CVMResult.Failed;
                // Rules are walked in card order. Worked case: an online-PIN rule with condition
                // 3, then a signature rule with condition 0, on a terminal without online PIN. The
                // first rule fails condition 3 and is skipped. The second is satisfied, recognised
                // and supported, and signature returns Unknown, so failed is false and the loop
                // breaks with last set to the signature rule.
                for (index = 0; index < rulesCount; index++) {
                    CVRule rule = cvmList.getCvRules().get(index);

                    log.debug("---------------------");
                    log.debug("CVM RULE:");
                    log.debug(rule.toString());
                    byte condCode = rule.getConditionCode();
                    if (!isCVMConditionRuleSatisfied(amount, transactionType, rule)) {
                        log.debug("Selected CVM rule not satisfied to additional terminal capabilities. Select next CVM Rule");
                    } else {
                        satisfiedCount++;
                        // A Fail CVM processing rule stops the walk with a failure and becomes the
                        // reported rule.
                        if (rule.failCVMProcessing()) {
                            understandCount++;
                            last = rule;
                            failed = true;
                            break;
                        } else {
                            if (isTerminalRecogniseCVM(rule)) {
                                understandCount++;
                                if (isTerminalSupportCVM(rule)) {
                                    last = rule;
                                    failed = false;
                                    try {
                                        // A card error or a PIN bypass leaves processCVM at once;
                                        // any other exception from the handler marks this rule
                                        // failed so the walk can go on.
                                        result = performCVM(rule, cardData);
                                    } catch (SmartCardException e) {
                                        throw e;
                                    } catch (PinEntryBypassedException ex) {
                                        log.error("error:" + ex.getMessage(), ex);
                                        throw ex;
                                    } catch (Exception ex) {
                                        log.error("error:" + ex.getMessage(), ex);
                                        failed = true;
                                    }
                                } else {
                                    log.debug("CVM RULE not support");
                                    failed = true;
                                    // An unsupported method fails the rule, so the next rule is
                                    // tried. Under conditions other than 3 an unsupported PIN
                                    // method also sets the PIN-pad-not-present bit.
                                    if (condCode != 0x03) {
                                        if (rule.encipheredPINVerifiedOnline()
                                                || rule.plaintextPINVerificationPerformedByICC()
                                                || rule.plaintextPINVerificationPerformedByICCAndSignature_paper_()
                                                || rule.encipheredPINVerificationPerformedByICC()
                                                || rule.encipheredPINVerificationPerformedByICCAndSignature_paper_()) {
                                            tvr.setPinEntryRequiredAndPINPadNotPresentOrNotWorking(true);
                                            failed = true;
                                        }
                                    }
                                }
                            } else {
                                // An unrecognised method code fails the rule and sets the
                                // unrecognised-CVM bit.
                                tvr.setUnrecognisedCVM(true);
                                failed = true;
                            }
                            // The walk stops on success, or on failure when the rule's flag says
                            // to fail cardholder verification. Otherwise a failure moves on to the
                            // next rule, and a failure on the final rule keeps failed set.
                            if (!failed || rule.failCardholderVerificationIfThisCVMIsUnsuccessful()) {
                                log.debug("Last verification failed. Abort verification according to RFU");
                                break;
                            } else if (index + 1 == rulesCount) {
                                failed = true;
                            }
                        }
                    }
                }

                // The rule's bytes are reported only if a rule was attempted and at least one rule
                // was both satisfied and understood; otherwise a bare Failed result is stored. If
                // no condition was satisfied, last is null and failed is false, which also ends as
                // Failed with the not-successful TVR bit set.
                if (failed) {
                    if (last != null && understandCount > 0 && satisfiedCount > 0) {
                        cvmResults = new CVMResults(last.getFirstByte(), last.getConditionCode(), CVMResults.CVMResult.Failed);
                    } else {
                        cvmResults = new CVMResults(CVMResults.CVMResult.Failed);
                    }
                    tvr.setCardholderVerificationWasNotSuccessful(true);
                } else {
                    if (last != null) {
                        cvmResults = new CVMResults(last.getFirstByte(), last.getConditionCode(), result);
                    } else {
                        cvmResults = new CVMResults(CVMResults.CVMResult.Failed);
                        tvr.setCardholderVerificationWasNotSuccessful(true);
                    }
                }
                // The TSI marks cardholder verification as performed whenever a non-empty CVM list
                // was walked, whatever the outcome.
                tsi.setCardholderVerificationWasPerformed(true);
            } else {
                tvr.setICCDataMissing(true);
                cvmResults = new CVMResults(CVMResults.CVMResult.Unknown);
            }
        } else {
            cvmResults = new CVMResults(CVMResults.CVMResult.Unknown);
        }
        log.debug("CVM Result: " + cvmResults);
        // onIcEmv later copies the cvmResults field into the ICC request data.
        EMVTerminalProfile.setCVMResults(cvmResults.getBytes());
    }

    /**
     * Sets the TVR bits for floor limit, random online selection, new card and consecutive offline
     * limits, then marks risk management as performed in the TSI.
     */
    protected void terminalRiskManagement(long amount_transaction) {
        TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();
        TransactionStatusInformation tsi = app.getTransactionStatusInformation();
        // Risk parameters come from the list loaded at class load, looked up by the selected AID.
        // An amount equal to or above the floor limit sets the floor-limit bit, so amount 5000
        // with floor 5000 sets it.
        TRMProperties trm = RiskManagementAIDList.searchTRM(app.getAID().getAIDBytes());
        long floorLimit = trm.getTerminalFloorLimit();
        if (amount_transaction >= floorLimit) {
            tvr.setTransactionExceedsFloorLimit(true);
        }
        byte terminalType = EMVTerminalProfile.getTerminalType();
        // Random online selection runs only for terminal types whose low nibble is 2 or 5. Below
        // the threshold the base target percentage applies. Between the threshold and the floor
        // limit the target rises linearly toward the maximum. At or above the floor limit it is
        // 100, and every draw of 0 to 99 is then selected.
        switch (terminalType & 0x0F) {
            case 0x02:
            case 0x05:
                // Random transaction selection for online processing
                int rnd = new SecureRandom().nextInt(100);
                int target;
                if (amount_transaction < trm.getThresholdValue()) {
                    target = trm.getTargetPercentage();
                } else {
                    if (amount_transaction >= trm.getThresholdValue() && amount_transaction < trm.getTerminalFloorLimit()) {
                        // Worked case: threshold 1000, floor 5000, target 20, maximum 50, amount
                        // 3000. factor = 2000 / 4000 = 0.5, percentDiff = 30 and scaledDiff = 15,
                        // so the target is 35, and the transaction is selected when the draw is
                        // below 35. intValue drops any fraction.
                        BigDecimal amountDiff = new BigDecimal(amount_transaction - trm.getThresholdValue());
                        BigDecimal rangeDiff = new BigDecimal(trm.getTerminalFloorLimit() - trm.getThresholdValue());
                        BigDecimal factor = amountDiff.divide(rangeDiff, 10, RoundingMode.HALF_UP);
                        BigDecimal percentDiff = new BigDecimal(trm.getMaximumTargetPercentage() - trm.getTargetPercentage());
                        BigDecimal scaledDiff = percentDiff.multiply(factor);
                        BigDecimal transactionTargetPercenage = scaledDiff.add(new BigDecimal(trm.getTargetPercentage()));
                        target = transactionTargetPercenage.intValue();
                    } else {
                        target = 100;
                    }
                }
                tvr.setTransactionSelectedRandomlyForOnlineProcessing(rnd < target);

        }
        // A last online ATC of 0 marks a new card. The ATC value is built from the first two ATC
        // bytes.
        int latc = app.getLastOnlineATCRegister();
        int atc = -1;
        if (app.getATC() != null) {
            atc = Util.byteToInt(app.getATC()[0], app.getATC()[1]);
        }

        if (latc == 0) {
            tvr.setNewCard(true);
        }
        int lower = app.getLowerConsecutiveOfflineLimit();
        int upper = app.getUpperConsecutiveOfflineLimit();
        // Both consecutive offline limits must be present for these bits to change. With ATC 10
        // and last online ATC 7 the count is 3, so a lower limit of 2 is exceeded and an upper
        // limit of 5 is not. If either counter is missing, both limit bits are set.
        if (lower != -1 && upper != -1) {
            if (latc != -1 && atc != -1) {
                int consecutiveCount = atc - latc;
                tvr.setLowerConsecutiveOfflineLimitExceeded(consecutiveCount > lower);
                tvr.setUpperConsecutiveOfflineLimitExceeded(consecutiveCount > upper);
            } else {
                tvr.setLowerConsecutiveOfflineLimitExceeded(true);
                tvr.setUpperConsecutiveOfflineLimitExceeded(true);
            }
        }
        tsi.setTerminalRiskManagementWasPerformed(true);
    }

    /* Определяет необходимость onLine/offLine обработки транзакции */
    private boolean isAnyBitOfMaskedActionCodeSet(byte[] tvr, byte[] iac, byte[] tac) {
        // Checks the first five bytes of the TVR against both action codes and returns true as
        // soon as any TVR bit is also set in the issuer or terminal code. For example, TVR byte 0
        // of 0x04 with IAC byte 0 of 0x0C matches.
        for (int i = 0; i < 5; i++) {
            if (((tvr[i] & iac[i]) != 0) || ((tvr[i] & tac[i]) != 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the cryptogram type to request from the TVR and the issuer and terminal action
     * codes.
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

        // Missing issuer action codes take fixed defaults. Denial becomes all zeros, so only the
        // terminal code can deny. Online and default become all ones, so any set TVR bit matches
        // them.
        if (IAC_denial == null) {
            IAC_denial = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00};
        }
        if (IAC_online == null) {
            IAC_online = new byte[]{-1, -1, -1, -1, -1};
        }
        if (IAC_default == null) {
            IAC_default = new byte[]{-1, -1, -1, -1, -1};
        }
        log.info("    IAC");
        log.info("        Denial: " + Util.byteArrayToHexString(IAC_denial));
        log.info("        Online: " + Util.byteArrayToHexString(IAC_online));
        log.info("        Default: " + Util.byteArrayToHexString(IAC_default));

        log.info("    TAC");
        log.info("        Denial: " + Util.byteArrayToHexString(TAC_denial));
        log.info("        Online: " + Util.byteArrayToHexString(TAC_online));
        log.info("        Default: " + Util.byteArrayToHexString(TAC_default));

        // Denial is checked first for every terminal type and overrides online and default.
        if (isAnyBitOfMaskedActionCodeSet(tvr.toByteArray(), IAC_denial, TAC_denial)) {
            log.info("Denial action code matches TVR. Aborting transaction. Generate AAC");
            return TerminalACType.AAC;
        }
        log.info("Denial action code not matches TVR. Checking Online action code");
        // Terminals with low nibble 3 or 6 cannot go online, so the default codes decide between
        // AAC and TC.
        switch (terminalType & 0x0F) {
            case 0x03://3 Offline-only terminal: A terminal where the merchant has no ability to process transactions online.
            case 0x06:
                if (isAnyBitOfMaskedActionCodeSet(tvr.toByteArray(), IAC_default, TAC_default)) {
                    log.info("Default action code matches TVR. Can't process on offline only terminal. Aborting trancaction. Generate AAC");
                    return TerminalACType.AAC;
                } else {
                    log.info("Default action code not matches TVR. Can process on offline only terminal. Generate TC");
                    return TerminalACType.TC;
                }
            default:
                // Other terminals go online when an online code matches. If none does, online-only
                // types (low nibble 1 or 4) still request ARQC and the rest approve offline with
                // TC; type 0x22 with no matching bits, for example, gets TC.
                if (isAnyBitOfMaskedActionCodeSet(tvr.toByteArray(), IAC_online, TAC_online)) {
                    log.info("Online action code matches TVR. Process in online. Generate ARQC");
                    return TerminalACType.ARQC;
                } else {
                    switch (terminalType & 0x0F) {
                        case 0x01:
                        case 0x04:
                            log.info("Online terminal. Process in online. Generate ARQC");
                            return TerminalACType.ARQC;
                        default:
                            log.info("Action codes not matches TVR. Can process in offline. Generate TC");
                            return TerminalACType.TC;
                    }
                }
        }
    }

    /**
     * Sends GENERATE AC with the CDOL1 data and the requested type, then stores the card's answer
     * from its Cryptogram Information Data in cardAC; that answer can differ from the request.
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
     * Same as generateFirstAC but uses CDOL2; cardAC is overwritten with the final cryptogram
     * type.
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

    protected IssuerScriptResults performScriptProcessing(List<byte[]> issuerScriptTemplate, IssuerScriptResults results, boolean crytical) {
        TransactionStatusInformation tsi = app.getTransactionStatusInformation();
        TerminalVerificationResults tvr = EMVTerminalProfile.getTerminalVerificationResults();

        // Results are added to the object passed in, so the critical and non-critical passes in
        // finish build one list; a null argument starts a new one.
        IssuerScriptResults scriptResults = results;
        if (results == null) {
            scriptResults = new IssuerScriptResults();
        }
        // Each script block gets its own result entry, added before its commands run.
        for (byte[] blockData : issuerScriptTemplate) {
            log.debug("BLOCK:" + Util.prettyPrintHex(blockData));
            IssuerScriptResult scriptResult = new IssuerScriptResult();
            scriptResults.add(scriptResult);
            ByteArrayInputStream is = new ByteArrayInputStream(blockData);
            boolean allSuccess = true;
            // Parses TLVs from the block while at least two bytes remain. The script identifier
            // sets the result's id, command tags are counted and sent to the card unparsed, and
            // any other tag is skipped.
            while (is.available() >= 2) {
                BERTLV tlv;
                if ((tlv = EMVUtil.getNextTLV(is)).getTag().equals(EMVTags.ISSUER_SCRIPT_IDENTIFIER)) {
                    log.debug("BLOCK ID:" + Util.prettyPrintHex(tlv.getValueBytes()));
                    scriptResult.setId(tlv.getValueBytes());
                    continue;
                }
                if (!tlv.getTag().equals(EMVTags.ISSUER_SCRIPT_COMMAND)) {
                    continue;
                }
                scriptResult.increment();
                ABDUResponse response;
                String command = Util.byteArrayToHexString(tlv.getValueBytes());
                try {
                    log.debug("EXECUTE SCRIPT:" + command);
                    response = EMVUtil.sendCmdNoParse(cardConnection, command);
                    byte SW1;
                    // SW1 is compared with three accepted byte values; a match counts as success
                    // and marks script processing as performed in the TSI. Any other SW1, or a
                    // reader error, fails the block and skips its remaining commands.
                    if ((SW1 = response.getSw1()) == (byte) '\u0090' || SW1 == (byte) 'b' || SW1 == (byte) 'c') {
                        log.debug("SUCCESS");
                        tsi.setScriptProcessingWasPerformed(true);
                    } else {
                        log.debug("FAIL");
                        scriptResult.setResult(false);
                        allSuccess = false;
                        break;
                    }
                } catch (CardReaderException ex) {
                    log.error("ERROR:" + ex.getMessage());
                    log.debug("FAIL");
                    scriptResult.setResult(false);
                    allSuccess = false;
                    break;
                }
            }

            // A block with no failing command, even one with no commands at all, is marked
            // successful. A failed block sets the before- or after-final-GENERATE-AC TVR bit,
            // depending on crytical.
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

    private static String toString(byte[] data) {
        // Formats bytes as upper-case hex pairs, each followed by a space, so {0x0A, 0xFF} gives
        // "0A FF ". Null gives an empty string, which keeps the log lines in finish from failing
        // on missing response fields.
        if (data == null) {
            return "";
        }
        String str = "";
        for (byte b : data) {
            str += String.format("%02X ", b);
        }
        return str;
    }

    private static String toString(List<Byte> data) {
        // List form of the same formatting; each Byte is unboxed before it is formatted.
        if (data == null) {
            return "";
        }
        String str = "";
        for (byte b : data) {
            str += String.format("%02X ", b);
        }
        return str;
    }
}
