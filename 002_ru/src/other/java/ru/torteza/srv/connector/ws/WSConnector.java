/*
 * Connects the terminal to its central server over SOAP. Each public method turns local domain
 * objects into generated stub request types, gets a freshly built port for the currently selected
 * server address, calls one web-service operation and maps the reply back. The constructor
 * validates configuration, sets JVM-wide proxy and timeout properties, loads the key pair into a
 * SignatureAuth, and fills an AddressSelector from reference data or from the configured server.
 * Remote calls share one cycle: pick an address, create a PackageHeader, invoke, pass on the
 * returned header's reference version and status, and record success or failure for that address.
 * The scheme normally comes from point options through getScheme, but operation, card, activation,
 * collection and advanced-request calls always use https.
 */
package ru.torteza.srv.connector.ws;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.state.TerminalState;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.statistics.Statistics;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.FeeSum;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.NestedData;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.operation.OperationState;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.reference.adv.AdvStatisticRequest;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuGroupKey;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.BINList;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.TransportType;
import ru.torteza.reference.point.ZReportDayTime;
import ru.torteza.reference.pos.CloseDayReport;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.service.comission.PaymentSource;
import ru.torteza.srv.api.card.CardCover;
import ru.torteza.srv.api.card.CardOperation;
import ru.torteza.srv.api.card.SaleConfirm;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.CbcStatus;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.api.communal.Calculation;
import ru.torteza.srv.api.communal.PayerId;
import ru.torteza.srv.api.communal.PayerResponse;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.fcontroller.FiscalControllerState;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.iface.NetworkDevice;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.network.NetworkStatistics;
import ru.torteza.srv.api.network.NetworkStatisticsRequest;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.api.oth.FindOperationResult;
import ru.torteza.srv.api.oth.JammInfo;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.api.refs.References;
import ru.torteza.srv.api.request.RequestResult;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.connector.AppStateWatcher;
import ru.torteza.srv.connector.ConnectorConfiguration;
import ru.torteza.srv.connector.ConnectorConfigurationException;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ProxyConfiguration;
import ru.torteza.srv.connector.ServerAddress;
import ru.torteza.srv.connector.ServerInterface;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.srv.connector.selector.AddressSelector;
import ru.torteza.srv.connector.ws.security.BasicSecurityException;
import ru.torteza.srv.connector.ws.security.SSLSocketFactory;
import ru.torteza.srv.connector.ws.security.SecurityHandler;
import ru.torteza.srv.connector.ws.security.SignatureAuth;
import ru.torteza.srv.connector.ws.stub.ActivationRequest;
import ru.torteza.srv.connector.ws.stub.BINListStub;
import ru.torteza.srv.connector.ws.stub.BonusRequest;
import ru.torteza.srv.connector.ws.stub.BonusResult;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxAmountRequest;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.connector.ws.stub.BoxInfoRequest;
import ru.torteza.srv.connector.ws.stub.BoxStatus;
import ru.torteza.srv.connector.ws.stub.BoxStatusRequest;
import ru.torteza.srv.connector.ws.stub.CardGoodsResponse;
import ru.torteza.srv.connector.ws.stub.CardRequest;
import ru.torteza.srv.connector.ws.stub.CashBackCardStub;
import ru.torteza.srv.connector.ws.stub.CashUnitStub;
import ru.torteza.srv.connector.ws.stub.CbcStatusRequest;
import ru.torteza.srv.connector.ws.stub.CheckCopyRequest;
import ru.torteza.srv.connector.ws.stub.ChildOperationStub;
import ru.torteza.srv.connector.ws.stub.ClientPaymentRequest;
import ru.torteza.srv.connector.ws.stub.CloseDayReportRequest;
import ru.torteza.srv.connector.ws.stub.CommandResultRequest;
import ru.torteza.srv.connector.ws.stub.DemandRequest;
import ru.torteza.srv.connector.ws.stub.DeviceInfoRequest;
import ru.torteza.srv.connector.ws.stub.DeviceInfoStub;
import ru.torteza.srv.connector.ws.stub.DeviceStatusRequest;
import ru.torteza.srv.connector.ws.stub.EncashmentResult;
import ru.torteza.srv.connector.ws.stub.EventRequest;
import ru.torteza.srv.connector.ws.stub.FindOperationRequest;
import ru.torteza.srv.connector.ws.stub.GroupOperationRequest;
import ru.torteza.srv.connector.ws.stub.GroupOperationStub;
import ru.torteza.srv.connector.ws.stub.HoldRequest;
import ru.torteza.srv.connector.ws.stub.HoldResponse;
import ru.torteza.srv.connector.ws.stub.JammRequest;
import ru.torteza.srv.connector.ws.stub.KeeperStub;
import ru.torteza.srv.connector.ws.stub.MenuGroupKeyStub;
import ru.torteza.srv.connector.ws.stub.MenuItemStub;
import ru.torteza.srv.connector.ws.stub.MenuStub;
import ru.torteza.srv.connector.ws.stub.MoneyCollectionRequest;
import ru.torteza.srv.connector.ws.stub.MoneyCollectionResponse;
import ru.torteza.srv.connector.ws.stub.MoneyCollectionStub;
import ru.torteza.srv.connector.ws.stub.NetworkDeviceRequest;
import ru.torteza.srv.connector.ws.stub.OperationCopy;
import ru.torteza.srv.connector.ws.stub.OperationCopyResult;
import ru.torteza.srv.connector.ws.stub.OperationRequest;
import ru.torteza.srv.connector.ws.stub.OperationResult;
import ru.torteza.srv.connector.ws.stub.OperationStub;
import ru.torteza.srv.connector.ws.stub.PackageHeader;
import ru.torteza.srv.connector.ws.stub.PayerRequest;
import ru.torteza.srv.connector.ws.stub.PointOptionsStub;
import ru.torteza.srv.connector.ws.stub.ReferencesStub;
import ru.torteza.srv.connector.ws.stub.RequestStub;
import ru.torteza.srv.connector.ws.stub.SalesConfirmRequest;
import ru.torteza.srv.connector.ws.stub.SalesConfirmStub;
import ru.torteza.srv.connector.ws.stub.ServiceTypeStub;
import ru.torteza.srv.connector.ws.stub.StatisticsRequest;
import ru.torteza.srv.connector.ws.stub.SystemInfoRequest;
import ru.torteza.srv.connector.ws.stub.VerifyRequest;
import ru.torteza.srv.connector.ws.stub.ZReportDayTimeStub;
import ru.torteza.srv.connector.ws.stub.ZReportInfoRequest;
import ru.torteza.srv.connector.ws.stub.advanced.AdvancedResponse;
import ru.torteza.srv.connector.ws.util.WSUtils;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;

/**
 * State shared by every call lives here: the point number, the signing keys, the address pool with
 * its per-address error state, and the useHttpsPing flag. The flag and the selector state change
 * as calls succeed or fail, so the outcome of one call affects how later calls and address checks
 * behave.
 */
public class WSConnector extends ServerInterface {

    private ConnectorConfiguration configuration;
    private ProxyConfiguration proxyConfiguration;
    /**
     * Signing material built from the two key files in the constructor; every port built by
     * getBusinessService gets a new SecurityHandler wrapping this same object.
     */
    private SignatureAuth auth;
    /**
     * Logs go to the logger named net; the constructor switches additivity off so these records
     * are not also passed to parent appenders.
     */
    private Logger log = Logger.getLogger("net");
    /**
     * Point number parsed from the point parameter; createHeader copies it into every outgoing
     * header.
     */
    private int point;
    /**
     * Pool of server addresses. getAddress picks the target of each call, and updateState(address,
     * true/false) records a failure or success for it; getErrorCount and getErrorAddresses read
     * that record back for logging and for checkServerAddresses.
     */
    private AddressSelector<ServerAddress> addressSelector;
    private final static String PATH = "/ws2/BusinessService";
    /**
     * Prefix for downloadImage; the image name is appended as given after the img= query
     * parameter.
     */
    private final static String IMAGE_PATH = "/server/simages?img=";
    /**
     * Prefix for downloadFile; the file name is appended as given after the file= query parameter.
     */
    private final static String FILE_PATH = "/server/sfiles?file=";
    /**
     * Credentials returned by the default Authenticator for proxy challenges; stays null when
     * proxy authentication is not configured.
     */
    private PasswordAuthentication proxyAuth;
    /**
     * Becomes true once an http ping has failed and the https retry has succeeded; from then on
     * ping() and checkServerAddresses go straight to https. Nothing in this class sets it back to
     * false.
     */
    private boolean useHttpsPing;

    /**
     * Source of the terminal state whose error code goes into every header; the constructor
     * rejects a null watcher.
     */
    private AppStateWatcher stateWatcher;

    /**
     * Validates the configuration, applies proxy and timeout settings to the whole JVM, loads the
     * keys and registers the server addresses. Any missing or malformed required setting aborts
     * construction with a ConnectorConfigurationException, so a constructed connector always has a
     * point number, an auth object and at least one address.
     */
    public WSConnector(ConnectorConfiguration configuration, ProxyConfiguration proxy, AppStateWatcher stateWatcher) throws ConnectorConfigurationException {
        log.setAdditivity(false);
        this.configuration = configuration;
        this.proxyConfiguration = proxy;
        this.stateWatcher = stateWatcher;
        // Fields are assigned before validation, and the checks then fail on the first missing
        // piece in this order: connector configuration, proxy configuration, point parameter,
        // state watcher.
        this.addressSelector = new AddressSelector<ServerAddress>();
        if (configuration == null) {
            throw new ConnectorConfigurationException("Конфигурация коннектора не найдена");
        }
        if (proxy == null) {
            throw new ConnectorConfigurationException("Конфигурация proxy не найдена");
        }

        if (configuration.getParams().get("point") == null) {
            throw new ConnectorConfigurationException("Не найден номер точки!");
        }

        if (stateWatcher == null) {
            throw new ConnectorConfigurationException("StateWatcher не задан");
        }


        // The proxy host currently known to SystemProp is logged before the properties below are
        // cleared.
        log.info("proxy111=" + SystemProp.getHttpProxyHost());
        // Proxy settings are system properties shared by the whole JVM; they are cleared first so
        // that a connector built with the proxy disabled does not keep a host and port left by an
        // earlier configuration.
        System.setProperty("proxySet", "false");
        System.getProperties().remove("http.proxyHost");
        System.getProperties().remove("https.proxyHost");
        System.getProperties().remove("http.proxyPort");
        System.getProperties().remove("https.proxyPort");


        log.info("proxy=" + proxy);


        // The proxy is applied only when it is enabled and both host and port are present; the
        // same host and port are used for http and https traffic.
        if (proxy.isUseProxy() && proxy.getProxyHost() != null && proxy.getProxyPort() != null) {
            System.setProperty("proxySet", "true");
            System.setProperty("http.proxyHost", proxy.getProxyHost());
            System.setProperty("https.proxyHost", proxy.getProxyHost());
            System.setProperty("http.proxyPort", proxy.getProxyPort());
            System.setProperty("https.proxyPort", proxy.getProxyPort());

            // Authenticator.setDefault is JVM-wide. The installed authenticator answers only PROXY
            // requests, returning null for server challenges so the proxy credentials are never
            // offered to a target server.
            if (proxyConfiguration.isAuthProxy() && proxyConfiguration.getProxyUser() != null && proxyConfiguration.getProxyPassword() != null) {
                proxyAuth = new PasswordAuthentication(proxy.getProxyUser(), proxy.getProxyPassword().toCharArray());
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        if (getRequestorType() == RequestorType.PROXY) {
                            return proxyAuth;
                        }
                        return null;
                    }
                });
            }
        }
        // Any parse failure of the point number becomes a configuration error; for example
        // point=12a stops construction here.
        try {
            point = Integer.parseInt(configuration.getParams().get("point"));
        } catch (Exception e) {
            throw new ConnectorConfigurationException("Не верный формат номера точки!");
        }

        // Both key parameters must be present before either file is read.
        if (configuration.getParams().get("private-key") == null || configuration.getParams().get("public-key") == null) {
            throw new ConnectorConfigurationException("Не найдены ключи для подключения!");
        }

        String priv = null;
        String pub = null;
        try {
            // The parameters are file paths; the file contents, not the paths, are passed to
            // SignatureAuth, and any read error is wrapped as a configuration error.
            priv = FileUtil.readFile(new File(configuration.getParams().get("private-key")));
            pub = FileUtil.readFile(new File(configuration.getParams().get("public-key")));
        } catch (Exception ex) {
            throw new ConnectorConfigurationException(ex);
        }
        ServerAddress[] addresses = null;
        try {
            auth = new SignatureAuth(priv, pub);
        } catch (BasicSecurityException ex) {
            throw new ConnectorConfigurationException(ex);
        }
        try {
            // Addresses from reference data take priority; the server, port and scheme parameters
            // are only required when reference data supplies none.
            addresses = ReferenceManager.getInstance().getServerAddresses();
        } catch (ReferenceException re) {
            throw new ConnectorConfigurationException(re);
        }
        if (addresses == null || addresses.length == 0) {
            if (configuration.getParams().get("server") == null || configuration.getParams().get("port") == null || configuration.getParams().get("scheme") == null) {
                throw new ConnectorConfigurationException("Не заданы настройки сервера");
            }
            // The http-port parameter is optional: a missing or unparsable value leaves 0, and
            // getBusinessService treats 0 as having no plain-http port, sending http requests to
            // https on the main port instead.
            int httpPort = 0;
            try {
                if (configuration.getParams().get("http-port") != null) {
                    httpPort = Integer.parseInt(configuration.getParams().get("http-port"));
                }
            } catch (Exception e) {

            }
            addresses = new ServerAddress[1];
            // The port parameter is parsed outside any try block here, so a non-numeric value ends
            // construction with an unchecked NumberFormatException rather than a
            // ConnectorConfigurationException.
            addresses[0] = new ServerAddress(configuration.getParams().get("server"), Integer.parseInt(configuration.getParams().get("port")), httpPort);
        }

        // Addresses are registered in array order; which one getAddress returns is decided by
        // AddressSelector.
        for (ServerAddress serverAddress : addresses) {
            log.info("Добавляем адрес : " + serverAddress);
            addressSelector.addAddress(serverAddress);

        }
        // These sun.net properties set the JVM-wide default connect and read timeouts for URL
        // connections, in milliseconds, so the value also bounds downloadImage; getBusinessService
        // sets the SOAP-level timeouts separately from the same parameter.
        if (configuration.getParams().get("timeout") != null) {
            log.info("Установлен таймаут соединения : " + configuration.getParams().get("timeout"));
            System.setProperty("sun.net.client.defaultConnectTimeout", configuration.getParams().get("timeout"));
            System.setProperty("sun.net.client.defaultReadTimeout", configuration.getParams().get("timeout"));
        }
    }
    public final static String tmp = "/u3+7QAAAAIAAAABAAAAAgANc29mdCBsb2dpYyBjYQAAARtN7GFbAAVYLjUwOQAABJYwggSSMIIDeqADAgECAgkAp8csqJnLMqYwDQYJKoZIhvcNAQEFBQAwgYwxCzAJBgNVBAYTAlJVMQ4wDAYDVQQIEwVBbHRhaTEQMA4GA1UEBxMHQmFybmF1bDETMBEGA1UEChMKU29mdCBMb2dpYzELMAkGA1UECxMCSVQxFjAUBgNVBAMTDVNvZnQgTG9naWMgQ0ExITAfBgkqhkiG9w0BCQEWEmluZm9Ac29mdC1sb2dpYy5ydTAeFw0wODA3MjMwMzEzMjlaFw0yODA3MTgwMzEzMjlaMIGMMQswCQYDVQQGEwJSVTEOMAwGA1UECBMFQWx0YWkxEDAOBgNVBAcTB0Jhcm5hdWwxEzARBgNVBAoTClNvZnQgTG9naWMxCzAJBgNVBAsTAklUMRYwFAYDVQQDEw1Tb2Z0IExvZ2ljIENBMSEwHwYJKoZIhvcNAQkBFhJpbmZvQHNvZnQtbG9naWMucnUwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDRQmNLYYb5bdexVYNxvTTQxtGoD3InQWII0nyQlwrb+KY0UxQ5sCR7AfCpzuJv/0bs7ONgwfKOXsnj6qwfNSyRIaPQeZ968p1LnFHpvGVcYZnPEDG9A2KlzG4fYZnA+sHXi/shHuJLGErKPFT9Fz4u0dLEURnGlwEN7wvpOMoillS1R8B76tOqv0u3jbNuK+BV9QSDZ+lq5kN+HjqYlZjNnA3Zp/Rz9LGoyq3qEz1X8oWCFeH4mffC6lCNdB8+wwh1ajjso1Gmlqv30yxlFGkAMTMTvv4QgLVgSyNQaDIvgo3FvOD5O4fXotN4lfCRWc5mbVFzTYwZ3/0NkURcfnoXAgMBAAGjgfQwgfEwHQYDVR0OBBYEFGjzUaj8TsLWC3Q7yMACYFnOW5BAMIHBBgNVHSMEgbkwgbaAFGjzUaj8TsLWC3Q7yMACYFnOW5BAoYGSpIGPMIGMMQswCQYDVQQGEwJSVTEOMAwGA1UECBMFQWx0YWkxEDAOBgNVBAcTB0Jhcm5hdWwxEzARBgNVBAoTClNvZnQgTG9naWMxCzAJBgNVBAsTAklUMRYwFAYDVQQDEw1Tb2Z0IExvZ2ljIENBMSEwHwYJKoZIhvcNAQkBFhJpbmZvQHNvZnQtbG9naWMucnWCCQCnxyyomcsypjAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUAA4IBAQCyrTuMvWTtrLMkiuTnpGmFeLt/O3QtJpmKLGzGyY4Cb9XoOSx+PL259cvvYCv51+47q1NjhVE/k4mLTh444h9+7P6k6pvNewNmzAXxEUhO44yi/swAiNc4h26GLz/MqOZyYmiglKVXWLcgtHBukwWcTkU7SMWV5vUiJCBvU4lMpbfuuY15x7+S1H2VQ4t8Ph5lIsxWYLn+OL9IzH5lAtgbS6YS+gNMWW8QjtMjgTVPgkOtfV8x1i2fU/X3EPeiwlhH1URVRCd9DNjaXjMGWaydKIqb8VIzQ0P/OTmdlvKz9Vx+XvK2qACphN2i+WbL4l+R2L6iKZumr3dWbquDotZGENMMz4Og0SqQQTEkEwvdY0pY1uo=";

    /**
     * Builds a new port for one call: a service factory from the bundled WSDL, the security
     * handler, timeouts, gzip headers, optional proxy Basic credentials, SSL settings and the
     * endpoint URL. Nothing is cached, so every remote method pays this setup cost and always uses
     * the address and scheme it passes in.
     */
    private BusinessService getBusinessService(ServerAddress serverAddress, String scheme) throws ConnectorException {
        // JAX-WS looks up its implementation through the thread context class loader. When the
        // calling thread has none, this class's loader is installed for the duration of the build,
        // and the finally block puts back the original value, null included.
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            if (originalClassLoader == null) {
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            }
            SecurityHandler handler = new SecurityHandler(auth);
           
            // The WSDL is loaded from the classpath next to this class, so creating the service
            // needs no network access.
            BusinessServiceService serviceFactory = new BusinessServiceService(getClass().getResource("BusinessService.wsdl"));
            
            BusinessService service = serviceFactory.getBusinessServicePort();

            // A JAX-WS binding hands out a copy of its handler chain, so the security handler only
            // takes effect once the extended list is written back with setHandlerChain.
            List<Handler> list = ((BindingProvider) service).getBinding().getHandlerChain();
            list.add(handler);
            ((BindingProvider) service).getBinding().setHandlerChain(list);
            // The same timeout is put under both the JDK-internal and the standalone JAX-WS
            // property names, so whichever runtime is on the classpath applies it. A non-numeric
            // timeout makes new Integer throw NumberFormatException, which the calling method's
            // generic catch records as a failure of the address.
            if (configuration.getParams().get("timeout") != null) {
                ((BindingProvider) service).getRequestContext().put("com.sun.xml.internal.ws.connect.timeout", new Integer(configuration.getParams().get("timeout")));
                ((BindingProvider) service).getRequestContext().put("com.sun.xml.internal.ws.request.timeout", new Integer(configuration.getParams().get("timeout")));

                ((BindingProvider) service).getRequestContext().put("com.sun.xml.ws.connect.timeout", new Integer(configuration.getParams().get("timeout")));
                ((BindingProvider) service).getRequestContext().put("com.sun.xml.ws.request.timeout", new Integer(configuration.getParams().get("timeout")));

                log.info("Установлен таймаут: " + new Integer(configuration.getParams().get("timeout")));
            }
            // gzip is declared both as an accepted response encoding and as the encoding of the
            // request body.
            Map<String, List<String>> httpHeaders = new HashMap<String, List<String>>();
            httpHeaders.put("Accept-Encoding", Collections.singletonList("gzip"));
            httpHeaders.put("Content-Encoding", Collections.singletonList("gzip"));

            // With an authenticating proxy the credentials are also sent up front as a Basic
            // Proxy-Authorization header: user u and password p give the text Basic followed by
            // the Base64 form of u:p.
            if (proxyConfiguration.isAuthProxy() && proxyConfiguration.getProxyUser() != null && proxyConfiguration.getProxyPassword() != null) {
                String encoded = new String(Base64.encodeBase64((proxyConfiguration.getProxyUser() + ":" + proxyConfiguration.getProxyPassword()).getBytes()));
                httpHeaders.put("Proxy-Authorization", Collections.singletonList("Basic " + encoded));
            }
            ((BindingProvider) service).getRequestContext().put("javax.xml.ws.http.request.headers", httpHeaders);
            String s = scheme;
            if (s.equals("http") && serverAddress.getHttpPort() == 0) {
                s = "https";
            }
            int port = serverAddress.getPort();
            if (s.equals("http")) {
                port = serverAddress.getHttpPort();
            }

            // The socket factory and hostname verifier from SSLSocketFactory are set only for
            // https and only under the JDK-internal property names; if they cannot be created the
            // call fails with a ConnectorException before any request is sent.
            if (s.equals("https")) {                
                try {
                    ((BindingProvider) service).getRequestContext().put("com.sun.xml.internal.ws.transport.https.client.SSLSocketFactory", SSLSocketFactory.getFactory());                    
                    ((BindingProvider) service).getRequestContext().put("com.sun.xml.internal.ws.transport.https.client.hostname.verifier", SSLSocketFactory.getVerifier());
                } catch (BasicSecurityException ex) {
                    throw new ConnectorException(ex);
                }
            }

            ((Map) ((BindingProvider) service).getRequestContext()).put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, s + "://" + serverAddress.getIp() + ":" + port + PATH);
            // The logged URL is built the same way as the endpoint address above, so it shows
            // exactly where the request goes.
            log.info("URL для отправки: " + s + "://" + serverAddress.getIp() + ":" + port + PATH);
            return service;
        } finally {
            // Runs on both success and failure, so a thread never keeps the substituted class
            // loader after this method.
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }

    /**
     * Sends a batch of events with the scheme from getScheme. Its body shows the cycle that the
     * other remote methods repeat: the address is chosen outside the try, the header travels in a
     * Holder, success notifies status, reference version and remote status, and failures are
     * sorted by exception type.
     */
    public boolean sendEvents(Event[] event) throws ConnectorException {
        // The address is read before the try so that every catch block records the outcome against
        // the same address the request was sent to.
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            // createHeader can throw ReferenceException; it falls into the generic catch and
            // counts as a failure of this address even though nothing was sent.
            PackageHeader header = createHeader();

            EventRequest request = new EventRequest();
            request.setEvents(event);
            // The header is an in/out SOAP header: after the call holder.value holds the server's
            // header, from which the reference version, the remote status and, for ping, the
            // server date are read.
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.events(request, holder);
            // Success path: report the connection as working, pass on the server's reference
            // version and status, then clear the error state of the address.
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            notifyStatus(true);
            addressSelector.updateState(serverAddress, true);
            log.error("Web service exception, error count " + addressSelector.getErrorCount(serverAddress));
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            notifyStatus(true);
            addressSelector.updateState(serverAddress, true);
            throw new ConnectorException(ex);
        }

    }

    /**
     * Sends device statuses through the statusesNg operation with the scheme from getScheme;
     * success and failure are handled as in sendEvents.
     */
    public boolean sendStatuses(DeviceStatus[] deviceStatus) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            DeviceStatusRequest request = new DeviceStatusRequest();
            request.setStatuses(deviceStatus);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.statusesNg(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends device descriptions through infosNg. Each DeviceInfo is copied field by field into a
     * DeviceInfoStub at the same index, so the sent array matches the input one to one and an
     * empty input sends an empty array.
     */
    public boolean sendDeviceInfo(DeviceInfo[] deviceInfos) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            DeviceInfoRequest request = new DeviceInfoRequest();
            // A null input array throws here inside the try and is therefore reported as a failure
            // of the chosen address.
            DeviceInfoStub[] stubs = new DeviceInfoStub[deviceInfos.length];
            for (int i = 0; i < deviceInfos.length; i++) {
                stubs[i] = new DeviceInfoStub(deviceInfos[i].getDeviceClass(),
                        deviceInfos[i].getDeviceType(),
                        deviceInfos[i].getVendor(),
                        deviceInfos[i].getModel(),
                        deviceInfos[i].getSerial(),
                        deviceInfos[i].getPort(),
                        deviceInfos[i].getFirmware(), 
                        deviceInfos[i].getFirmware1(),
                        deviceInfos[i].getFirmware2(),
                        deviceInfos[i].getProto(),
                        deviceInfos[i].getInfo(),
                        deviceInfos[i].isHasUpdate(),
                        deviceInfos[i].getUpdateInfo());
            }
            request.setDeviceInfos(stubs);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.infosNg(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }


    }

    /**
     * Sends money collections through moneyCollectionNg, always over https regardless of the
     * configured transport. Each collection's keeper is converted into a KeeperStub together with
     * its id, date, device class code, menu user id and payout flag.
     */
    public boolean sendMoneyCollection(MoneyCollection[] moneyCollection) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();

            MoneyCollectionRequest request = new MoneyCollectionRequest();
            MoneyCollectionStub[] stubs = new MoneyCollectionStub[moneyCollection.length];


            for (int i = 0; i < moneyCollection.length; i++) {
                // Each collection gets its own KeeperStub; its card list and cash-unit map are
                // filled in place through the collections its getters return, and nothing is set
                // back onto the keeper, so the code relies on those getters returning the stub's
                // own mutable collections.
                KeeperStub keeper = new KeeperStub();
                List<CashBackCardStub> cbcStubs = keeper.getCashBackCards();
                Map<CashUnitStub, Integer> cuStubs = keeper.getCashUnits();
                keeper.setSum(moneyCollection[i].getKeeper().getSum());
                for (CashBackCard cbc : moneyCollection[i].getKeeper().getCashBackCards()) {
                    cbcStubs.add(new CashBackCardStub(cbc.getNominal(), cbc.getId(), cbc.getRef()));
                }
                // The cash-unit map holds a count per unit: a unit stored with count 3 becomes one
                // CashUnitStub key mapped to 3, not three entries.
                for (CashUnit cu : moneyCollection[i].getKeeper().getCashUnits().keySet()) {
                    cuStubs.put(new CashUnitStub(cu.getNominal(), cu.getId(), cu.getType()), moneyCollection[i].getKeeper().getCashUnits().get(cu));
                }

                stubs[i] = new MoneyCollectionStub(moneyCollection[i].getId(),
                        moneyCollection[i].getDate(),
                        moneyCollection[i].getDeviceClass().getCode(),
                        moneyCollection[i].getMenuUser() == null ? null : moneyCollection[i].getMenuUser().getId(),
                        keeper);
                // The payout flag is not a constructor argument, so it is set separately after the
                // stub is built.
                stubs[i].setPayout(moneyCollection[i].isPayout());
            }
            request.setMoneyCollections(stubs);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            // Collections bypass getScheme and always use https.
            BusinessService service = getBusinessService(serverAddress, "https");
            boolean result = service.moneyCollectionNg(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends validator statistics through statisticsNg with the scheme from getScheme; the
     * Statistics array is passed to the request without conversion.
     */
    public boolean sendStatistics(Statistics[] statistics) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            StatisticsRequest request = new StatisticsRequest();
            request.setStatistics(statistics);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.statisticsNg(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends advertising statistics through advStatistic with the scheme from getScheme; the array
     * is passed as it is.
     */
    public boolean sendAdvStatistics(AdvStatistic[] statistics) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            AdvStatisticRequest request = new AdvStatisticRequest();
            request.setStatistics(statistics);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.advStatistic(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Converts every operation with getOperationStub and sends them in one request; the returned
     * boolean is the server's single answer for the whole batch.
     */
    public boolean process(Operation[] operations) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            OperationRequest request = new OperationRequest();
            OperationStub[] stubs = new OperationStub[operations.length];
            for (int i = 0; i < operations.length; i++) {
                stubs[i] = getOperationStub(operations[i]);
            }
            request.setOperations(stubs);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            // Operations always go over https here, even when point options select plain http.
            String scheme = "https";
            BusinessService service = getBusinessService(serverAddress, scheme);
            boolean result = service.operations(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Same request as process(Operation[]) but returns per-operation states from
     * operationsWithResult, always over https.
     */
    public OperationState[] processWithResult(Operation[] operations) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            OperationRequest request = new OperationRequest();
            OperationStub[] stubs = new OperationStub[operations.length];
            for (int i = 0; i < operations.length; i++) {
                stubs[i] = getOperationStub(operations[i]);
            }
            request.setOperations(stubs);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            String scheme = "https";
            BusinessService service = getBusinessService(serverAddress, scheme);
            OperationResult result = service.operationsWithResult(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            // A null result list is turned into an empty array, so callers never receive null
            // here; a null result object itself would throw and be handled by the generic catch.
            return result.getResults() == null ? new OperationState[0] : result.getResults();
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }

    }

    /**
     * Sends a single converted operation through the operation call over https and returns the
     * server's ProcessingResult unchanged.
     */
    public ProcessingResult process(Operation operation) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            OperationStub request = getOperationStub(operation);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            String scheme = "https";
            BusinessService service = getBusinessService(serverAddress, scheme);
            ProcessingResult result = service.operation(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends pin, sum, maximum sum and activation number in one ActivationRequest through the
     * activation call, always over https, and returns the server's ActivationResult.
     */
    public ActivationResult acivateCashBackCard(String pin, Sum sum, Sum maxSum, int activationNumber) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            ActivationRequest request = new ActivationRequest(pin, sum, maxSum, activationNumber);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, "https");
            ActivationResult result = service.activation(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Converts the input map with WSUtils.convert and asks the server to verify it for the service
     * id, using the scheme from getScheme.
     */
    public VerifyResult verify(Service s, Map<String, InputElement> data) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            VerifyRequest request = new VerifyRequest();
            request.setElements(WSUtils.convert(data));
            request.setIdService(s.getId());
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            VerifyResult result = service.verify(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Requests the card goods for the service id; a reply without goods is returned as an empty
     * array rather than null.
     */
    public CardCover[] getCardCovers(Service s) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            CardGoodsResponse result = service.cardGoods(s.getId(), holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result.getGoods() == null ? new CardCover[0] : result.getGoods();
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }

    }

    /**
     * Sends the converted payment together with the chosen card cover through the cards call,
     * always over https.
     */
    public CardOperation processCard(Operation payment, CardCover cardCover) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            CardRequest request = new CardRequest(getOperationStub(payment), cardCover);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, "https");
            CardOperation result = service.cards(request, holder);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            notifyStatus(false);
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Pairs each sale confirmation's converted operation with its card operation's cid and
     * registers them in one request over https.
     */
    public boolean registerSales(SaleConfirm[] confirms) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            SalesConfirmRequest request = new SalesConfirmRequest();
            SalesConfirmStub[] stubs = new SalesConfirmStub[confirms.length];
            for (int i = 0; i < confirms.length; i++) {
                stubs[i] = new SalesConfirmStub(getOperationStub(confirms[i].getOperation()), confirms[i].getCardOperation().getCid());
            }
            request.setConfirms(stubs);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, "https");
            boolean result = service.registerSales(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Fetches the full reference set (argument 0) and converts it into References. Most sections
     * are copied as returned; point options, menu, changed menu items and the BIN list are rebuilt
     * into domain types. The address is marked good only after the whole conversion, so a
     * conversion error counts as a failure of this address.
     */
    public References getReferences() throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            ReferencesStub result = service.references(0, holder);
            notifyStatus(false);

            References ref = new References();
            ref.setVersion(result.getVersion());
            ref.setDealer(result.getDealer());
            ref.setPoint(result.getPoint());

            ref.setServiceOptions(result.getServiceOptions());
            ref.setMenuItemStates(result.getMenuItemStates());
            ref.setBanners(result.getBanners());
            ref.setMovies(result.getMovies());
            ref.setPromos(result.getPromo());
            ref.setBonuses(result.getBonus());
            ref.setCheckAdvs(result.getCheckAdvs());
            ref.setCommands(result.getCommands());
            ref.setAuth(result.getAuth());
            // Email settings arrive with the two-character sequence backslash n; each one is
            // replaced by a real line break, so a value like a, backslash, n, b becomes two lines.
            if (ref.getAuth() != null && ref.getAuth().getEmailSettings() != null) {
                ref.getAuth().setEmailSettings(ref.getAuth().getEmailSettings().replace("\\n", "\n"));
            }
            ref.setUpdateOptions(result.getUpdateOptions());
            ref.setBank(result.getBank());
            ref.setPaymentSystem(result.getPaymentSystem());
            ref.setServerAddresses(result.getServerAddresses());
            ref.setServerUsers(result.getSecretMenuUsers());
            ref.setCurrencyRates(result.getCurrencyRates());
            ref.setProviderCurrencyRates(result.getProviderCurrencyRates());
            ref.setWeather(result.getWeather());
            ref.setFraudControlRules(WSUtils.convert(result.getFraudControlRules()));
            ref.setEncashments(result.getEncashments());

            // Point options are optional; when the reply has none, setPointOptions is not called
            // at all.
            if (result.getPointOptions() != null) {
                PointOptionsStub pos = result.getPointOptions();
                CashUnitStub[] stubs = pos.getUnits();
                CashUnit[] units;
                // Null and empty unit arrays both become an empty CashUnit array, so PointOptions
                // never receives null units.
                if (stubs != null && stubs.length > 0) {
                    units = new CashUnit[stubs.length];
                    for (int j = 0; j < stubs.length; j++) {
                        units[j] = new CashUnit(stubs[j].getId(), stubs[j].getNominal(), stubs[j].getType());
                    }

                } else {
                    units = new CashUnit[0];
                }
                // The constructor takes only part of the options; every other option is copied
                // through setters on the object just stored in ref.
                ref.setPointOptions(new PointOptions(
                        pos.getQueueSize(),
                        pos.getQueueTimeout(),
                        pos.getQueueScanTimeout(),
                        pos.isPlaySound(),
                        units, pos.isShowCommission(),
                        pos.isShowOutcome(),
                        pos.isPaperWarning(),
                        pos.getTransportType()));
                ref.getPointOptions().setBalanceTimeout(pos.getBalanceTimeout());
                ref.getPointOptions().setUseNightMode(pos.isUseNightMode());
                ref.getPointOptions().setLanguage(pos.getLanguage());
                ref.getPointOptions().setLanguages(pos.getLanguages());
                ref.getPointOptions().setCollectionStrategy(pos.getCollectionStrategy());
                ref.getPointOptions().setCollectionStrategy2(pos.getCollectionStrategy2());
                ref.getPointOptions().setWorkWithBrokenFiscal(pos.isWorkWithBrokenFiscal());
                ref.getPointOptions().setUseFiscalDepartments(pos.isUseFiscalDepartments());
                ref.getPointOptions().setCheckRender(pos.getCheckRender());
                ref.getPointOptions().setInkassRender(pos.getInkassRender());
                ref.getPointOptions().setDisconnectTimeout(pos.getDisconnectTimeout());
                ref.getPointOptions().setConnectTimeout(pos.getConnectTimeout());
                ref.getPointOptions().setRebootTimeout(pos.getRebootTimeout());
                ref.getPointOptions().setGuiMenuTimeout(pos.getGuiMenuTimeout());
                ref.getPointOptions().setGuiProcessTimeout(pos.getGuiProcessTimeout());
                ref.getPointOptions().setMaxPackageSize(pos.getMaxPackageSize());
                ref.getPointOptions().setShowCashback(pos.isShowCashback());
                ref.getPointOptions().setCheckTouchScreen(pos.isCheckTouchScreen());
                ref.getPointOptions().setPrintZreportWhileBufferIsFull(pos.isPrintZreportWhileBufferIsFull());
                ref.getPointOptions().setPrintZreportWhileBufferIsNotSupported(pos.isPrintZreportWhileBufferIsNotSupported());
                ref.getPointOptions().setChangeCoinLimit(pos.getChangeCoinLimit());
                ref.getPointOptions().setChangeRestLimit(pos.getChangeRestLimit());
                ref.getPointOptions().setChangeRestPercent(pos.getChangeRestPercent());
                ref.getPointOptions().setNotConnectedMinute(pos.getNotConnectedMinute());
                ref.getPointOptions().setNotConnectedTry(pos.getNotConnectedTry());
                ref.getPointOptions().setNotPaymentRebootTimeout(pos.getNotPaymentRebootTimeout());
                ref.getPointOptions().setLockingActions(pos.getLockingActions());
                // Cash unit profile, fiscal departments and tax rates go through WSUtils helpers
                // instead of a direct copy.
                ref.getPointOptions().setCashUnitProfile(WSUtils.convert(pos.getCashUnitProfile()));
                ref.getPointOptions().setzReportTimeBlock(pos.getzReportTimeBlock());
                ref.getPointOptions().setzReportTimeCreate(pos.getzReportTimeCreate());
                ref.getPointOptions().setzReportSyncTime(pos.iszReportSyncTime());
                ref.getPointOptions().setIgnoreStackOutTimeout(pos.isIgnoreStackOutTimeout());
                ref.getPointOptions().setFiscalDefaultDep(pos.getFiscalDefaultDep());
                ref.getPointOptions().setFiscalCommissionDep(pos.getFiscalCommissionDep());
                ref.getPointOptions().setUseFiscalDirectRates(pos.isUseFiscalDirectRates());
                ref.getPointOptions().setFiscalDepartments(WSUtils.processFiscalDepartments(pos.getFiscalDepartments()));
                ref.getPointOptions().setTaxRates(WSUtils.processTaxRates(pos.getTaxRates()));
                // The z-report schedule is keyed by day: if two entries carry the same day the
                // later one overwrites the earlier, and a missing schedule still yields an empty
                // map rather than null.
                Map<Integer, ZReportDayTime> zSched = new HashMap<Integer, ZReportDayTime>();
                if (pos.getzReportSchedule() != null) {
                    for (ZReportDayTimeStub day : pos.getzReportSchedule()) {
                        zSched.put(day.getDay(), new ZReportDayTime(day.getDay(), day.getBlockingTime(), day.getCreatingTime()));
                    }
                }
                ref.getPointOptions().setzRepSchedule(zSched);

            }



            // A reply without menu items sets the menu to null explicitly.
            MenuStub menuStub = result.getMenuItems();
            if (menuStub == null) {
                ref.setMenu(null);
            } else {
                Menu menu = new Menu();
                menu.setIclass(menuStub.getIclass());
                menu.setIface(menuStub.getIface());
                menu.setMenuDesign(menuStub.getMenuDesign());
                menu.setScreenType(menuStub.getScreenType());
                // Each top-level service type is converted by loadChildTypes, which recurses into
                // nested types; when types are null the menu's types are left unset.
                if (menuStub.getTypes() != null) {
                    ServiceType[] st = new ServiceType[menuStub.getTypes().length];
                    int i = 0;
                    for (ServiceTypeStub sts : menuStub.getTypes()) {
                        st[i] = new ServiceType();
                        loadChildTypes(st[i], sts);
                        i++;
                    }
                    menu.setTypes(st);
                }

                // Flags are copied only when present, so an absent value leaves the Menu's own
                // default.
                Integer flags = menuStub.getFlags();
                if (flags != null) {
                    menu.setFlags(flags);

                }
                menu.setAutoassignFreeHotkeys(menuStub.getAutoassignFreeHotkeys());
                ref.setMenu(menu);
            }
            ref.setPersonalNumbers(result.getPersonalNumbers());

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());


            // Banners are passed to notifyBanners only when at least one is present.
            if (ref.getBanners() != null && ref.getBanners().length > 0) {
                notifyBanners(ref.getBanners());
            }
            if (ref.getMovies() != null && ref.getMovies().length > 0) {
                notifyBanners(ref.getBanners());
            }

            // Changed menu items are rebuilt into MenuItem objects field by field; units are set
            // only when the stub carries any.
            if (result.getChanged() != null && result.getChanged().length > 0) {
                MenuItem[] changed = new MenuItem[result.getChanged().length];
                for (int j = 0; j < result.getChanged().length; j++) {
                    MenuItemStub src = result.getChanged()[j];
                    changed[j] = new MenuItem();
                    changed[j].setIdMenuItem(src.getIdMenuItem());
                    changed[j].setCommission(src.getCommission());
                    changed[j].setHotKey(src.isHotKey());
                    changed[j].setHotkeyPosition(src.getHotkeyPosition());
                    changed[j].setVerify(src.isVerify());
                    changed[j].setSpecialButton(src.isSpecialButton());
                    changed[j].setFlags(src.getFlags());
                    changed[j].setSortOrder(src.getSortOrder());
                    changed[j].setService(src.getService());
                    changed[j].setHideUnactive(src.isHideUnactive());
                    if (src.getUnits() != null) {
                        CashUnitStub[] stubs = src.getUnits();
                        CashUnit[] units = new CashUnit[stubs.length];
                        for (int k = 0; k < stubs.length; k++) {
                            units[k] = new CashUnit(stubs[k].getId(), stubs[k].getNominal(), stubs[k].getType());
                        }
                        changed[j].setUnits(units);
                    }
                    changed[j].setIgnoreMinMaxCommission(src.isIgnoreMinMaxCommission());
                    changed[j].setCashUnitProfile(WSUtils.convert(src.getCashUnitProfile()));


                    changed[j].setRate(src.getRate());
                    changed[j].setScreenType(src.getScreenType());
                    changed[j].setDecor(src.getDecor());
                }
                ref.setChanged(changed);
            }
            // The BIN list is rebuilt from its four parts only when the reply includes one.
            BINListStub binListStub = result.getBinList();
            if (binListStub != null) {
                BINList binList = new BINList(
                        binListStub.getIin(),
                        binListStub.getValid(),
                        binListStub.getInvalid(),
                        binListStub.getCapture());
                ref.setBinList(binList);
            }


            // Unlike the other calls, the address is marked good only after everything above has
            // converted without error.
            addressSelector.updateState(serverAddress, false);
            return ref;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }

    }

    /**
     * Copies one ServiceTypeStub into a ServiceType and recurses into its child types, so the
     * result tree has the same depth as the stub tree. Any exception is logged and rethrown
     * unchanged to the caller.
     */
    public void loadChildTypes(ServiceType to, ServiceTypeStub from) throws Exception {
        try {
            to.setId(from.getId());
            to.setImage(from.getImage());
            to.setStyle(from.getStyle());
            to.setLangs(from.getLangs());
            to.setName(from.getName());
            to.setHotkeyPosition(from.getHotkeyPosition());
            to.setInvitation(from.getInvitation());
            to.setSortOrder(from.getSortOrder());
            to.setScreenType(from.getScreenType());
            to.setBlocked(from.getBlocked());
            to.setDesc(from.getDesc());
            to.setLabel(from.getLabel());

            to.setHidden(from.getHidden());

            List<MenuGroupKey> menuGroupKeys = new ArrayList<MenuGroupKey>();
            // The group-key array is iterated without a null check on the array itself, so the
            // stub has to supply one; null entries inside it are skipped.
            for (MenuGroupKeyStub mgkStub : from.getMenuGroupKeys()) {
                if (mgkStub != null) {
                    menuGroupKeys.add(new MenuGroupKey(mgkStub.getIdMenuItem(), mgkStub.getHotkeyPosition()));
                }
            }
            to.setMenuGroupKeys(menuGroupKeys);


            // Menu items default to an empty array, so setMenuItems never receives null.
            MenuItem[] mItems = new MenuItem[0];
            if (from.getMenuItems() != null) {
                mItems = new MenuItem[from.getMenuItems().length];

                for (int j = 0; j < mItems.length; j++) {
                    MenuItemStub menuItemStub = from.getMenuItems()[j];
                    mItems[j] = new MenuItem();
                    mItems[j].setIdMenuItem(menuItemStub.getIdMenuItem());
                    mItems[j].setCommission(menuItemStub.getCommission());
                    mItems[j].setHotKey(menuItemStub.isHotKey());
                    mItems[j].setHotkeyPosition(menuItemStub.getHotkeyPosition());
                    mItems[j].setVerify(menuItemStub.isVerify());
                    mItems[j].setSpecialButton(menuItemStub.isSpecialButton());
                    mItems[j].setFlags(menuItemStub.getFlags());
                    mItems[j].setSortOrder(menuItemStub.getSortOrder());
                    mItems[j].setService(menuItemStub.getService());
                    mItems[j].setSchedules(menuItemStub.getSchedules());
                    mItems[j].setHideUnactive(menuItemStub.isHideUnactive());
                    mItems[j].setScreenType(menuItemStub.getScreenType());
                    mItems[j].setDecor(menuItemStub.getDecor());
                    // Units are set only when present, so an item without units keeps the MenuItem
                    // default.
                    if (menuItemStub.getUnits() != null) {
                        CashUnitStub[] stubs = menuItemStub.getUnits();
                        CashUnit[] units = new CashUnit[stubs.length];
                        for (int k = 0; k < stubs.length; k++) {
                            units[k] = new CashUnit(stubs[k].getId(), stubs[k].getNominal(), stubs[k].getType());
                        }
                        mItems[j].setUnits(units);
                    }
                    mItems[j].setIgnoreMinMaxCommission(menuItemStub.isIgnoreMinMaxCommission());
                    mItems[j].setCashUnitProfile(WSUtils.convert(menuItemStub.getCashUnitProfile()));
                    mItems[j].setRate(menuItemStub.getRate());
                }
            }
            to.setMenuItems(mItems);


            // Child types default to an empty array for both null and empty input; recursion stops
            // at types with no children.
            ServiceType[] st = new ServiceType[0];
            if (from.getTypes() != null) {
                if (from.getTypes().length > 0) {
                    st = new ServiceType[from.getTypes().length];

                    int i = 0;
                    for (ServiceTypeStub sts : from.getTypes()) {

                        st[i] = new ServiceType();
                        loadChildTypes(st[i], sts);
                        i++;
                    }

                }
            }
            to.setTypes(st);

        } catch (Exception e) {
            log.error("", e);
            throw e;

        }

    }

    /**
     * Pings the server, trying http first until http has once failed and https then succeeded,
     * after which every ping goes straight to https.
     */
    public Date ping() throws ConnectorException {
        if (!useHttpsPing) {
            try {
                // Any exception from the http ping, not only transport errors, triggers the https
                // retry.
                return ping("http");
            } catch (Exception ex) {
                // If https also fails its exception propagates and the flag stays false, so the
                // next ping tries http again. The http attempt has already recorded a failure for
                // its address, and the https attempt asks the selector for an address again, which
                // may be a different one.
                Date date = ping("https");
                useHttpsPing = true;
                return date;
            }
        } else {
            return ping("https");
        }
    }

    /**
     * Sends ping with argument 1 on the given scheme and returns the server date taken from the
     * response header.
     */
    public Date ping(String schema) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, schema);
            service.ping(1, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return holder.value.getServerDate();
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Converts an Operation into the OperationStub shared by process, processWithResult,
     * processCard and registerSales: the paid keeper, an optional change keeper, check and date
     * fields, input elements, payment data, commission id, pin code and hold sessions.
     */
    private OperationStub getOperationStub(Operation operation) {
        OperationStub request = new OperationStub();
        request.setFeHash(operation.getFeHash());
        KeeperStub keeper = new KeeperStub();
        List<CashBackCardStub> cbcStubs = keeper.getCashBackCards();
        Map<CashUnitStub, Integer> cuStubs = keeper.getCashUnits();
        // The stub keeper gets the keeper's sum plus one stub per cash-back card and one map entry
        // per cash unit with its count.
        keeper.setSum(operation.getKeeper().getSum());
        for (CashBackCard cbc : operation.getKeeper().getCashBackCards()) {
            cbcStubs.add(new CashBackCardStub(cbc.getNominal(), cbc.getId(), cbc.getRef()));
        }
        for (CashUnit cu : operation.getKeeper().getCashUnits().keySet()) {
            cuStubs.put(new CashUnitStub(cu.getNominal(), cu.getId(), cu.getType()), operation.getKeeper().getCashUnits().get(cu));
        }

        // Change is optional. The local list and map variables are rebound to the change keeper's
        // collections, so the loops below fill the change rather than the payment keeper;
        // setChange before filling works only because the stub keeps those same collection
        // objects.
        if (operation.getChange() != null) {
            KeeperStub change = new KeeperStub();
            cbcStubs = change.getCashBackCards();
            cuStubs = change.getCashUnits();
            change.setSum(operation.getChange().getSum());
            request.setChange(change);
            for (CashBackCard cbc : operation.getChange().getCashBackCards()) {
                cbcStubs.add(new CashBackCardStub(cbc.getNominal(), cbc.getId(), cbc.getRef()));
            }
            for (CashUnit cu : operation.getChange().getCashUnits().keySet()) {
                cuStubs.put(new CashUnitStub(cu.getNominal(), cu.getId(), cu.getType()), operation.getChange().getCashUnits().get(cu));
            }
        }

        request.setCheckNumber(operation.getCheckNumber());
        request.setDate(operation.getDate());
        request.setInputElements(WSUtils.inputElementsToStub(operation.getInputElements()));
        request.setPaymentTool(operation.getPaymentTool());
        request.setCashlessData(operation.getCashlessData());
        request.setFlags(operation.getFlags());
        request.setChangeDate(operation.getChangeDate());


        // A missing commission falls back to id 1 and logs an error instead of failing the
        // conversion.
        if (operation.getCommission() == null) {
            request.setIdCommission(1);
            log.error("Не указана комиссия");
        } else {
            request.setIdCommission(operation.getCommission().getId());
        }
        request.setIdOperation(operation.getIdOperation());
        // The service is read without a null check, so an operation without a service makes the
        // conversion throw.
        request.setIdService(operation.getService().getId());
        request.setKeeper(keeper);
        request.setPinCode(operation.getPinCode());
        request.setPinCodeNominal(operation.getPinCodeNominal());
        request.setSumResult(operation.getSumResult());
        request.setHoldSessions(operation.getHoldSessions());
        return request;
    }

    /**
     * Fetches an image by name and writes the response body to the given file. The URL uses the
     * configured scheme, server and port parameters, not the address selector, and the connection
     * keeps the JVM default timeouts and SSL settings.
     */
    public void downloadImage(String img, File whereToSave) throws ConnectorException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(configuration.getParams().get("scheme") + "://" + configuration.getParams().get("server") + ":" + configuration.getParams().get("port") + IMAGE_PATH + img).openConnection();
            FileUtil.writeFile(whereToSave, conn.getInputStream());
            conn.disconnect();
            // Only IO failures report the connection as down; a FileUtilException is wrapped
            // without calling notifyStatus.
            notifyStatus(false);
        } catch (IOException ex) {
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (FileUtilException ex) {
            throw new ConnectorException(ex);
        }
    }

    /**
     * Fetches a file by name from the configured scheme, server and port into the given file,
     * unwrapping a gzip response. Unlike downloadImage it never calls notifyStatus.
     */
    public void downloadFile(String file, File whereToSave) throws ConnectorException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(configuration.getParams().get("scheme") + "://" + configuration.getParams().get("server") + ":" + configuration.getParams().get("port") + FILE_PATH + file).openConnection();
            // 40000 ms, that is 40 s, for connecting; the read timeout stays at the JVM default
            // set from the timeout parameter, if any.
            conn.setConnectTimeout(40000);
            // Only https connections get the socket factory and verifier from SSLSocketFactory;
            // plain http connections are used as opened.
            if (conn instanceof HttpsURLConnection) {
                try {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(SSLSocketFactory.getFactory());
                    ((HttpsURLConnection) conn).setHostnameVerifier(SSLSocketFactory.getVerifier());
                } catch (BasicSecurityException ex) {
                    throw new ConnectorException(ex);
                }
            }
            // The request header has to be set before getHeaderField, because reading a response
            // header opens the connection and request properties can no longer be changed
            // afterwards.
            conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
            String encoding = conn.getHeaderField("Content-Encoding");

            InputStream is = conn.getInputStream();
            // Only an exact gzip encoding is unwrapped; a deflate response, though advertised as
            // acceptable, is written to the file as received.
            if (encoding != null && encoding.equals("gzip")) {
                is = new GZIPInputStream(is);
            }

            FileUtil.writeFile(whereToSave, is);


            conn.disconnect();
        } catch (IOException ex) {
            throw new ConnectorException(ex);
        } catch (FileUtilException ex) {
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends the modem state through the modem call with the scheme from getScheme; the state
     * object is passed without conversion.
     */
    public boolean sendModemState(ModemState state) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.modem(state, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends the fiscal controller state as it is through sendFiscalControllerState with the scheme
     * from getScheme.
     */
    @Override
    public boolean sendFiscalControllerState(FiscalControllerState state) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.sendFiscalControllerState(state, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends fiscal information through the sendFiscalInfo call with the scheme from getScheme.
     */
    @Override
    public boolean sendFiscalInfoState(FiscalInfo state) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.sendFiscalInfo(state, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends the list of network devices in a NetworkDeviceRequest through the networks call.
     */
    public boolean sendNetworkDevices(NetworkDevice[] devices) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            NetworkDeviceRequest request = new NetworkDeviceRequest();
            request.setDevices(devices);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.networks(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Reports an encashment result through updateEncashmentStatus and returns the server's boolean
     * answer.
     */
    public boolean sendEncashmentResult(EncashmentResult result) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean res = service.updateEncashmentStatus(result, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return res;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Confirms executed server commands. Comments are cleaned before sending, then the whole array
     * goes out in one request.
     */
    public boolean commandConfirm(CommandResult[] commandResults) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            CommandResultRequest request = new CommandResultRequest();
            // CR and LF are stripped from each comment in place, so the caller's CommandResult
            // objects change too; a comment done, CR, LF, ok becomes doneok. Null comments are
            // left as they are.
            for (CommandResult commandResult : commandResults) {
                if (commandResult.getComment() != null) {
                    commandResult.setComment(commandResult.getComment().replace("\r", "").replace("\n", ""));
                }
            }
            request.setCommands(commandResults);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.commands(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends demands in one DemandRequest with the scheme from getScheme.
     */
    public boolean demand(Demand[] demands) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            DemandRequest request = new DemandRequest();
            request.setDemands(demands);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.demand(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }


    /**
     * Registers close-day reports through registerCloseDayReport with the scheme from getScheme.
     */
    public boolean sendCloseDayReports(CloseDayReport[] closeDayReports) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            CloseDayReportRequest request = new CloseDayReportRequest();
            request.setCloseDayReports(closeDayReports);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.registerCloseDayReport(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }


    /**
     * Sends a single integer value through the space call with the scheme from getScheme.
     */
    public boolean sendSpace(int space) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.space(space, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }


    /**
     * Sends jam information through the jamm call with the scheme from getScheme.
     */
    public boolean sendJamm(JammInfo[] info) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();

            JammRequest request = new JammRequest();
            request.setInfos(info);

            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.jamm(request, holder);

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }

    }

    /**
     * Sends converted input elements with the service id through orequest, always over https, and
     * returns the server's RequestResult.
     */
    public RequestResult request(Service service, Map<String, InputElement> data) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            RequestStub request = new RequestStub();
            request.setElements(WSUtils.convert(data));
            request.setSid(service.getId());
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService serv = getBusinessService(serverAddress, "https");
            RequestResult result = serv.orequest(request, holder);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            notifyStatus(false);
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Asks the balance call for the given person id and returns the server's long value unchanged.
     */
    public long getBalance(short idPerson) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            long result = service.balance(idPerson, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Downloads money collections (argument 1 to getCollectionsNg) and rebuilds each one's Keeper
     * from its unit counts. A null response, a null list and an empty list all yield an empty
     * array.
     */
    public MoneyCollection[] getCollections() throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            MoneyCollectionResponse result = service.getCollectionsNg(1, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            if (result == null || result.getMoneyCollections() == null || result.getMoneyCollections().length == 0) {
                return new MoneyCollection[0];
            } else {
                MoneyCollection[] res = new MoneyCollection[result.getMoneyCollections().length];

                for (int i = 0; i < res.length; i++) {
                    Keeper k = new Keeper();
                    Map<CashUnitStub, Integer> cu = result.getMoneyCollections()[i].getKeeper().getCashUnits();
                    for (CashUnitStub cus : cu.keySet()) {
                        CashUnit cahsUnit = new CashUnit(cus.getId(), cus.getNominal(), cus.getType());
                        // A stub count of n adds the same CashUnit n times: count 3 calls addCash
                        // three times and count 0 adds nothing. Only cash units are rebuilt into
                        // the keeper.
                        for (int j = 0; j < cu.get(cus); j++) {
                            k.addCash(cahsUnit);
                        }
                    }
                    // The menu user is passed as null, and the date goes in through the
                    // constructor and is then set once more through setDate.
                    res[i] = new MoneyCollection(result.getMoneyCollections()[i].getId(),
                            k,
                            DeviceClass.getValueByCode(result.getMoneyCollections()[i].getDeviceClass()),
                            result.getMoneyCollections()[i].getDate(),
                            null);
                    res[i].setDate(result.getMoneyCollections()[i].getDate());
                }
                return res;
            }

        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Looks up operations by point, short check number, date, account and sum; the actual call is
     * in findOperationRequest.
     */
    public FindOperationResult findOperation(Short point, Integer checkNumber, String date, String account, Integer sum) throws ConnectorException {

        FindOperationRequest req = new FindOperationRequest();
        req.setPoint(point);
        req.setAccount(account);
        req.setCheck(checkNumber);
        req.setDate(date);
        req.setSum(sum);
        return findOperationRequest(req);



    }

    /**
     * Looks up operations by the string check number, leaving point and the short check number
     * unset in the request.
     */
    public FindOperationResult findOperationAdv(String bigCheckNumber, String date, String account, Integer sum)
            throws ConnectorException {

        FindOperationRequest req = new FindOperationRequest();
        req.setBigCheck(bigCheckNumber);
        req.setAccount(account);
        req.setDate(date);
        req.setSum(sum);
        return findOperationRequest(req);



    }

    /**
     * Shared sender for both lookups: calls getOperations with the scheme from getScheme and
     * returns the server's result unchanged.
     */
    private FindOperationResult findOperationRequest(FindOperationRequest req) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            FindOperationResult result = service.getOperations(req, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends a form to the payer call over https with s set to 1 and returns the server's
     * PayerResponse.
     */
    public PayerResponse getPayerId(Map<String, String> form) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService serv = getBusinessService(serverAddress, "https");
            PayerRequest pr = new PayerRequest();
            pr.setForm(form);
            pr.setS(1);
            PayerResponse result = serv.payer(pr, holder);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            notifyStatus(false);
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }



    }

    /**
     * Requests calculations for a payer over https; a result without a service group is returned
     * as null, so callers see null rather than an empty calculation.
     */
    public Calculation getCalculations(PayerId payerId) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService serv = getBusinessService(serverAddress, "https");

            Calculation result = serv.communal(payerId, holder);

            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            notifyStatus(false);
            addressSelector.updateState(serverAddress, false);
            return result.getServiceGroup() == null ? null : result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }



    }

    /**
     * Converts group operations and sends them in one request. The scheme depends on the content:
     * any pin code forces https, otherwise point options decide.
     */
    public boolean processGroup(GroupOperation[] operations) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            GroupOperationRequest request = new GroupOperationRequest();
            GroupOperationStub[] stubs = new GroupOperationStub[operations.length];
            // Any operation with a non-empty pin code forces https; for example three operations
            // where only the second has pin 1234 all go over https.
            boolean sslFlag = false;
            for (int i = 0; i < operations.length; i++) {
                stubs[i] = getGroupOperationStub(operations[i]);
                if (stubs[i].getPinCode() != null && !stubs[i].getPinCode().isEmpty()) {
                    sslFlag = true;
                }
            }
            request.setOperations(stubs);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            String scheme = "https";
            // Without pins, http is chosen only for TransportType.Http; HttpWithoutOperations
            // keeps https here, unlike getScheme. A reference read error is logged and https is
            // kept.
            if (!sslFlag) {
                try {
                    PointOptions po = ReferenceManager.getInstance().getPointOptions();
                    if (po.getTransportType() == TransportType.Http) {
                        scheme = "http";
                    }
                } catch (ReferenceException re) {
                    log.error(re, re);
                }
            }
            BusinessService service = getBusinessService(serverAddress, scheme);
            boolean result = service.groupOperations(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Converts a GroupOperation with the same keeper and field mapping as getOperationStub,
     * without the change keeper and pin nominal, and adds one ChildOperationStub per child.
     */
    private GroupOperationStub getGroupOperationStub(GroupOperation operation) {
        GroupOperationStub request = new GroupOperationStub();
        request.setFeHash(operation.getFeHash());
        KeeperStub keeper = new KeeperStub();
        List<CashBackCardStub> cbcStubs = keeper.getCashBackCards();
        Map<CashUnitStub, Integer> cuStubs = keeper.getCashUnits();
        keeper.setSum(operation.getKeeper().getSum());
        for (CashBackCard cbc : operation.getKeeper().getCashBackCards()) {
            cbcStubs.add(new CashBackCardStub(cbc.getNominal(), cbc.getId(), cbc.getRef()));
        }
        for (CashUnit cu : operation.getKeeper().getCashUnits().keySet()) {
            cuStubs.put(new CashUnitStub(cu.getNominal(), cu.getId(), cu.getType()), operation.getKeeper().getCashUnits().get(cu));
        }

        request.setCheckNumber(operation.getCheckNumber());
        request.setDate(operation.getDate());
        request.setInputElements(WSUtils.inputElementsToStub(operation.getInputElements()));

        if (operation.getCommission() == null) {
            request.setIdCommission(1);
            log.error("Не указана комиссия");
        } else {
            request.setIdCommission(operation.getCommission().getId());
        }
        request.setIdOperation(operation.getIdOperation());
        request.setIdService(operation.getService().getId());
        request.setKeeper(keeper);
        request.setPinCode(operation.getPinCode());

        request.setSumResult(operation.getSumResult());

        request.setPaymentTool(operation.getPaymentTool());
        request.setCashlessData(operation.getCashlessData());
        request.setHoldSessions(operation.getHoldSessions());
        if (operation.getChildOperations() != null) {
            // Child operations are optional; when present, each child carries its service id,
            // outcome sum, form, commission, operation id, check number and converted input
            // elements.
            List<ChildOperationStub> childStubs = new ArrayList<ChildOperationStub>(operation.getChildOperations().size());
            for (ChildOperation child : operation.getChildOperations()) {
                // The service id is narrowed to short, so an id of 40000 would be sent as -25536.
                ChildOperationStub cs = new ChildOperationStub((short) child.getService().getId(), child.getSumOutcome(), child.getForm(),
                        child.getCommission(), child.getIdOperation(), child.getCheckNumber());
                cs.setInputElements(WSUtils.inputElementsToStub(child.getInputElements()));
                childStubs.add(cs);
            }
            request.setChilds(childStubs);
        }
        return request;
    }

    /**
     * Sends network statistics through networkStatistics with the scheme from getScheme.
     */
    public boolean sendNetworkStatistics(NetworkStatistics[] statistics) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            NetworkStatisticsRequest request = new NetworkStatisticsRequest();
            request.setStatistics(statistics);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.networkStatistics(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Adds the service id under the key Request.Service to the caller's map, so the map passed in
     * is changed, then delegates to getPayerId(form).
     */
    public PayerResponse getPayerId(Map<String, String> form, int service) throws ConnectorException {
        form.put("Request.Service", Integer.toString(service));
        return getPayerId(form);
    }

    /**
     * Sends cash-back card statuses in a CbcStatusRequest through cbcStatus with the scheme from
     * getScheme.
     */
    public boolean sendActivateStatus(CbcStatus[] status) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            CbcStatusRequest req = new CbcStatusRequest();
            req.setStatuses(status);
            boolean result = service.cbcStatus(req, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Copies type and state into the stub UpdateState, which shares its simple name with the API
     * type, and sends it through updateState.
     */
    public boolean sendUpdateState(UpdateState state) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            ru.torteza.srv.connector.ws.stub.UpdateState st = new ru.torteza.srv.connector.ws.stub.UpdateState();
            st.setType(state.getType());
            st.setState(state.getState());
            boolean result = service.updateState(st, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Requests an operation copy by operation id and pin and rebuilds an Operation from the first
     * copy returned, including its keeper and its form, title, view and input-element maps.
     */
    public Operation checkCopy(long idOperation, String pin) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            CheckCopyRequest ccr = new CheckCopyRequest();
            ccr.setIdOperation(idOperation);
            ccr.setPin(pin);
            OperationCopyResult result = service.checkCopy(ccr, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // A null result, a null list and an empty list all return null.
            if (result == null || result.getOperations() == null || result.getOperations().length == 0) {
                return null;
            }



            Operation res = new Operation();
            // Only the first returned copy is used; any further entries are ignored.
            OperationCopy r = result.getOperations()[0];
            res.setCheckNumber(r.getCheckNumber());
            res.setCommission(r.getCommission());
            res.setIdOperation(r.getIdOperation());
            res.setPinCode(r.getPinCode());
            res.setPinCodeNominal(r.getPinCodeNominal());
            res.setService(r.getService());
            res.setSumResult(r.getSumResult());
            res.setPoint(r.getPoint());
            res.setDealer(r.getDealer());
            res.setDate(r.getDate());
            KeeperStub ks = r.getKeeper();

            if (ks != null) {
                Keeper k = new Keeper();
                if (ks.getCashBackCards() != null) {
                    for (CashBackCardStub cbc : ks.getCashBackCards()) {
                        // Cards are rebuilt from id and nominal only.
                        k.addCashBackCard(new CashBackCard(cbc.getId(), cbc.getNominal()));
                    }
                }
                if (ks.getCashUnits() != null) {
                    for (Map.Entry<CashUnitStub, Integer> cue : ks.getCashUnits().entrySet()) {
                        // Cash-unit entries with a null count are skipped; the rest go in with
                        // their count through addCash(unit, count).
                        if (cue.getValue() != null) {
                            k.addCash(new CashUnit(cue.getKey().getId(), cue.getKey().getNominal(), cue.getKey().getType()), (int) cue.getValue());
                        }
                    }
                }
                res.setKeeper(k);
            }


            // Form, titles, views and input elements are merged into the maps the new Operation
            // already holds, so those getters are expected to return non-null maps.
            if (r.getForm() != null) {
                res.getForm().putAll(r.getForm());
            }
            if (r.getTitles() != null) {
                res.getTitles().putAll(r.getTitles());
            }
            if (r.getViews() != null) {
                res.getViews().putAll(r.getViews());
            }
            if (r.getInputElements() != null) {
                res.getInputElements().putAll(WSUtils.stubToInputElements(r.getInputElements()));
            }

            return res;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Asks clientPayments for the number of payments matching the account, service, point, promo,
     * sum and last-payment date.
     */
    public int getPaymentsAmount(String account, int serviceId, Short pointId, int promoId, int sum, Date lastPayment) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            ClientPaymentRequest cpr = new ClientPaymentRequest();
            cpr.setAccount(account);
            // A null point id is sent as 0.
            cpr.setPoint(pointId == null ? 0 : pointId);
            // The service id is narrowed to short, so values above 32767 wrap to negative numbers.
            cpr.setSid((short) serviceId);
            cpr.setIdPromo(promoId);
            cpr.setSum(sum);
            cpr.setLastPayment(lastPayment);
            int result = service.clientPayments(cpr, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Registers a bonus for the account with bonus id, sum and last-payment date and returns the
     * server's BonusResult.
     */
    public BonusResult registerBonus(String account, int idBonus, int sum, Date lastPayment) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            BonusRequest cpr = new BonusRequest();
            cpr.setAccount(account);
            cpr.setIdBonus(idBonus);
            cpr.setSum(sum);
            cpr.setLastPayment(lastPayment);
            BonusResult result = service.registerBonus(cpr, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends only the account to useBonus and returns the server's integer answer.
     */
    public int useBonus(String account) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            int result = service.useBonus(account, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends an advanced request over https and wraps the reply in a Response. Failures are thrown
     * as the ConnectorException from the advanced request package, not the connector's own one,
     * but address and status are updated the same way.
     */
    public Response<Data> request(RequestData data) throws ru.torteza.input.model.advanced.actions.request.ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос advanced по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            ru.torteza.srv.connector.ws.stub.advanced.RequestData rd = new ru.torteza.srv.connector.ws.stub.advanced.RequestData();
            rd.setServiceId(data.getIdService());
            rd.setElements(WSUtils.convert(data.getParamsIe()));
            rd.setFunction(data.getFunction());
            rd.setProviderId(data.getIdProvider());



            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService serv = getBusinessService(serverAddress, "https");
            AdvancedResponse result = serv.arequest(rd, holder);

            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            notifyStatus(false);
            addressSelector.updateState(serverAddress, false);
            // dest stays null when the server returns no data; the Response still carries the
            // server and service errors.
            Data dest = null;
            if (result.getData() != null) {
                dest = new Data();
                fillData(dest, result.getData());
            }
            return new Response<Data>(result.getServerError(), result.getServiceError(), dest);
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ru.torteza.input.model.advanced.actions.request.ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ru.torteza.input.model.advanced.actions.request.ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ru.torteza.input.model.advanced.actions.request.ConnectorException(ex);
        }
    }

    /**
     * Copies advanced reply data into the input model: elements, sum, nested data and fee. Nested
     * data is converted by recursing into this method, so the result has the same depth as the
     * reply.
     */
    private void fillData(Data dest, ru.torteza.srv.connector.ws.stub.advanced.Data source) {
        // The element list is always created, so dest has a non-null, possibly empty list even
        // when the source has no elements.
        dest.setElements(new LinkedList<InputElement>());
        if (source.getElements() != null) {
            for (ru.torteza.srv.connector.ws.stub.advanced.InputElement ie : source.getElements()) {
                // Every element gets 0 as its last constructor argument, and missing flags become
                // 0.
                InputElement element = new InputElement(ie.getKey(), ie.getKeyTitle(), ie.getValue(), ie.getValueTitle(), 0);
                element.setOriginalValue(ie.getOriginalValue());
                element.setFlags(ie.getFlags() == null ? 0 : ie.getFlags());
                dest.getElements().add(element);
            }
        }

        if (source.getSum() != null) {
            dest.setSum(new TransactionSum(source.getSum().getSum()));
        }

        // Nested data gets a fresh list that is always set, even when the nested source holds no
        // data entries.
        if (source.getData() != null) {
            NestedData nd = new NestedData();
            nd.setId(source.getData().getId());
            nd.setData(new LinkedList<Data>());
            if (source.getData().getData() != null) {
                for (ru.torteza.srv.connector.ws.stub.advanced.Data newSource : source.getData().getData()) {
                    Data newDest = new Data();
                    fillData(newDest, newSource);
                    nd.getData().add(newDest);
                }
            }
            dest.setNestedData(nd);
        }

        // The fee is copied only when present, so dest keeps no fee otherwise.
        if (source.getFeeSum() != null) {
            FeeSum feeSum = new FeeSum();
            feeSum.setFee(source.getFeeSum().getFee());
            feeSum.setFeeName(source.getFeeSum().getFeeName());
            feeSum.setFeePercent(source.getFeeSum().getFeePercent());
            dest.setFeeSum(feeSum);
        }
    }

    /**
     * Performs exactly the same call as verify.
     */
    public VerifyResult forceVerify(Service service, Map<String, InputElement> data) throws ConnectorException {
        return verify(service, data);
    }

    /**
     * Sends environment risk factors through registrationRiskFactors with the scheme from
     * getScheme; unlike the other calls it writes no log line for the target address.
     */
    public boolean sendEnvRiskFactors(EnvRiskFactors erf) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.registrationRiskFactors(erf, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends system info entries in a SystemInfoRequest with the scheme from getScheme.
     */
    public boolean sendSystemInfo(SystemInfo[] infos) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();

            SystemInfoRequest request = new SystemInfoRequest();
            request.setInfos(infos);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.systemInfo(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }

    }

    /**
     * Sends box information in a BoxInfoRequest through boxInfo with the scheme from getScheme.
     */
    @Override
    public boolean sendBoxInfos(BoxInfo[] infos) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            BoxInfoRequest request = new BoxInfoRequest();
            request.setBoxInfos(infos);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.boxInfo(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Отправка данных об общей сумме купюр в устройстве
     */
    @Override
    public boolean sendBoxAmounts(BoxAmount[] amounts) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            BoxAmountRequest request = new BoxAmountRequest();
            request.setBoxAmounts(amounts);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            // Uses the scheme from getScheme; the amounts array is passed without conversion.
            boolean result = service.boxAmount(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Отправка данных об изменении состояния хранилища купюр
     */
    @Override
    public boolean sendBoxStatuses(BoxStatus[] statuses) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            BoxStatusRequest request = new BoxStatusRequest();
            request.setBoxStatuses(statuses);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            // Uses the scheme from getScheme; the statuses array is passed without conversion.
            boolean result = service.boxStatus(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends z-report information through registerZreportB64 after passing the array through
     * WSUtils.clearTabs.
     */
    @Override
    public boolean sendZReportInfos(ZReportInfo[] infos) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            ZReportInfoRequest request = new ZReportInfoRequest();
            request.setInfo(WSUtils.clearTabs(infos));
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            boolean result = service.registerZreportB64(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            notifyStatus(true);
            addressSelector.updateState(serverAddress, true);
            log.error("Web service exception, error count " + addressSelector.getErrorCount(serverAddress));
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            notifyStatus(true);
            addressSelector.updateState(serverAddress, true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Builds the header every remote call sends: point number, terminal state error code, a fixed
     * signature text and the local reference version.
     */
    private PackageHeader createHeader() throws ReferenceException {
        PackageHeader header = new PackageHeader();
        header.setPoint(point);
        TerminalState ts = stateWatcher.getTerminalState();
        // A null terminal state is sent as error code 0.
        header.setTerminalState(ts == null ? 0 : ts.getErrorCode());
        header.setSignature("sign");
        // A failure reading the reference version propagates; each caller treats it as a failed
        // call for the address it chose.
        header.setReferenceVersion(ReferenceManager.getInstance().getVersion());
        return header;
    }

    /**
     * Picks the default scheme: https, unless point options select Http or HttpWithoutOperations.
     * If the options cannot be read, the error is logged and https is kept.
     */
    private String getScheme() {
        String scheme = "https";
        try {
            PointOptions po = ReferenceManager.getInstance().getPointOptions();
            if (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations) {
                scheme = "http";
            }
        } catch (ReferenceException re) {
            log.error(re, re);
        }
        return scheme;
    }

    /**
     * Ping used by checkServerAddresses. It targets the given address directly instead of asking
     * the selector, clears that address's error state on success, and catches every Throwable,
     * returning false without recording another failure or changing the connection status.
     */
    private boolean servicePing(String schema, ServerAddress serverAddress) {
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, schema);
            service.ping(1, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            return true;
        } catch (Throwable ex) {
            log.error(ex.getMessage());
            return false;
        }

    }

    /**
     * Re-checks each address the selector currently lists as failed; a successful ping clears that
     * address's error state in the selector.
     */
    public void checkServerAddresses() {
        List<ServerAddress> errorAddresses = addressSelector.getErrorAddresses();
        for (ServerAddress sa : errorAddresses) {


            log.info("Проверяю " + sa);
            // The http-then-https order follows useHttpsPing as in ping(), but a successful https
            // fallback here does not set the flag.
            if (!useHttpsPing) {
                if (!servicePing("http", sa)) {
                    servicePing("https", sa);
                }
            } else {
                servicePing("https", sa);
            }
        }
    }

    /**
     * Places a hold on the payment source for a session, token, service and sum, with converted
     * attributes.
     */
    @Override
    public HoldResponse hold(String session, PaymentSource paymentSource, Sum sum, short idService, String pma, String token, Map<String, InputElement> attr) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {

            // A null payment source throws inside the try, so it reaches the generic catch: the
            // address is marked failed, notifyStatus(true) is called, and the caller gets a
            // ConnectorException wrapping the IllegalArgumentException.
            if (paymentSource == null) {
                throw new IllegalArgumentException("PaymentSource is not set");
            }
            HoldRequest request = new HoldRequest();
            request.setSession(session);
            request.setToken(token);
            request.setIdService(idService);
            request.setPma(pma);
            // The point date is the terminal's current clock at the moment the request is built.
            request.setPointDate(new Date());

            // A null sum is sent as 0; otherwise the basic sum is sent.
            request.setSum(sum == null ? 0 : sum.getBasicSum());
            request.setCurrency(paymentSource.getCurrency());
            request.setPaymentTool(paymentSource.getId());
            request.setAttributes(WSUtils.inputElementsToStub(attr));
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, getScheme());
            HoldResponse result = service.hold(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (WebServiceException ex) {
            notifyStatus(true);
            addressSelector.updateState(serverAddress, true);
            log.error("Web service exception, error count " + addressSelector.getErrorCount(serverAddress));
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            notifyStatus(true);
            addressSelector.updateState(serverAddress, true);
            throw new ConnectorException(ex);
        }
    }
}
