/*
 * Connects the terminal to its processing server over SOAP. The constructor checks the settings,
 * sets JVM-wide proxy properties, loads the signing keys and fills a failover address pool. Each
 * SOAP method takes the pool's next address, builds a header with createHeader, gets a freshly
 * configured port from getBusinessService and makes one call with the header in a Holder. A reply
 * forwards the returned reference version and remote status and marks the address good. Transport
 * and local errors mark the address failed and the link down, while SOAP faults are only wrapped.
 * The scheme comes from getScheme or is forced to https.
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
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProperties;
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
import ru.torteza.srv.api.references.References;
import ru.torteza.srv.api.request.RequestResult;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.connector.AbstractConnector;
import ru.torteza.srv.connector.ConnectorConfiguration2;
import ru.torteza.srv.connector.ConnectorConfigurationException;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ProxyConfiguration;
import ru.torteza.srv.connector.ServerAddress;
import ru.torteza.srv.connector.TerminalStateWatcher;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.srv.connector.failover.AddressPool;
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
 * Implements the AbstractConnector calls on top of the generated BusinessService port. The
 * inherited notifyStatus, notifyRefVersion, notifyRemoteStatus and notifyBanners calls pass server
 * replies and link state on to the rest of the application. The instance keeps no open connection.
 * Between calls its only changing state is the address pool's failure records and the useHttpsPing
 * flag.
 */
public class WSConnector
        extends AbstractConnector {

    /**
     * Flat string map of connector settings. This class reads the keys point, private-key,
     * public-key, server, port, http-port, scheme and timeout from it. The server, port and scheme
     * keys are read again on every downloadImage and downloadFile call, not only in the
     * constructor.
     */
    private ConnectorConfiguration2 configuration;
    /**
     * Read twice: once in the constructor to set the JVM proxy properties, and again in every
     * getBusinessService call to build the Proxy-Authorization header.
     */
    private ProxyConfiguration proxyConfiguration;
    /**
     * Built once from the contents of the two key files. It is handed to a new SecurityHandler
     * each time a port is created.
     */
    private SignatureAuth auth;
    /**
     * Shared "net" logger. The constructor turns off its additivity, so its messages reach only
     * the appenders attached to this logger and are not also passed to the parent loggers'
     * appenders.
     */
    private Logger log = Logger.getLogger("net");
    /**
     * Terminal point number parsed from the "point" setting. createHeader copies it into every
     * request header.
     */
    private int point;
    /**
     * Failover pool of server addresses. next() picks the address for a call, report(address,
     * failed) records the outcome, getFailCount is only logged, and getFailedAddresses drives the
     * re-probing in checkServerAddresses.
     */
    private AddressPool<ServerAddress> addressSelector;
    private static final String PATH = "/ws2/BusinessService";
    /**
     * Query prefix for image downloads. The image name is appended as given, so the caller must
     * pass a value that is already valid inside a URL.
     */
    private static final String IMAGE_PATH = "/server/simages?img=";
    /**
     * Query prefix for file downloads. As with IMAGE_PATH, the file name is concatenated without
     * any encoding.
     */
    private static final String FILE_PATH = "/server/sfiles?file=";
    /**
     * Proxy credentials kept in a field so that the anonymous default Authenticator installed by
     * the constructor can return them later.
     */
    private PasswordAuthentication proxyAuth;
    /**
     * Starts false. ping() sets it to true once an https ping succeeds, and nothing shown here
     * sets it back. From then on, ping() and checkServerAddresses skip the plain-http attempt.
     */
    private boolean useHttpsPing;
    /**
     * Supplies the current terminal state, whose code createHeader puts into every header.
     */
    private TerminalStateWatcher stateWatcher;
    public static final String tmp = "/u3+7QAAAAIAAAABAAAAAgANc29mdCBsb2dpYyBjYQAAARtN7GFbAAVYLjUwOQAABJYwggSSMIIDeqADAgECAgkAp8csqJnLMqYwDQYJKoZIhvcNAQEFBQAwgYwxCzAJBgNVBAYTAlJVMQ4wDAYDVQQIEwVBbHRhaTEQMA4GA1UEBxMHQmFybmF1bDETMBEGA1UEChMKU29mdCBMb2dpYzELMAkGA1UECxMCSVQxFjAUBgNVBAMTDVNvZnQgTG9naWMgQ0ExITAfBgkqhkiG9w0BCQEWEmluZm9Ac29mdC1sb2dpYy5ydTAeFw0wODA3MjMwMzEzMjlaFw0yODA3MTgwMzEzMjlaMIGMMQswCQYDVQQGEwJSVTEOMAwGA1UECBMFQWx0YWkxEDAOBgNVBAcTB0Jhcm5hdWwxEzARBgNVBAoTClNvZnQgTG9naWMxCzAJBgNVBAsTAklUMRYwFAYDVQQDEw1Tb2Z0IExvZ2ljIENBMSEwHwYJKoZIhvcNAQkBFhJpbmZvQHNvZnQtbG9naWMucnUwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDRQmNLYYb5bdexVYNxvTTQxtGoD3InQWII0nyQlwrb+KY0UxQ5sCR7AfCpzuJv/0bs7ONgwfKOXsnj6qwfNSyRIaPQeZ968p1LnFHpvGVcYZnPEDG9A2KlzG4fYZnA+sHXi/shHuJLGErKPFT9Fz4u0dLEURnGlwEN7wvpOMoillS1R8B76tOqv0u3jbNuK+BV9QSDZ+lq5kN+HjqYlZjNnA3Zp/Rz9LGoyq3qEz1X8oWCFeH4mffC6lCNdB8+wwh1ajjso1Gmlqv30yxlFGkAMTMTvv4QgLVgSyNQaDIvgo3FvOD5O4fXotN4lfCRWc5mbVFzTYwZ3/0NkURcfnoXAgMBAAGjgfQwgfEwHQYDVR0OBBYEFGjzUaj8TsLWC3Q7yMACYFnOW5BAMIHBBgNVHSMEgbkwgbaAFGjzUaj8TsLWC3Q7yMACYFnOW5BAoYGSpIGPMIGMMQswCQYDVQQGEwJSVTEOMAwGA1UECBMFQWx0YWkxEDAOBgNVBAcTB0Jhcm5hdWwxEzARBgNVBAoTClNvZnQgTG9naWMxCzAJBgNVBAsTAklUMRYwFAYDVQQDEw1Tb2Z0IExvZ2ljIENBMSEwHwYJKoZIhvcNAQkBFhJpbmZvQHNvZnQtbG9naWMucnWCCQCnxyyomcsypjAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUAA4IBAQCyrTuMvWTtrLMkiuTnpGmFeLt/O3QtJpmKLGzGyY4Cb9XoOSx+PL259cvvYCv51+47q1NjhVE/k4mLTh444h9+7P6k6pvNewNmzAXxEUhO44yi/swAiNc4h26GLz/MqOZyYmiglKVXWLcgtHBukwWcTkU7SMWV5vUiJCBvU4lMpbfuuY15x7+S1H2VQ4t8Ph5lIsxWYLn+OL9IzH5lAtgbS6YS+gNMWW8QjtMjgTVPgkOtfV8x1i2fU/X3EPeiwlhH1URVRCd9DNjaXjMGWaydKIqb8VIzQ0P/OTmdlvKz9Vx+XvK2qACphN2i+WbL4l+R2L6iKZumr3dWbquDotZGENMMz4Og0SqQQTEkEwvdY0pY1uo=";

    /**
     * Validates the settings and prepares process-wide networking in a fixed order: proxy, point
     * number, keys, server addresses, timeouts. Any check that fails throws
     * ConnectorConfigurationException. The fields and the empty pool are assigned before the null
     * checks, so a rejected instance never escapes the constructor anyway.
     */
    public WSConnector(ConnectorConfiguration2 configuration, ProxyConfiguration proxy,
            TerminalStateWatcher stateWatcher) throws ConnectorConfigurationException {
        // Must run before the first log call below, so that even the constructor's own proxy
        // messages stay out of the parent appenders.
        log.setAdditivity(false);

        this.configuration = configuration;
        this.proxyConfiguration = proxy;
        this.stateWatcher = stateWatcher;
        addressSelector = new AddressPool<ServerAddress>();
        // The null checks throw before any System property is touched, so a bad configuration
        // leaves the JVM's existing proxy settings as they were.
        if (configuration == null) {
            throw new ConnectorConfigurationException("Конфигурация коннектора не найдена");
        }
        if (proxy == null) {
            throw new ConnectorConfigurationException("Конфигурация proxy не найдена");
        }
        // Only checks that the point key is present. Its numeric format is checked further down,
        // after the proxy setup has already run.
        if (configuration.getParams().get("point") == null) {
            throw new ConnectorConfigurationException("Не найден номер точки!");
        }
        if (stateWatcher == null) {
            throw new ConnectorConfigurationException("StateWatcher не задан");
        }
        // Logs the proxy host the application had configured before the lines below clear the JVM
        // proxy properties.
        log.info("proxy111=" + SystemProperties.getHttpProxyHost());

        // Clears any proxy left in the JVM-wide properties, for example by an earlier connector
        // instance, so that when this configuration has no proxy, connections go direct. These
        // properties affect every URLConnection in the process, not only this class.
        System.setProperty("proxySet", "false");
        System.getProperties().remove("http.proxyHost");
        System.getProperties().remove("https.proxyHost");
        System.getProperties().remove("http.proxyPort");
        System.getProperties().remove("https.proxyPort");

        log.info("proxy=" + proxy);

        // A proxy is installed only when it is enabled and both host and port are non-null. If it
        // is enabled but the port is missing, connections silently stay direct.
        if (proxy.getUseProxy() && proxy.getProxyHost() != null && proxy.getProxyPort() != null) {
            System.setProperty("proxySet", "true");
            System.setProperty("http.proxyHost", proxy.getProxyHost());
            System.setProperty("https.proxyHost", proxy.getProxyHost());
            System.setProperty("http.proxyPort", proxy.getProxyPort());
            System.setProperty("https.proxyPort", proxy.getProxyPort());
            // Tested on proxyConfiguration, which is the same object as proxy. Credentials are
            // installed only when proxy authentication is enabled and both the user and the
            // password are present.
            if (proxyConfiguration.getAuthProxy() && proxyConfiguration.getProxyUser() != null && proxyConfiguration.getProxyPassword() != null) {
                proxyAuth = new PasswordAuthentication(proxy.getProxyUser(), proxy.getProxyPassword().toCharArray());
                // Authenticator.setDefault is global to the JVM, so this replaces any default
                // authenticator installed elsewhere for all HTTP clients in the process.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // Answers only proxy challenges. A 401 challenge from the target server
                        // gets null, so the proxy password is never offered to the server itself.
                        if (getRequestorType() == RequestorType.PROXY) {
                            return proxyAuth;
                        } else {
                            return null;
                        }
                    }
                });
            }
        }

        try {
            // Any parse failure becomes a configuration error. For example, "15" gives point 15,
            // while "15a" or an empty string is rejected.
            point = Integer.parseInt(configuration.getParams().get("point"));
        } catch (Exception e) {
            throw new ConnectorConfigurationException("Не верный формат номера точки!");
        }

        // Both key paths are required before any file is read. The actual reading and parsing
        // happen in the two try blocks below.
        if (configuration.getParams().get("private-key") == null
                || configuration.getParams().get("public-key") == null) {
            throw new ConnectorConfigurationException("Не найдены ключи для подключения!");
        }
        String priv = null;
        String pub = null;
        try { //Читаем ключи из файлов по путям, указанным в настройках конфигурации

            // The file contents, not the paths, are passed to SignatureAuth. Any read failure is
            // wrapped unchanged as the cause of ConnectorConfigurationException.
            priv = FileUtil.readFile(new File(configuration.getParams().get("private-key")));
            pub = FileUtil.readFile(new File(configuration.getParams().get("public-key")));
        } catch (Exception ex) {
            throw new ConnectorConfigurationException(ex);
        }
        try {
            //Устанавливаем содержимое ключей в параметры подключения
            auth = new SignatureAuth(priv, pub);
        } catch (BasicSecurityException ex) {
            // A key that cannot be parsed also stops construction, so no instance exists without a
            // working SignatureAuth.
            throw new ConnectorConfigurationException(ex);
        }

        // The server list stored in the reference data takes priority over the single server in
        // the settings. The settings are used only when that list is null or empty.
        ServerAddress[] adresses = null;
        try { // пробуем получить адреса из ранее скачаного справочника серверов
            adresses = ReferenceManager.getInstance().getServerAddresses();
        } catch (ReferenceException re) {
            throw new ConnectorConfigurationException(re);
        }

        // Fallback to exactly one address built from the settings.
        if (adresses == null || adresses.length == 0) {
            // The scheme is required here even though ServerAddress does not take it, because
            // downloadImage and downloadFile build their URLs from scheme, server and port.
            if (configuration.getParams().get("server") == null
                    || configuration.getParams().get("port") == null
                    || configuration.getParams().get("scheme") == null) {
                throw new ConnectorConfigurationException("Не заданы настройки сервера");
            }
            // Stays 0 when http-port is absent or cannot be parsed. getBusinessService treats 0 as
            // "no plain-http port" and switches an http request to https.
            int httpPort = 0;
            try {
                if (configuration.getParams().get("http-port") != null) {
                    httpPort = Integer.parseInt(configuration.getParams().get("http-port"));
                }
            } catch (Exception e) { /* httpPort остается 0 */

            }
            // The main port is parsed without a guard. A non-numeric value leaves the constructor
            // as an unchecked NumberFormatException instead of ConnectorConfigurationException.
            adresses = new ServerAddress[]{
                        new ServerAddress(
                        configuration.getParams().get("server"),
                        Integer.parseInt(configuration.getParams().get("port")),
                        httpPort
                        )};
        }


        // Addresses are added in the order they were received, and the pool picks from this order.
        for (ServerAddress serverAddress : adresses) {
            log.info("Добавляем адрес : " + serverAddress);
            addressSelector.add(serverAddress);
        }
        // Without a timeout setting, the JDK defaults stay in effect. The value is used as
        // milliseconds for both the JVM-wide connect and read defaults, so "30000" means 30
        // seconds each.
        if (configuration.getParams().get("timeout") != null) {
            log.info("Установлен таймаут соединения : " + configuration.getParams().get("timeout"));
            System.setProperty("sun.net.client.defaultConnectTimeout", configuration.getParams().get("timeout"));
            System.setProperty("sun.net.client.defaultReadTimeout", configuration.getParams().get("timeout"));
        }

    }

    /**
     * Builds a new port for every call; nothing is cached between calls. It attaches a
     * SecurityHandler, the timeouts, gzip and proxy headers, the TLS settings and the endpoint.
     * The final scheme and port depend on both the requested scheme and the address's httpPort.
     */
    private BusinessService getBusinessService(ServerAddress serverAddress, String scheme) throws ConnectorException {
        BusinessService serv = null;
        // The JAX-WS runtime looks up its implementation through the thread's context class
        // loader. When a thread has none, this class's loader is put in temporarily, and the
        // finally block restores the original on every path, including exceptions.
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            if (originalClassLoader == null) {
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            }
            //создаем обработчик авторизации
            SecurityHandler handler = new SecurityHandler(auth);
            //cоздаем фабрику сервисов по WSDL-описанию
            BusinessServiceService s = new BusinessServiceService(getClass().getResource("BusinessService.wsdl"));
            //Получаем сервис
            serv = s.getBusinessServicePort();
            
            // The handler list is taken from the binding, extended, and passed back to
            // setHandlerChain. The handler takes effect only once the list is set again on the
            // binding.
            List<Handler> list = ((BindingProvider) serv).getBinding().getHandlerChain();

            // Appended after any handlers already in the generated chain, so the SecurityHandler
            // sees outgoing messages after them.
            list.add(handler);//и регитстрируем обработчика в сервисе  
            
            ((BindingProvider) serv).getBinding().setHandlerChain(list);
            // The same timeout value is stored under both the JDK-internal and the standalone
            // runtime property names, so it applies whichever JAX-WS runtime is loaded. A
            // non-numeric value throws NumberFormatException here, which each caller's generic
            // catch records as a failure of the address.
            if (configuration.getParams().get("timeout") != null) { 
                //Устанавливаем таймаут
                ((BindingProvider) serv).getRequestContext().put("com.sun.xml.internal.ws.connect.timeout",
                        new Integer(configuration.getParams().get("timeout")));
                ((BindingProvider) serv).getRequestContext().put("com.sun.xml.internal.ws.request.timeout",
                        new Integer(configuration.getParams().get("timeout")));
                ((BindingProvider) serv).getRequestContext().put("com.sun.xml.ws.connect.timeout",
                        new Integer(configuration.getParams().get("timeout")));
                ((BindingProvider) serv).getRequestContext().put("com.sun.xml.ws.request.timeout",
                        new Integer(configuration.getParams().get("timeout")));
                
                // Logs the parsed value, so a bad setting fails here with the same
                // NumberFormatException as above.
                log.info("Установлен таймаут: "+new Integer(configuration.getParams().get("timeout")));
            }
            
             //Устанавливаем сжатие входящего потока данных
            Map<String,List<String>> headers = new HashMap<>();
            // Asks the server to gzip its replies. These headers go out on every request, whatever
            // the scheme.
            headers.put("Accept-Encoding", Collections.singletonList("gzip"));
            // Declares the request body as gzip-encoded. It is sent together with Accept-Encoding
            // in the same map.
            headers.put("Content-Encoding", Collections.singletonList("gzip"));
            
            //При необходимости устанавливаем аутентификацию для прокси
            if (proxyConfiguration.getAuthProxy() && proxyConfiguration.getProxyUser() != null && proxyConfiguration.getProxyPassword() != null) {
                // Builds Basic proxy credentials as the Base64 of "user:password" in the platform
                // default charset. For example, user "u" and password "p" give "u:p", which
                // encodes to "dTpw".
                String encoded = new String(Base64.encodeBase64((proxyConfiguration.getProxyUser() + ":" + proxyConfiguration.getProxyPassword()).getBytes()));
                // Sent as an explicit header as well as through the global Authenticator, so the
                // SOAP request carries the credentials from the first attempt.
                headers.put("Proxy-Authorization", Collections.singletonList("Basic " + encoded));
            }
            
            ((BindingProvider) serv).getRequestContext().put("javax.xml.ws.http.request.headers", headers);

            String s1=scheme; 
            if (scheme.equals("http") && serverAddress.getHttpPort()==0) {
                s1="https";
            }
            // The main port is the https port. It is replaced only when the final scheme is plain
            // http.
            int p = (serverAddress.getPort());
            if ( s1.equals("http")) {
                p=serverAddress.getHttpPort();
            }
            if (s1.equals("https")) {
                // The custom socket factory and hostname verifier are set only for https, under the
                // names of the JAX-WS runtime on the class path (JAXWSProperties).
                try {
                    ((BindingProvider) serv).getRequestContext().put(
                            "com.sun.xml.ws.transport.https.client.SSLSocketFactory", SSLSocketFactory.getFactory());
                    ((BindingProvider) serv).getRequestContext().put(
                            "com.sun.xml.ws.transport.https.client.hostname.verifier", SSLSocketFactory.getVerifier());
                } catch (BasicSecurityException ex) {
                    // A failure to build the TLS factory or verifier stops the call before any
                    // request is sent. The finally block below still restores the class loader.
                    throw new ConnectorException(ex);
                }
            }
            //Устанавливаем TargetEndpointAddress
            ((BindingProvider) serv).getRequestContext().put(
                    BindingProvider.ENDPOINT_ADDRESS_PROPERTY, s1 + "://" + serverAddress.getIp() + ":" + p + PATH);

            // Logs the exact endpoint address, including the scheme and port chosen above.
            log.info("URL для отправки: " + s1 + "://" + serverAddress.getIp() + ":" + p + PATH);

        } finally {
            // Runs on every exit path, so a thread that started with a null context loader gets
            // null back.
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
        // Returns a port that is fully configured but has not connected yet. The first network
        // traffic happens when the caller invokes an operation.
        return serv;
    }

    /**
     * Sends a batch of events, using the request pattern that the other SOAP methods repeat. One
     * address is tried per call, there is no retry here, and a failure reaches the caller as
     * ConnectorException.
     */
    @Override
    public boolean sendEvents(Event[] event) throws ConnectorException {

        // next() is called once, before the try block, so the same address is reported on both the
        // success path and the failure paths.
        ServerAddress serverAddress = addressSelector.next();

        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            // createHeader reads the reference data. A ReferenceException thrown here lands in the
            // generic catch and counts as a failure of the address, even though nothing was sent.
            PackageHeader pHeader = createHeader();
            EventRequest eventRequest = new EventRequest();
            eventRequest.setEvents(event);
            // The Holder carries the outgoing header in and the server's header back out. After
            // the call, holder.value is the reply header, not pHeader.
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            // getScheme decides between http and https from the point options, and https is the
            // default.
            boolean result = getBusinessService(serverAddress, getScheme()).events(eventRequest, holder);
            // These four steps run only after a reply. The link is marked up first, then the
            // server's reference version and status are passed on, and the address is recorded as
            // working.
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            notifyStatus(true);
            addressSelector.report(serverAddress, true);
            // The logged count already includes the failure reported on the line above.
            log.error("Web service exception, error count " + addressSelector.getFailCount(serverAddress));
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            notifyStatus(true);
            addressSelector.report(serverAddress, true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends device statuses through the statusesNg operation. It uses the same success and failure
     * handling as sendEvents, except that failures report the address before marking the link
     * down.
     */
    @Override
    public boolean sendStatuses(DeviceStatus[] status)
            throws ConnectorException {

        ServerAddress serverAddress = addressSelector.next();

        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            DeviceStatusRequest statusRequest = new DeviceStatusRequest();
            statusRequest.setStatuses(status);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            // Uses the point's configured scheme.
            boolean result = getBusinessService(serverAddress, getScheme()).statusesNg(statusRequest, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Converts each DeviceInfo into a DeviceInfoStub field by field and sends them through
     * infosNg. The order and count are kept. A null array throws inside the try block and counts
     * as an address failure.
     */
    @Override
    public boolean sendDeviceInfo(DeviceInfo[] deviceInfo)
            throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();

        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            DeviceInfoRequest diRequest = new DeviceInfoRequest();

            // The stub array has the same length as the input, so an empty input sends an empty
            // request.
            DeviceInfoStub[] deviceInfoStubs = new DeviceInfoStub[deviceInfo.length];

            for (int i = 0; i < deviceInfo.length; i++) {
                // Copies all thirteen values positionally. The order must match the DeviceInfoStub
                // constructor's parameter order exactly.
                deviceInfoStubs[i] = new DeviceInfoStub(deviceInfo[i].getDeviceClass(),
                        deviceInfo[i].getDeviceType(),
                        deviceInfo[i].getVendor(),
                        deviceInfo[i].getModel(),
                        deviceInfo[i].getSerial(), deviceInfo[i].getPort(),
                        deviceInfo[i].getFirmware(), deviceInfo[i].getFirmware1(),
                        deviceInfo[i].getFirmware2(), deviceInfo[i].getProto(),
                        deviceInfo[i].getInfo(), deviceInfo[i].isHasUpdate(),
                        deviceInfo[i].getUpdateInfo());
            }
            // The whole batch goes in one request.
            diRequest.setDeviceInfos(deviceInfoStubs);

            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);

            boolean result =
                    getBusinessService(serverAddress, getScheme()).infosNg(diRequest, holder);

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends cash collections. Each one becomes a MoneyCollectionStub with its own KeeperStub
     * holding the cash-back cards and the counted cash units. The call always uses https, whatever
     * the point options say.
     */
    @Override
    public boolean sendMoneyCollection(MoneyCollection[] collections)
            throws ConnectorException {

        ServerAddress serverAddress = addressSelector.next();

        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();

            MoneyCollectionRequest mcRequest = new MoneyCollectionRequest();
            MoneyCollectionStub[] stub = new MoneyCollectionStub[collections.length];
            //Создаем объекты передачи для все наличных единиц и купюроприемников
            for (int i = 0; i < collections.length; i++) {
                // A fresh KeeperStub for each collection. Its card list and unit map are filled in
                // place through the references its getters return.
                KeeperStub keeperStub = new KeeperStub();

                // Filling this list fills the stub's own list, because it is the stub's collection
                // and not a copy.
                List<CashBackCardStub> cbcs = keeperStub.getCashBackCards();
                Map<CashUnitStub, Integer> cu777 = keeperStub.getCashUnits();
                // The total is copied as stored. It is not recalculated from the units added
                // below.
                keeperStub.setSum(collections[i].getKeeper().getSum());
                for (CashBackCard kbc : collections[i].getKeeper().getCashBackCards()) {
                    cbcs.add(new CashBackCardStub(kbc.getNominal(), kbc.getId(), kbc.getRef()));
                }
                // Each cash unit is carried with its count. For example, a unit of nominal 100
                // stored with count 3 becomes a CashUnitStub key mapped to 3.
                for (CashUnit cu : collections[i].getKeeper().getCashUnits().keySet()) {

                    cu777.put(new CashUnitStub(cu.getNominal(), cu.getId(), cu.getType()), collections[i].getKeeper().getCashUnits().get(cu));

                }
                // A collection without a menu user sends a null user id instead of failing.
                stub[i] = new MoneyCollectionStub(collections[i].getId(),
                        collections[i].getDate(), collections[i].getDeviceClass().getCode(), collections[i].getMenuUser() == null ? null : collections[i].getMenuUser().getId(), keeperStub);

                // The payout flag is set separately because the constructor does not take it.
                stub[i].setPayout(collections[i].isPayout());

            }
            mcRequest.setMoneyCollections(stub);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            // Forced https, independent of getScheme.
            boolean result = getBusinessService(serverAddress, "https").moneyCollectionNg(mcRequest, holder);

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends validator statistics through statisticsNg using the point's scheme, with the standard
     * success and failure handling.
     */
    @Override
    public boolean sendStatistics(Statistics[] statistics) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();

        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            StatisticsRequest request = new StatisticsRequest();
            request.setStatistics(statistics);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean result = getBusinessService(serverAddress, getScheme()).statisticsNg(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends advertising statistics wrapped in an AdvStatisticRequest, with the standard handling.
     */
    @Override
    public boolean sendAdvStatistics(AdvStatistic[] stats)
            throws ConnectorException {

        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            AdvStatisticRequest request = new AdvStatisticRequest();
            request.setStatistics(stats);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean result = getBusinessService(serverAddress, getScheme()).advStatistic(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends a batch of operations and returns only the server's boolean answer. Every operation is
     * converted by getOperationStub, and the call always uses https.
     */
    @Override
    public boolean process(Operation[] operation) throws ConnectorException {

        ServerAddress serverAddress = addressSelector.next();

        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            OperationRequest request = new OperationRequest();
            OperationStub[] operationSubs = new OperationStub[operation.length];
            //Cоздаем объекты передачи для каждой операции
            for (int i = 0; i < operation.length; i++) {
                // A missing service, keeper or cash unit map in any operation throws here, before
                // any network traffic, and is still counted as an address failure.
                operationSubs[i] = getOperationStub(operation[i]);
            }
            request.setOperations(operationSubs);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            // Fixed https for payment data. The point options are not consulted.
            String scheme = "https";
            boolean result = getBusinessService(serverAddress, scheme).operations(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }



    /**
     * Same request as process(Operation[]), but returns per-operation states from
     * operationsWithResult. A null result list is turned into an empty array.
     */
    @Override
    public OperationState[] processWithResult(Operation[] operation) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();

        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            OperationRequest request = new OperationRequest();
            OperationStub[] operationSubs = new OperationStub[operation.length];
            //Cоздаем объекты передачи для каждой операции
            for (int i = 0; i < operation.length; i++) {
                operationSubs[i] = getOperationStub(operation[i]);
            }
            request.setOperations(operationSubs);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            String scheme = "https";
            OperationResult result = getBusinessService(serverAddress, scheme).operationsWithResult(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            // Callers always get an array, so an empty array covers both "no results" and a reply
            // without the field.
            if (result.getResults()==null) {
                return new OperationState[0];
            }
            return result.getResults();
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends a single operation over https and returns the server's ProcessingResult as received.
     */
    @Override
    public ProcessingResult process(Operation operation) throws ConnectorException {

        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            OperationStub operationStub = getOperationStub(operation);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            String scheme = "https";
            ProcessingResult result = getBusinessService(serverAddress, scheme).operation(operationStub, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Asks the server to activate a cash-back card with a PIN, a sum, a maximum sum and an
     * activation number. It always uses https.
     */
    @Override
    public ActivationResult acivateCashBackCard(String pin, Sum sum,
            Sum maxSum, int activationNumber) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            // The request is built straight from the arguments, with no checks here.
            ActivationRequest aRequest = new ActivationRequest(pin, sum, maxSum, activationNumber);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            ActivationResult result = getBusinessService(serverAddress, "https").activation(aRequest, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Asks the server to check the entered form values for a service. WSUtils.convert turns the
     * input map into the request's element form.
     */
    @Override
    public VerifyResult verify(Service service, Map<String, InputElement> data)
            throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            VerifyRequest request = new VerifyRequest();
            request.setElements(WSUtils.convert(data));
            // A null service throws here and counts as an address failure.
            request.setIdService(service.getId());

            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            VerifyResult result = getBusinessService(serverAddress, getScheme()).verify(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Fetches the card goods offered for a service. A reply without goods becomes an empty array.
     */
    @Override
    public CardCover[] getCardCovers(Service service)
            throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            CardGoodsResponse result = getBusinessService(serverAddress, getScheme()).cardGoods(service.getId(), holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            // Keeps callers free of null checks.
            if (result.getGoods() == null) {
                return new CardCover[0];
            }
            return result.getGoods();
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends a payment together with the chosen card cover over https. On success, the server
     * status is passed on before the link is marked up, which is the reverse of most methods.
     */
    @Override
    public CardOperation processCard(Operation payment, CardCover cardCover)
            throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            // The operation goes through the same conversion as process().
            CardRequest request = new CardRequest(getOperationStub(payment), cardCover);

            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            CardOperation result = getBusinessService(serverAddress, "https").cards(request, holder);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            notifyStatus(false);
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Confirms completed card sales. Each confirmation pairs a converted operation with the cid
     * from its card operation, and the batch is sent over https.
     */
    @Override
    public boolean registerSales(SaleConfirm[] confirms)
            throws ConnectorException {

        ServerAddress serverAddress = addressSelector.next();

        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            SalesConfirmRequest request = new SalesConfirmRequest();
            SalesConfirmStub[] confirmStubs = new SalesConfirmStub[confirms.length];
            for (int i = 0; i < confirms.length; i++) {
                // Reads the card operation's cid. A confirmation without a card operation throws
                // here and counts as an address failure.
                confirmStubs[i] = new SalesConfirmStub(getOperationStub(confirms[i].getOperation()),
                        confirms[i].getCardOperation().getCid());
            }
            request.setConfirms(confirmStubs);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean result = getBusinessService(serverAddress, "https").registerSales(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Downloads the full reference set and maps it field by field into a References object. The
     * result is returned only after every conversion has succeeded.
     */
    @Override
    public References getReferences()
            throws ConnectorException {

        // Assigned only at the end of the try block. Any exception leaves the method through a
        // throw, so null is never returned.
        References r = null;
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            ReferencesStub result =
                    getBusinessService(serverAddress, getScheme()).references(0, holder);
            // The link is marked up as soon as the reply arrives, and again after the mapping
            // below.
            notifyStatus(false);
            // Simple fields are copied unchanged. The nested structures are converted in the
            // blocks that follow.
            References references = new References();
            references.setVersion(result.getVersion());
            references.setDealer(result.getDealer());
            references.setPoint(result.getPoint());
            references.setServiceOptions(result.getServiceOptions());
            references.setMenuItemStates(result.getMenuItemStates());
            references.setBanners(result.getBanners());
            references.setMovies(result.getMovies());
            references.setPromos(result.getPromo());
            references.setBonuses(result.getBonus());
            references.setCheckAdvs(result.getCheckAdvs());
            references.setCommands(result.getCommands());
            references.setAuth(result.getAuth());
            if (references.getAuth()!=null && references.getAuth().getEmailSettings()!=null) { //восстанавливаем переводы строк в настройках почты
               // For example, settings received as "host=a\\nport=25", with a backslash and an n,
               // become two real lines, "host=a" and "port=25".
               references.getAuth().setEmailSettings(
                       references.getAuth().getEmailSettings().replace("\\n", "\n"));
            }
            references.setUpdateOptions(result.getUpdateOptions());
            references.setBank(result.getBank());
            references.setPaymentSystem(result.getPaymentSystem());
            references.setServerAddresses(result.getServerAddresses());            
            references.setServerUsers(result.getSecretMenuUsers());
            references.setCurrencyRates(result.getCurrencyRates());
            references.setProviderCurrencyRates(result.getProviderCurrencyRates());
            references.setWeather(result.getWeather());
            // Fraud-control rules need a type conversion through WSUtils.
            references.setFraudControlRules(WSUtils.convert(result.getFraudControlRules()));
            references.setEncashments(result.getEncashments());
            // Without point options in the reply, the References object has no point options at
            // all, instead of defaults.
            if (result.getPointOptions() != null) {
                PointOptionsStub pso = result.getPointOptions();
                CashUnit[] units = null;
                // A missing or empty unit list is replaced by an empty array, so PointOptions
                // never receives null units.
                if (pso.getUnits() != null && pso.getUnits().length > 0) {
                    units = new CashUnit[pso.getUnits().length];
                    for (int i = 0; i < pso.getUnits().length; i++) {
                        CashUnitStub cus = pso.getUnits()[i];
                        // Note the argument order: the CashUnit constructor takes id, nominal,
                        // type, while the stub constructors above take nominal, id, type.
                        units[i] = new CashUnit(cus.getId(), cus.getNominal(), cus.getType());
                    }
                } else {
                    units = new CashUnit[0];
                }
                // The constructor takes nine options. Everything after it is set one by one on the
                // object it just created.
                references.setPointOptions(
                        new PointOptions(pso.getQueueSize(),
                        pso.getQueueTimeout(),
                        pso.getQueueScanTimeout(),
                        pso.isPlaySound(),
                        units,
                        pso.isShowCommission(),
                        pso.isShowOutcome(),
                        pso.isPaperWarning(),
                        pso.getTransportType()));
                references.getPointOptions().setBalanceTimeout(pso.getBalanceTimeout());
                references.getPointOptions().setUseNightMode(pso.isUseNightMode());
                references.getPointOptions().setLanguage(pso.getLanguage());
                references.getPointOptions().setLanguages(pso.getLanguages());
                // Both collection strategies are copied independently.
                references.getPointOptions().setCollectionStrategy(pso.getCollectionStrategy());
                references.getPointOptions().setCollectionStrategy2(pso.getCollectionStrategy2());
                references.getPointOptions().setWorkWithBrokenFiscal(pso.isWorkWithBrokenFiscal());
                references.getPointOptions().setUseFiscalDepartments(pso.isUseFiscalDepartments());
                references.getPointOptions().setCheckRender(pso.getCheckRender());
                references.getPointOptions().setInkassRender(pso.getInkassRender());
                
                references.getPointOptions().setDisconnectTimeout(pso.getDisconnectTimeout());
                references.getPointOptions().setConnectTimeout(pso.getConnectTimeout());
                references.getPointOptions().setRebootTimeout(pso.getRebootTimeout());
                references.getPointOptions().setGuiMenuTimeout(pso.getGuiMenuTimeout());
                references.getPointOptions().setGuiProcessTimeout(pso.getGuiProcessTimeout());
                references.getPointOptions().setMaxPackageSize(pso.getMaxPackageSize());
                references.getPointOptions().setShowCashback(pso.isShowCashback());

                references.getPointOptions().setCheckTouchScreen(pso.isCheckTouchScreen());

                references.getPointOptions().setPrintZreportWhileBufferIsFull(pso.isPrintZreportWhileBufferIsFull());
                references.getPointOptions().setPrintZreportWhileBufferIsNotSupported(pso.isPrintZreportWhileBufferIsNotSupported());

                references.getPointOptions().setChangeCoinLimit(pso.getChangeCoinLimit());
                references.getPointOptions().setChangeRestLimit(pso.getChangeRestLimit());
                references.getPointOptions().setChangeRestPercent(pso.getChangeRestPercent());

                references.getPointOptions().setNotConnectedMinute(pso.getNotConnectedMinute());
                references.getPointOptions().setNotConnectedTry(pso.getNotConnectedTry());

                references.getPointOptions().setNotPaymentRebootTimeout(pso.getNotPaymentRebootTimeout());

                references.getPointOptions().setLockingActions(pso.getLockingActions());

                // Conversion through WSUtils.
                references.getPointOptions().setCashUnitProfile(WSUtils.convert(pso.getCashUnitProfile()));

                references.getPointOptions().setzReportTimeBlock(pso.getzReportTimeBlock());
                references.getPointOptions().setzReportTimeCreate(pso.getzReportTimeCreate());

                references.getPointOptions().setzReportSyncTime(pso.iszReportSyncTime());
                references.getPointOptions().setIgnoreStackOutTimeout(pso.isIgnoreStackOutTimeout());

                references.getPointOptions().setFiscalDefaultDep(pso.getFiscalDefaultDep());
                references.getPointOptions().setFiscalCommissionDep(pso.getFiscalCommissionDep());
                references.getPointOptions().setUseFiscalDirectRates(pso.isUseFiscalDirectRates());

                // Fiscal departments and tax rates are converted by WSUtils helpers.
                references.getPointOptions().setFiscalDepartments(WSUtils.processFiscalDepartments(pso.getFiscalDepartments()));
                references.getPointOptions().setTaxRates(WSUtils.processTaxRates(pso.getTaxRates()));

                // The schedule is keyed by day number. If two entries share a day, the later one
                // overwrites the earlier. A missing schedule gives an empty map, not null.
                Map<Integer, ZReportDayTime> sched = new HashMap<Integer, ZReportDayTime>();
                if (pso.getzReportSchedule() != null) {
                    for (ZReportDayTimeStub zdts : pso.getzReportSchedule()) {
                        sched.put(zdts.getDay(), new ZReportDayTime(zdts.getDay(), zdts.getBlockingTime(), zdts.getCreatingTime()));
                    }
                }
                references.getPointOptions().setzRepSchedule(sched);
            }

            // A missing menu in the reply clears the menu explicitly, so callers can tell "no
            // menu" from "not loaded".
            MenuStub menuStub = result.getMenuItems();
            if (menuStub == null) {
                references.setMenu((Menu)null);
            } else {
                Menu menu = new Menu();
                menu.setIclass(menuStub.getIclass());
                menu.setIface(menuStub.getIface());
                menu.setMenuDesign(menuStub.getMenuDesign());
                menu.setScreenType(menuStub.getScreenType());
                // Each top-level service type is filled by loadChildTypes, which walks the whole
                // subtree. Without types, the Menu keeps whatever types it is created with.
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
                // Assigned and tested in one step. A null value leaves the Menu's own default
                // flags in place.
                Integer flags;
                if ((flags = menuStub.getFlags()) != null) {
                    menu.setFlags(flags);
                }
                menu.setAutoassignFreeHotkeys(menuStub.getAutoassignFreeHotkeys());
                references.setMenu(menu);
            }
            references.setPersonalNumbers(result.getPersonalNumbers());

            // The reply header is processed only after the reference mapping has succeeded, so a
            // mapping error leaves the previous reference version in place.
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            // Banners are passed on only when at least one exists.
            if (references.getBanners() != null && references.getBanners().length > 0) {
                notifyBanners(references.getBanners());
            }
            if (references.getMovies() != null && references.getMovies().length > 0) {
                notifyBanners(references.getBanners());
            }

            // Changed menu items are sent as a flat list, separate from the menu tree, and each
            // one is copied into a MenuItem.
            if (result.getChanged() != null && result.getChanged().length > 0) {
                MenuItem[] mItems = new MenuItem[result.getChanged().length];
                for (int i = 0; i < result.getChanged().length; i++) {
                    MenuItemStub menuItemStub = result.getChanged()[i];
                    mItems[i] = new MenuItem();
                    mItems[i].setIdMenuItem(menuItemStub.getIdMenuItem());
                    mItems[i].setCommission(menuItemStub.getCommission());
                    mItems[i].setHotKey(menuItemStub.isHotKey());
                    mItems[i].setHotkeyPosition(menuItemStub.getHotkeyPosition());
                    mItems[i].setVerify(menuItemStub.isVerify());
                    mItems[i].setSpecialButton(menuItemStub.isSpecialButton());
                    mItems[i].setFlags(menuItemStub.getFlags());
                    mItems[i].setSortOrder(menuItemStub.getSortOrder());
                    mItems[i].setService(menuItemStub.getService());
                    mItems[i].setHideUnactive(menuItemStub.isHideUnactive());
                    // Units are set only when present, otherwise the MenuItem keeps its default.
                    if (menuItemStub.getUnits() != null) {
                        CashUnit[] units = new CashUnit[menuItemStub.getUnits().length];
                        for (int j = 0; j < menuItemStub.getUnits().length; j++) {
                            CashUnitStub cus = menuItemStub.getUnits()[j];
                            units[j] = new CashUnit(cus.getId(), cus.getNominal(), cus.getType());
                        }
                        mItems[i].setUnits(units);
                    }
                    mItems[i].setIgnoreMinMaxCommission(menuItemStub.isIgnoreMinMaxCommission());
                    mItems[i].setCashUnitProfile(WSUtils.convert(menuItemStub.getCashUnitProfile()));
                    mItems[i].setRate(menuItemStub.getRate());
                    mItems[i].setScreenType(menuItemStub.getScreenType());
                    mItems[i].setDecor(menuItemStub.getDecor());
                }
                references.setMenuItems(mItems);
            }
            BINListStub binListStub;
            // The BIN list is optional. Without it, setBinList is never called.
            if ((binListStub = result.getBinList()) != null) {
                BINList binList = new BINList(
                        binListStub.getIin(),
                        binListStub.getValid(),
                        binListStub.getInvalid(),
                        binListStub.getCapture());
                references.setBinList(binList);
            }
            // The address is reported as good only after the whole conversion, so a mapping
            // exception counts as an address failure.
            r = references;
            addressSelector.report(serverAddress, false);
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
        return r;
    }

    /**
     * Recursively copies a service type stub into a ServiceType, including its menu group keys,
     * menu items and child types. Each level that sees an exception logs it and rethrows it, so a
     * failure three levels deep is logged three times.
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
            // Null entries in the group key list are skipped. The list itself must not be null, or
            // the loop throws.
            for (MenuGroupKeyStub mgkStub : from.getMenuGroupKeys()) {
                if (mgkStub != null) {
                    menuGroupKeys.add(new MenuGroupKey(mgkStub.getIdMenuItem(), mgkStub.getHotkeyPosition()));
                }
            }
            to.setMenuGroupKeys(menuGroupKeys);
            // Starts as an empty array, so a type without items gets zero items and not null.
            MenuItem[] mItems = new MenuItem[0];
            if (from.getMenuItems() != null) {
                mItems = new MenuItem[from.getMenuItems().length];
                for (int i = 0; i < mItems.length; i++) {
                    MenuItemStub menuItemStub = from.getMenuItems()[i];
                    mItems[i] = new MenuItem();
                    mItems[i].setIdMenuItem(menuItemStub.getIdMenuItem());
                    mItems[i].setCommission(menuItemStub.getCommission());
                    mItems[i].setHotKey(menuItemStub.isHotKey());
                    mItems[i].setHotkeyPosition(menuItemStub.getHotkeyPosition());
                    mItems[i].setVerify(menuItemStub.isVerify());
                    mItems[i].setSpecialButton(menuItemStub.isSpecialButton());
                    mItems[i].setFlags(menuItemStub.getFlags());
                    mItems[i].setSortOrder(menuItemStub.getSortOrder());
                    mItems[i].setService(menuItemStub.getService());
                    // Unlike the changed-items mapping in getReferences, this copy includes the
                    // item schedules.
                    mItems[i].setSchedules(menuItemStub.getSchedules());
                    mItems[i].setHideUnactive(menuItemStub.isHideUnactive());
                    mItems[i].setScreenType(menuItemStub.getScreenType());
                    mItems[i].setDecor(menuItemStub.getDecor());
                    if (menuItemStub.getUnits() != null) {
                        CashUnit[] units = new CashUnit[menuItemStub.getUnits().length];
                        for (int j = 0; j < menuItemStub.getUnits().length; j++) {
                            CashUnitStub cus = menuItemStub.getUnits()[j];
                            units[j] = new CashUnit(cus.getId(), cus.getNominal(), cus.getType());
                        }
                        mItems[i].setUnits(units);
                    }
                    mItems[i].setIgnoreMinMaxCommission(menuItemStub.isIgnoreMinMaxCommission());
                    mItems[i].setCashUnitProfile(WSUtils.convert(menuItemStub.getCashUnitProfile()));
                    mItems[i].setRate(menuItemStub.getRate());
                }
            }
            to.setMenuItems(mItems);
            // With no child types, the result is an empty array. Otherwise each child is filled by
            // a recursive call before the array is set.
            ServiceType[] st = new ServiceType[0];
            if (from.getTypes() != null && from.getTypes().length > 0) {
                st = new ServiceType[from.getTypes().length];
                int i = 0;
                for (ServiceTypeStub sts : from.getTypes()) {
                    st[i] = new ServiceType();
                    loadChildTypes(st[i], sts);
                    i++;
                }
            }
            to.setTypes(st);
        } catch (Exception egx) {
            log.error("", egx);
            // Rethrows the same exception after logging, so the caller's own catch still sees the
            // original type.
            throw egx;
        }
    }

    /**
     * Checks that the server can be reached and returns the server's time. It tries plain http
     * first until an https ping has succeeded once, then uses https only.
     */
    @Override
    public Date ping()
            throws ConnectorException {
        if (!useHttpsPing) {
            try {
                // Any http failure is swallowed. Because ping(String) has already reported that
                // address as failed, the https attempt below takes the pool's next address, which
                // may be a different server.
                return ping("http");
            } catch (Exception ex) {
            }
        }
        // An https failure propagates to the caller and leaves useHttpsPing unchanged.
        Date ctime = ping("https");
        // Reached only after an https success, and never reset here, so later pings skip http for
        // the rest of the instance's life.
        useHttpsPing = true;
        return ctime;
    }

    /**
     * Pings with an explicit scheme. The server's date is taken from the reply header, not from
     * the operation's return value.
     */
    public Date ping(String schema)
            throws ConnectorException {

        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();

            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            // Calls ping with argument 1 and ignores the return value. Only the reply header in
            // the Holder is used.
            getBusinessService(serverAddress, schema).ping(1, holder);

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            // May be null if the server leaves the date out of the header.
            return holder.value.getServerDate();
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Универсальный метод создания запроса на выполнение операции.
     */
    private OperationStub getOperationStub(Operation operation) {
        // Copies an Operation into an OperationStub for sending. The paid cash and the optional
        // change each go into their own KeeperStub. The operation's keeper, service and unit maps
        // must be non-null.
        OperationStub operationStub = new OperationStub();
        operationStub.setFeHash(operation.getFeHash());
        KeeperStub keeperStub = new KeeperStub();

        List<CashBackCardStub> cbcs = keeperStub.getCashBackCards();
        Map<CashUnitStub, Integer> cu777 = keeperStub.getCashUnits();
        // The sum is copied as stored. It is not derived from the units.
        keeperStub.setSum(operation.getKeeper().getSum());
        for (CashBackCard kbc : operation.getKeeper().getCashBackCards()) {
            cbcs.add(new CashBackCardStub(kbc.getNominal(), kbc.getId(), kbc.getRef()));
        }
        for (CashUnit cu : operation.getKeeper().getCashUnits().keySet()) {
            // Each unit is mapped to its count. For example, two notes of nominal 500 become one
            // CashUnitStub key mapped to 2.
            cu777.put(new CashUnitStub(cu.getNominal(), cu.getId(), cu.getType()), operation.getKeeper().getCashUnits().get(cu));
        }
        // Change is optional. Without it, the stub's change field is left as it was created.
        if (operation.getChange() != null) {
            KeeperStub keeperStubC = new KeeperStub();

            List<CashBackCardStub> cbcsc = keeperStubC.getCashBackCards();
            Map<CashUnitStub, Integer> cu777c = keeperStubC.getCashUnits();
            keeperStubC.setSum(operation.getChange().getSum());

            // Attached before it is filled. This works because the loops below fill the same
            // KeeperStub object.
            operationStub.setChange(keeperStubC);
            for (CashBackCard kbc : operation.getChange().getCashBackCards()) {
                cbcsc.add(new CashBackCardStub(kbc.getNominal(), kbc.getId(), kbc.getRef()));
            }
            for (CashUnit cu : operation.getChange().getCashUnits().keySet()) {
                cu777c.put(new CashUnitStub(cu.getNominal(), cu.getId(), cu.getType()), operation.getChange().getCashUnits().get(cu));
            }
        }
        operationStub.setCheckNumber(operation.getCheckNumber());
        operationStub.setDate(operation.getDate());
        operationStub.setInputElements(WSUtils.inputElementsToStub(operation.getInputElements()));
        operationStub.setPaymentTool(operation.getPaymentTool());
        operationStub.setCashlessData(operation.getCashlessData());
        operationStub.setFlags(operation.getFlags());
        operationStub.setChangeDate(operation.getChangeDate());
        // A missing commission does not stop sending: commission id 1 is sent and an error is
        // logged.
        if (operation.getCommission() == null) {
            operationStub.setIdCommission(1);
            log.error("Не указана комиссия");
        } else {
            operationStub.setIdCommission(operation.getCommission().getId());
        }
        operationStub.setIdOperation(operation.getIdOperation());
        // A null service throws here, and the caller records it as an address failure.
        operationStub.setIdService(operation.getService().getId());
        operationStub.setKeeper(keeperStub);
        operationStub.setPinCode(operation.getPinCode());
        operationStub.setPinCodeNominal(operation.getPinCodeNominal());
        operationStub.setSumResult(operation.getSumResult());
        operationStub.setHoldSessions(operation.getHoldSessions());
        return operationStub;
    }

    /**
     * Downloads an image by name into a file. It builds the URL from the scheme, server and port
     * settings, not from the address pool. Only an IOException marks the link as down.
     */
    @Override
    public void downloadImage(String img, File whereToSave) throws ConnectorException {
        try {
            // Connects to the single server in the settings, so images come from that server even
            // when SOAP calls are failing over to other addresses.
            URL url = new URL(configuration.getParams().get("scheme") + "://"
                    + configuration.getParams().get("server") + ":"
                    + configuration.getParams().get("port") + IMAGE_PATH + img);

            // No custom TLS factory is set here. Connect and read timeouts come from the JVM-wide
            // defaults set in the constructor.
            HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
            FileUtil.copyToFile(whereToSave, httpcon.getInputStream());
            httpcon.disconnect();
            notifyStatus(false);
        } catch (IOException ex) {
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (FileUtilException ex) {
            throw new ConnectorException(ex);
        }

    }

    /**
     * Downloads a named file into a file, unpacking a gzip-encoded reply. For https, it uses the
     * same TLS factory and verifier as the SOAP calls.
     */
    @Override
    public void downloadFile(String file, File whereToSave) throws ConnectorException {
        try {
            URL url = new URL(configuration.getParams().get("scheme") + "://"
                    + configuration.getParams().get("server") + ":"
                    + configuration.getParams().get("port") + FILE_PATH + file);
            HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
            httpcon.setConnectTimeout(40000);//Устанавливаем фиксированный таймаут для загрузки файлов
            if (httpcon instanceof HttpsURLConnection) {//Для https проверяем сертификаты так же, как для веб-сервиса
                HttpsURLConnection httpscon = (HttpsURLConnection) httpcon;
                httpscon.setSSLSocketFactory(SSLSocketFactory.getFactory());
                httpscon.setHostnameVerifier(SSLSocketFactory.getVerifier());
            }
            // Must be set before the line below. Reading a response header sends the request, and
            // request properties cannot be changed after that.
            httpcon.setRequestProperty("Accept-Encoding", "gzip,deflate");
            
            // This call opens the connection and reads the response headers. A null value means
            // the body is not encoded.
            String encoding = httpcon.getHeaderField("Content-Encoding");//Если передача идет в gzip упаковке, применяем обратное разархивирование

            InputStream is = httpcon.getInputStream();
            // Only the exact value "gzip" is unwrapped. Any other encoding is copied to the file
            // as received.
            if (encoding != null && encoding.equals("gzip")) {
                is = new GZIPInputStream(is);
            }
            // The whole body is written to the target file. The link status is not updated on
            // either path in this method.
            FileUtil.copyToFile(whereToSave, is);
            httpcon.disconnect();
        } catch (IOException ex) {
            throw new ConnectorException(ex);
        } catch (FileUtilException ex) {
            throw new ConnectorException(ex);
        } catch (BasicSecurityException ex) {
            // A TLS factory or verifier failure is reported like an I/O error.
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends the modem state object as given, using the point's scheme and the standard handling.
     */
    @Override
    public boolean sendModemState(ModemState state) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean result = getBusinessService(serverAddress, getScheme()).modem(state, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends the fiscal controller state with the standard request pattern.
     */
    @Override
    public boolean sendFiscalControllerState(FiscalControllerState state) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean result = getBusinessService(serverAddress, getScheme()).sendFiscalControllerState(state, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }
    
    /**
     * Sends fiscal information through the sendFiscalInfo operation.
     */
    @Override
    public boolean sendFiscalInfoState(FiscalInfo state) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);

            boolean result = getBusinessService(serverAddress, getScheme()).sendFiscalInfo(state, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }    

    /**
     * Sends the list of network interfaces in one NetworkDeviceRequest.
     */
    @Override
    public boolean sendNetworkDevices(NetworkDevice[] nd) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            NetworkDeviceRequest request = new NetworkDeviceRequest();
            request.setDevices(nd);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean result = getBusinessService(serverAddress, getScheme()).networks(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Reports the outcome of an encashment to the server with the standard handling.
     */
    @Override
    public boolean sendEncashmentResult(EncashmentResult encashResult) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean res = getBusinessService(serverAddress, getScheme()).updateEncashmentStatus(encashResult, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return res;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Confirms executed server commands. Line breaks in each comment are stripped first.
     */
    @Override
    public boolean commandConfirm(CommandResult[] commandResults) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();

            CommandResultRequest request = new CommandResultRequest();
            // Changes the caller's CommandResult objects in place. For example, "done\r\nok"
            // becomes "doneok", and a null comment is left as null.
            for (CommandResult commandResult : commandResults) {
                if (commandResult.getComment() != null) {
                    commandResult.setComment(commandResult.getComment().replace("\r", "").replace("\n", ""));
                }
            }
            request.setCommands(commandResults);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean result = getBusinessService(serverAddress, getScheme()).commands(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends the demands array wrapped in a DemandRequest.
     */
    @Override
    public boolean demand(Demand[] demands) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();

            DemandRequest request = new DemandRequest();
            request.setDemands(demands);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean result = getBusinessService(serverAddress, getScheme()).demand(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends close-of-day reports through registerCloseDayReport.
     */
    @Override
    public boolean sendCloseDayReports(CloseDayReport[] closeDayReports) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();

            CloseDayReportRequest request = new CloseDayReportRequest();
            request.setCloseDayReports(closeDayReports);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean result = getBusinessService(serverAddress, getScheme()).registerCloseDayReport(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends a single integer value to the server's space operation.
     */
    @Override
    public boolean sendSpace(int space) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean result = getBusinessService(serverAddress, getScheme()).space(space, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends the jam reports in one JammRequest.
     */
    @Override
    public boolean sendJamm(JammInfo[] info) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();

            JammRequest request = new JammRequest();
            request.setInfos(info);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean result = getBusinessService(serverAddress, getScheme()).jamm(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends entered values for a service through the orequest operation over https and returns its
     * result.
     */
    @Override
    public RequestResult request(Service s, Map<String, InputElement> pinCodes) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            RequestStub request = new RequestStub();
            // The map is converted by the same WSUtils.convert used by verify.
            request.setElements(WSUtils.convert(pinCodes));
            request.setSid(s.getId());
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            RequestResult result = getBusinessService(serverAddress, "https").orequest(request, holder);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            notifyStatus(false);
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Asks for the balance of the person with the given short id, using the point's scheme.
     */
    @Override
    public long getBalance(short idPerson) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            long result = getBusinessService(serverAddress, getScheme()).balance(idPerson, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Downloads collections stored on the server and rebuilds each Keeper by adding each cash unit
     * as many times as its count. A null or empty reply gives an empty array.
     */
    @Override
    public MoneyCollection[] getCollections() throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            MoneyCollectionResponse result = getBusinessService(serverAddress, getScheme()).getCollectionsNg(1, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            // All three empty cases give the same empty array.
            if (result == null || result.getMoneyCollections() == null || result.getMoneyCollections().length == 0) {
                return new MoneyCollection[0];
            }
            MoneyCollection[] res = new MoneyCollection[result.getMoneyCollections().length];
            for (int i = 0; i < res.length; i++) {
                Keeper k = new Keeper();
                Map<CashUnitStub, Integer> cu = result.getMoneyCollections()[i].getKeeper().getCashUnits();
                for (CashUnitStub cus : cu.keySet()) {
                    CashUnit cahsUnit = new CashUnit(cus.getId(), cus.getNominal(), cus.getType());
                    // Adds the unit once per counted note. For example, a count of 3 calls addCash
                    // three times. A count of 0 adds nothing, and a null count throws while
                    // unboxing, which is counted as an address failure.
                    for (int j = 0; j < cu.get(cus); j++) {
                        k.addCash(cahsUnit);
                    }
                }
                // The last constructor argument is null, so the rebuilt collections carry no value
                // for it. The device class is looked up from its code.
                res[i] = new MoneyCollection(result.getMoneyCollections()[i].getId(), k, DeviceClass.getValueByCode(result.getMoneyCollections()[i].getDeviceClass()), result.getMoneyCollections()[i].getDate(), null);
                // The date is set again after construction with the same value from the stub.
                res[i].setDate(result.getMoneyCollections()[i].getDate());
            }
            return res;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Searches for an operation by point, check number, date, account and sum. The shared sender
     * does the network part.
     */
    @Override
    public FindOperationResult findOperation(Short point, Integer checkNumber, String date, String account, Integer sum)
            throws ConnectorException {
        FindOperationRequest fRequest = new FindOperationRequest();
        fRequest.setPoint(point);
        fRequest.setAccount(account);
        fRequest.setCheck(checkNumber);
        fRequest.setDate(date);
        fRequest.setSum(sum);
        return findOperationRequest(fRequest);
    }

    /**
     * Searches by the long check number instead. No point or short check number is set, so those
     * fields stay at the request's defaults.
     */
    @Override
    public FindOperationResult findOperationAdv(String bigCheckNumber, String date, String account, Integer sum)
            throws ConnectorException {
        FindOperationRequest fRequest = new FindOperationRequest();
        fRequest.setBigCheck(bigCheckNumber);
        fRequest.setAccount(account);
        fRequest.setDate(date);
        fRequest.setSum(sum);
        return findOperationRequest(fRequest);
    }

    /**
     * Sends either search request through getOperations with the standard handling, and returns
     * the result as received.
     */
    private FindOperationResult findOperationRequest(FindOperationRequest fRequest)
            throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            FindOperationResult result = getBusinessService(serverAddress, getScheme()).getOperations(fRequest, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Asks the server to identify a payer from form fields over https. The request's s field is
     * fixed at 1.
     */
    @Override
    public PayerResponse getPayerId(Map<String, String> form) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            BusinessService serv = getBusinessService(serverAddress, "https");
            PayerRequest payer = new PayerRequest();
            payer.setForm(form);
            payer.setS(1);
            PayerResponse result = serv.payer(payer, holder);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            notifyStatus(false);
            addressSelector.report(serverAddress, false);

            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Fetches the calculations for a payer over https. Returns null when the reply has no service
     * group, even though the call succeeded.
     */
    @Override
    public Calculation getCalculations(PayerId payerId) throws ConnectorException {
        Calculation r = null;
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
             BusinessService serv = getBusinessService(serverAddress, "https");
            Calculation result = serv.communal(payerId, holder);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            notifyStatus(false);
            addressSelector.report(serverAddress, false);
            // The success notifications above have already run, so a null return still counts as a
            // good exchange with the address.
            if (result.getServiceGroup()==null) {
                return null;
            }
            r = result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
        return r;
    }

    /**
     * Sends group operations. https is used when any operation carries a non-empty PIN code.
     * Otherwise plain http is used only when the point's transport is exactly TransportType.Http.
     */
    @Override
    public boolean processGroup(GroupOperation[] operation) throws ConnectorException {

        ServerAddress serverAddress = addressSelector.next();

        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            GroupOperationRequest request = new GroupOperationRequest();
            GroupOperationStub[] operationSubs = new GroupOperationStub[operation.length];
            boolean sslFlag = false;
            //Cоздаем объекты передачи для каждой операции
            for (int i = 0; i < operation.length; i++) {
                operationSubs[i] = getGroupOperationStub(operation[i]);
                // One non-empty PIN anywhere in the batch switches the whole request to https.
                if (operationSubs[i].getPinCode() != null && !operationSubs[i].getPinCode().isEmpty()) {
                    sslFlag = true;
                }
            }
            request.setOperations(operationSubs);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);

            String scheme = "https";
            if (sslFlag) {
                scheme = "https";
            } else {
                try {
                    // Unlike getScheme, HttpWithoutOperations does not select http here, so
                    // grouped operations stay on https under that setting.
                    PointOptions po = ReferenceManager.getInstance().getPointOptions();
                    if (po.getTransportType() == TransportType.Http) {
                        scheme = "http";
                    }
                } catch (ReferenceException re) {
                    // A reference lookup error is only logged, and the scheme stays https.
                    log.error(re, re);
                }
            }

            boolean result = getBusinessService(serverAddress, scheme).groupOperations(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Универсальный метод создания запроса на выполнение операции groupProcess
     */
    private GroupOperationStub getGroupOperationStub(GroupOperation operation) {
        // Copies a GroupOperation and its child operations into a GroupOperationStub. It carries
        // no change keeper, and it sends commission id 1 with an error log when the commission is
        // missing.
        GroupOperationStub operationStub = new GroupOperationStub();
        operationStub.setFeHash(operation.getFeHash());
        KeeperStub keeperStub = new KeeperStub();

        List<CashBackCardStub> cbcs = keeperStub.getCashBackCards();
        Map<CashUnitStub, Integer> cu777 = keeperStub.getCashUnits();
        keeperStub.setSum(operation.getKeeper().getSum());
        for (CashBackCard kbc : operation.getKeeper().getCashBackCards()) {
            cbcs.add(new CashBackCardStub(kbc.getNominal(), kbc.getId(), kbc.getRef()));
        }
        for (CashUnit cu : operation.getKeeper().getCashUnits().keySet()) {
            // Same unit-to-count mapping as in getOperationStub.
            cu777.put(new CashUnitStub(cu.getNominal(), cu.getId(), cu.getType()), operation.getKeeper().getCashUnits().get(cu));
        }
        operationStub.setCheckNumber(operation.getCheckNumber());
        operationStub.setDate(operation.getDate());
        operationStub.setInputElements(WSUtils.inputElementsToStub(operation.getInputElements()));

        if (operation.getCommission() == null) {
            operationStub.setIdCommission(1);
            log.error("Не указана комиссия");
        } else {
            operationStub.setIdCommission(operation.getCommission().getId());
        }
        operationStub.setIdOperation(operation.getIdOperation());
        operationStub.setIdService(operation.getService().getId());
        operationStub.setKeeper(keeperStub);
        operationStub.setPinCode(operation.getPinCode());
        operationStub.setSumResult(operation.getSumResult());
        operationStub.setPaymentTool(operation.getPaymentTool());
        operationStub.setHoldSessions(operation.getHoldSessions());

        // Children are copied only when the list exists. Otherwise the stub's childs field is left
        // as it was created.
        if (operation.getChildOperations() != null) {
            List<ChildOperationStub> childList = new ArrayList<ChildOperationStub>(operation.getChildOperations().size());
            for (ChildOperation c : operation.getChildOperations()) {
                // The (short) cast keeps the low 16 bits of the service id, so an id of 40000
                // would be sent as -25536.
                ChildOperationStub stub = new ChildOperationStub((short) c.getService().getId(),
                        c.getSumOutcome(), c.getForm(), c.getCommission(), c.getIdOperation(), c.getCheckNumber());
                stub.setInputElements(WSUtils.inputElementsToStub(c.getInputElements()));
                childList.add(stub);
            }
            operationStub.setChilds(childList);
        }

        return operationStub;
    }

    /**
     * Sends network traffic statistics in one request with the standard handling.
     */
    @Override
    public boolean sendNetworkStatistics(NetworkStatistics[] statistics) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            NetworkStatisticsRequest request = new NetworkStatisticsRequest();
            request.setStatistics(statistics);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean result = getBusinessService(serverAddress, getScheme()).networkStatistics(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Adds the service number to the caller's form under "Request.Service" and delegates to
     * getPayerId(form). The map must be mutable, and an existing value for that key is
     * overwritten.
     */
    @Override
    public PayerResponse getPayerId(Map<String, String> form, int s) throws ConnectorException {
        form.put("Request.Service", Integer.toString(s));
        return getPayerId(form);
    }

    /**
     * Sends cash-back card status records through cbcStatus.
     */
    @Override
    public boolean sendActivateStatus(CbcStatus[] status) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            BusinessService serv = getBusinessService(serverAddress, getScheme());
            CbcStatusRequest req = new CbcStatusRequest();
            req.setStatuses(status);
            boolean result = serv.cbcStatus(req, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Converts the application UpdateState into the stub class with the same simple name, copying
     * the type and the state.
     */
    @Override
    public boolean sendUpdateState(UpdateState state) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            BusinessService serv = getBusinessService(serverAddress, getScheme());
            ru.torteza.srv.connector.ws.stub.UpdateState st = new ru.torteza.srv.connector.ws.stub.UpdateState();
            st.setType(state.getType());
            st.setState(state.getState());
            boolean result = serv.updateState(st, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Fetches a copy of an earlier operation by id and PIN, and rebuilds an Operation from the
     * first record in the reply. A null or empty reply gives null.
     */
    @Override
    public Operation checkCopy(long idOperation, String pin) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            BusinessService serv = getBusinessService(serverAddress, getScheme());
            CheckCopyRequest req = new CheckCopyRequest();
            req.setIdOperation(idOperation);
            req.setPin(pin);
            OperationCopyResult result = serv.checkCopy(req, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            if (result == null || result.getOperations() == null || result.getOperations().length == 0) {
                return null;
            }
            Operation res = new Operation();
            // Only the first record is used. Any further records are ignored.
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
            KeeperStub ks;
            if ((ks = r.getKeeper()) != null) {
                Keeper k = new Keeper();
                if (ks.getCashBackCards() != null) {
                    for (CashBackCardStub cbc : ks.getCashBackCards()) {
                        // Only the id and nominal are copied into the new CashBackCard.
                        k.addCashBackCard(new CashBackCard(cbc.getId(), cbc.getNominal()));
                    }
                }
                if (ks.getCashUnits() != null) {
                    for (Map.Entry<CashUnitStub, Integer> cue : ks.getCashUnits().entrySet()) {
                        // Units with a null count are skipped. The rest are added with their count
                        // in one call.
                        if (cue.getValue() != null) {
                            k.addCash(new CashUnit(cue.getKey().getId(), cue.getKey().getNominal(), cue.getKey().getType()), cue.getValue());
                        }
                    }
                }
                res.setKeeper(k);
            }
            if (r.getForm() != null) {
                // Added to the map returned by the new Operation. This relies on that map already
                // existing after construction.
                res.getForm().putAll(r.getForm());
            }
            if (r.getTitles() != null) {
                res.getTitles().putAll(r.getTitles());
            }
            if (r.getViews() != null) {
                res.getViews().putAll(r.getViews());
            }
            if (r.getInputElements() != null) {
                // Stub elements are turned back into InputElements by WSUtils before merging.
                res.getInputElements().putAll(WSUtils.stubToInputElements(r.getInputElements()));
            }
            return res;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Asks how many payments match an account, service, point, promo, sum and last-payment date. A
     * null point is sent as 0.
     */
    @Override
    public int getPaymentsAmount(String account, int serviceId, Short pointId, int promoId, int sum, Date lastPayment) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            BusinessService serv = getBusinessService(serverAddress, getScheme());
            ClientPaymentRequest req = new ClientPaymentRequest();
            req.setAccount(account);
            req.setPoint(pointId == null ? (short) 0 : pointId.shortValue());
            // The cast keeps the low 16 bits, so a service id above 32767 wraps around.
            req.setSid((short) serviceId);
            req.setIdPromo(promoId);
            req.setSum(sum);
            req.setLastPayment(lastPayment);
            int result = serv.clientPayments(req, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Registers a bonus for an account and returns the server's BonusResult.
     */
    @Override
    public BonusResult registerBonus(String account, int idBonus, int sum, Date lastPayment) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            BusinessService serv = getBusinessService(serverAddress, getScheme());
            BonusRequest req = new BonusRequest();
            req.setAccount(account);
            req.setIdBonus(idBonus);
            req.setSum(sum);
            req.setLastPayment(lastPayment);
            BonusResult result = serv.registerBonus(req, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends the account to the useBonus operation and returns the integer reply.
     */
    @Override
    public int useBonus(String account) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            int result = getBusinessService(serverAddress, getScheme()).useBonus(account, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Makes an advanced request for a service function. It throws the input model's own
     * ConnectorException type, and it converts the reply's nested data recursively.
     */
    @Override
    public Response<Data> request(RequestData data) throws ru.torteza.input.model.advanced.actions.request.ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос advanced по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            ru.torteza.srv.connector.ws.stub.advanced.RequestData request =
                    new ru.torteza.srv.connector.ws.stub.advanced.RequestData();
            request.setServiceId(data.getIdService());
            // Parameters are converted from the request's input elements, like the verify and
            // request calls.
            request.setElements(WSUtils.convert(data.getParamsIe()));
            request.setFunction(data.getFunction());
            request.setProviderId(data.getIdProvider());
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            // Fixed https.
            AdvancedResponse result = getBusinessService(serverAddress, "https").arequest(request, holder);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            notifyStatus(false);
            addressSelector.report(serverAddress, false);

            Data dest = null;

            // Without data in the reply, the Response carries null data alongside the two error
            // values.
            if (result.getData() != null) {
                dest = new Data();
                fillData(dest, result.getData());
            }
            return new Response<Data>(result.getServerError(), result.getServiceError(), dest);


        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ru.torteza.input.model.advanced.actions.request.ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ru.torteza.input.model.advanced.actions.request.ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ru.torteza.input.model.advanced.actions.request.ConnectorException(ex);
        }


    }

    /*
     * рекурсивное заполнение объекта
     */
    private void fillData(Data d, ru.torteza.srv.connector.ws.stub.advanced.Data dw) {
        // Copies the advanced reply data into the model, recursing once for each nested level. The
        // elements list is always replaced, and left empty when the source has none.
        d.setElements(new LinkedList<InputElement>());

        if (dw.getElements() != null) {
            for (ru.torteza.srv.connector.ws.stub.advanced.InputElement ie : dw.getElements()) {
                // Each element is created with 0 as its last constructor argument.
                InputElement ic = new InputElement(ie.getKey(), ie.getKeyTitle(), ie.getValue(), ie.getValueTitle(), 0);
                ic.setOriginalValue(ie.getOriginalValue());
                // A null flags value becomes 0.
                ic.setFlags(ie.getFlags() == null ? 0 : ie.getFlags());
                d.getElements().add(ic);
            }
        }

        if (dw.getSum() != null) {
            d.setSum(new TransactionSum(dw.getSum().getSum()));
        }

        // Each nested Data is filled by a recursive call. For example, a nested block with two
        // entries gives a NestedData list of two fully filled Data objects.
        if (dw.getData() != null) {
            NestedData nd = new NestedData();
            nd.setId(dw.getData().getId());
            nd.setData(new LinkedList<Data>());

            if (dw.getData().getData() != null) {
                for (ru.torteza.srv.connector.ws.stub.advanced.Data newdw : dw.getData().getData()) {
                    Data nda = new Data();
                    fillData(nda, newdw);
                    nd.getData().add(nda);
                }
            }
            d.setNestedData(nd);
        }

        // Fee details are copied only when present.
        if (dw.getFeeSum() != null) {
            FeeSum fr = new FeeSum();
            fr.setFee(dw.getFeeSum().getFee());
            fr.setFeeName(dw.getFeeSum().getFeeName());
            fr.setFeePercent(dw.getFeeSum().getFeePercent());
            d.setFeeSum(fr);

        }
    }

    
    /**
     * Passes the same service and data on to verify, so it behaves exactly like verify.
     */
    @Override
    public VerifyResult forceVerify(Service s, Map<String,InputElement> data) throws ConnectorException {
        return verify(s, data); 
    }

    /**
     * Sends environment risk factors through registrationRiskFactors with the standard handling.
     * It does not log the chosen address first.
     */
    @Override
    public boolean sendEnvRiskFactors(EnvRiskFactors stats) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean result = getBusinessService(serverAddress, getScheme()).registrationRiskFactors(stats, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends system information records in one SystemInfoRequest.
     */
    @Override
    public boolean sendSystemInfo(SystemInfo[] infos) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            SystemInfoRequest r = new SystemInfoRequest();
            r.setInfos(infos);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean result = getBusinessService(serverAddress, getScheme()).systemInfo(r, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends box descriptions in one BoxInfoRequest.
     */
    @Override
    public boolean sendBoxInfos(BoxInfo[] infos) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            BoxInfoRequest r = new BoxInfoRequest();
            r.setBoxInfos(infos);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean result = getBusinessService(serverAddress, getScheme()).boxInfo(r, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends box amounts in one BoxAmountRequest.
     */
    @Override
    public boolean sendBoxAmounts(BoxAmount[] boxAmounts) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            BoxAmountRequest r = new BoxAmountRequest();
            r.setBoxAmounts(boxAmounts);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean result = getBusinessService(serverAddress, getScheme()).boxAmount(r, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends box statuses in one BoxStatusRequest.
     */
    @Override
    public boolean sendBoxStatuses(BoxStatus[] statuses) throws ConnectorException {
         ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            BoxStatusRequest r = new BoxStatusRequest();
            r.setBoxStatuses(statuses);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean result = getBusinessService(serverAddress, getScheme()).boxStatus(r, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            log.error("Web service exception: " + ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            addressSelector.report(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends Z-report records through registerZreportB64 after passing them through
     * WSUtils.clearTabs.
     */
    @Override
    public boolean sendZReportInfos(ZReportInfo[] infos) throws ConnectorException {
         ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            ZReportInfoRequest r = new ZReportInfoRequest();
            // The records are passed through WSUtils.clearTabs before being set on the request.
            r.setInfo(WSUtils.clearTabs(infos));
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            boolean result = getBusinessService(serverAddress, getScheme()).registerZreportB64(r, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return result;
        } catch (SOAPFaultException ex) {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            notifyStatus(true);
            addressSelector.report(serverAddress, true);
            log.error("Web service exception, error count " + addressSelector.getFailCount(serverAddress));
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            notifyStatus(true);
            addressSelector.report(serverAddress, true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Универсальный метод для создания запроса с транспортной оболочкой сервиса
     */
    private PackageHeader createHeader()
            throws ReferenceException {
        // Builds the header that goes with every SOAP call. It carries the point number, the
        // terminal state code, and the locally held reference version the server compares against.
        PackageHeader pHeader = new PackageHeader();
        pHeader.setPoint(point);
        TerminalState ts = stateWatcher.getTerminalState();
        // A missing terminal state is sent as code 0.
        pHeader.setTerminalState(ts == null ? 0 : ts.getCode());
        // A fixed literal.
        pHeader.setSignature("sign");
        // Throws ReferenceException when the reference data cannot be read. Callers count this as
        // an address failure.
        pHeader.setReferenceVersion(ReferenceManager.getInstance().getVersion());
        return pHeader;
    }

    private String getScheme() { //вернет транспорт из настроек точки, по умолчанию - https
        String scheme = "https";
        try {
            PointOptions po = ReferenceManager.getInstance().getPointOptions();
            // Both Http and HttpWithoutOperations select http. Calls that must not go over http
            // pass "https" directly instead of using this method.
            if (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations) {
                scheme = "http";
            }
        } catch (ReferenceException re) {
            // A reference error is only logged, so the scheme falls back to https.
            log.error(re, re);
        }
        return scheme;
    }

    /**
     * Probes one given address with a ping and returns true on success. It catches every
     * Throwable, including errors, so a probe never stops the caller's loop.
     */
    private boolean servicePing(String schema, ServerAddress serverAddress)
              {
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            BusinessService bs = getBusinessService(serverAddress, schema);
            bs.ping(1, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            // Only a success is reported to the pool, which records the address as working again.
            // A failed probe adds no new failure record.
            addressSelector.report(serverAddress, false);
            return true;
        } catch (Throwable ex) {
            log.error(ex.getMessage());
            return false;
        }
    }

    @Override
    public void checkServerAddresses() {
        // Only addresses the pool lists as failed are probed. Addresses in good standing are not
        // contacted.
        List<ServerAddress> errorAddresses = addressSelector.getFailedAddresses();
        for (ServerAddress sa: errorAddresses) {
            log.info("Проверяю "+sa);
            boolean result = false;
            // Tries http first and falls back to https, matching ping(). Once useHttpsPing is set,
            // it probes only over https.
            if (!useHttpsPing) {
            
              result=servicePing("http", sa);
              if (!result) { 
                  result=servicePing("https", sa);
              }
            } else {
                 result=servicePing("https", sa);
            }
        }
    }

    /**
     * Asks the server to place a hold for a payment session, with the payment source, sum,
     * service, password, token and extra attributes. It uses the point's scheme.
     */
    @Override
    public HoldResponse hold(String session, PaymentSource paymentSource, Sum sum, short serviceId, 
            String password, String token, Map<String,InputElement> map) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.next();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try {
            // Thrown inside the try block, so a missing payment source goes through the generic
            // catch. It is wrapped in ConnectorException and also counted as a failure of the
            // address.
            if (paymentSource==null) {
                 throw new IllegalArgumentException("PaymentSource is not set");
            }
            HoldRequest req = new HoldRequest();
            req.setSession(session);
            req.setToken(token);
            req.setIdService(serviceId);
            req.setPma(password);
            // The point date is the local time when the request is built.
            req.setPointDate(new Date());
            // A null sum is sent as 0. Otherwise the basic sum is sent.
            req.setSum(sum==null ? 0: sum.getBasicSum());
            req.setCurrency(paymentSource.getCurrency());
            req.setPaymentTool(paymentSource.getId());
            req.setAttributes(WSUtils.inputElementsToStub(map));
            // The header is built after the request, so a reference error here also happens before
            // anything is sent.
            PackageHeader pHeader = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(pHeader);
            BusinessService bs = getBusinessService(serverAddress, getScheme());
            HoldResponse response = bs.hold(req, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.report(serverAddress, false);
            return response;
        } catch (SOAPFaultException ex) {            
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        } catch (javax.xml.ws.WebServiceException ex) {
            notifyStatus(true);
            addressSelector.report(serverAddress, true);
            log.error("Web service exception, error count " + addressSelector.getFailCount(serverAddress));
            throw new ConnectorException(ex);
        } catch (Exception ex) {
            log.error("Other error: ", ex);
            notifyStatus(true);
            addressSelector.report(serverAddress, true);
            throw new ConnectorException(ex);
        }
    }
}
