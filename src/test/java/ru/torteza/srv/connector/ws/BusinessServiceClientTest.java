/*
 * Publishes a JAX-WS Provider endpoint on a free local port before all tests and points the
 * generated client port at it. Each call therefore runs through the WSDL-based client, SOAP over
 * HTTP and the server's invoke. The server builds its answer from the first element of the request
 * body, so the tests can check that the values they send arrive and come back. The endpoint and
 * address are static and shared by both tests, and the endpoint is stopped after all of them.
 */
package ru.torteza.srv.connector.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Collections;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Holder;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.srv.api.communal.PayerResponse;
import ru.torteza.srv.connector.ws.stub.PackageHeader;
import ru.torteza.srv.connector.ws.stub.PayerRequest;

/**
 * The SOAP client (BusinessServiceService over the shipped WSDL and the JAXB request classes)
 * against a stand-in server on this machine that answers from the request it gets.
 */
class BusinessServiceClientTest {

    /**
     * The reply elements are written in this namespace, the same one the endpoint is published
     * under as targetNamespace.
     */
    private static final String NS = "http://soft-logic.ru";

    /**
     * Set in start and read by stop; address is also read by port() for every call.
     */
    private static Endpoint endpoint;
    private static String address;

    /** Stand-in server: ping answers whether the number sent is positive, payer returns the account sent. */
    @WebServiceProvider(serviceName = "BusinessServiceService", portName = "BusinessServicePort", targetNamespace = NS)
    @ServiceMode(Service.Mode.MESSAGE)
    public static class StandInServer implements Provider<SOAPMessage> {
        @Override
        public SOAPMessage invoke(SOAPMessage request) {
            // Any failure while reading the request or building the reply is rethrown unchecked,
            // so the client call fails instead of receiving an empty answer.
            try {
                Element body = firstElement(request.getSOAPBody());
                SOAPMessage reply = MessageFactory.newInstance().createMessage();
                // The choice rests only on the local name: pingRequest is answered as a ping, and
                // any other element is treated as a payer request.
                if ("pingRequest".equals(body.getLocalName())) {
                    // The element's text is trimmed and parsed as an int: 1 gives "true" and -1
                    // gives "false". Text that is not a number throws NumberFormatException, which
                    // the catch below rethrows.
                    boolean positive = Integer.parseInt(body.getTextContent().trim()) > 0;
                    reply.getSOAPBody().addChildElement(new QName(NS, "pingResponse")).addTextNode(String.valueOf(positive));
                } else {
                    // the value of the form's only entry
                    String account = body.getElementsByTagNameNS("*", "value").item(0).getTextContent();
                    // The test expects getError to return PayerResponse.SUCCESS for the error
                    // attribute "0" written here.
                    SOAPElement resp = reply.getSOAPBody().addChildElement(new QName(NS, "getPayerResponse"));
                    resp.setAttribute("error", "0");
                    // The payer element has no namespace, and its id attribute carries the account
                    // read from the request.
                    resp.addChildElement(new QName("payer")).setAttribute("id", account);
                }
                // Updates the message after the body edits, before it is returned to the runtime.
                reply.saveChanges();
                return reply;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Skips text nodes such as the whitespace between tags and returns the first element
         * child, or null if there is none.
         */
        private static Element firstElement(Node parent) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    return (Element) n;
                }
            }
            return null;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Port 0 makes the system pick a free port. The socket is closed at once so that
        // Endpoint.publish can bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        address = "http://localhost:" + port + "/ws2/BusinessService";
        endpoint = Endpoint.publish(address, new StandInServer());
    }

    @AfterAll
    static void stop() {
        endpoint.stop();
    }

    private static BusinessService port() {
        // The client is built from the WSDL resource beside the class. ENDPOINT_ADDRESS_PROPERTY
        // then redirects its calls to the locally published address instead of the one in the
        // WSDL.
        BusinessService service = new BusinessServiceService(BusinessServiceService.class.getResource("BusinessService.wsdl"))
                .getBusinessServicePort();
        ((BindingProvider) service).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
        return service;
    }

    /**
     * No package header travels: building one reads the hardware id, which needs the native
     * library that is not here.
     */
    private static Holder<PackageHeader> header() {
        return new Holder<PackageHeader>();
    }

    @Test
    void pingCarriesTheNumber() {
        // The server answers true only for a positive number, so 1 gives true and -1 gives false.
        assertTrue(port().ping(1, header()));
        assertFalse(port().ping(-1, header()));
    }

    @Test
    void payerRequestFormReachesTheServer() {
        PayerRequest request = new PayerRequest();
        // The form has one entry, "account" → "4711". The server takes the first "value" element
        // in any namespace, which is that entry's value.
        request.setForm(Collections.singletonMap("account", "4711"));
        request.setS(1);
        PayerResponse response = port().payer(request, header());
        assertEquals(PayerResponse.SUCCESS, response.getError());
        // The id returned is the value that was sent, read back from the payer element's id
        // attribute.
        assertEquals("4711", response.getPayers()[0].getId());
    }
}
