/*
 * Runs as a JAX-WS SOAP handler on each message in its chain. An outbound message with a
 * "packageHeader" element in its SOAP header has its body serialized, signed by the SignatureAuth
 * given at construction, and the Base64 signature set on that element. Inbound messages, faults
 * and outbound messages without that header pass unchanged.
 */
package ru.torteza.srv.connector.ws.security;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.ProtocolException;

/**
 * Signs every message the terminal sends: the serialized SOAP body is signed with the terminal's
 * key and the Base64 signature goes into the "sign" attribute of the package header.
 */
public final class SecurityHandler implements SOAPHandler<SOAPMessageContext> {

    private static final QName HEADER = new QName("http://soft-logic.ru", "packageHeader");

    private final SignatureAuth auth;

    public SecurityHandler(SignatureAuth auth) {
        this.auth = auth;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        // Boolean.TRUE.equals treats a missing property as inbound, so only messages marked
        // outbound are signed.
        if (!Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))) {
            return true;
        }
        try {
            SOAPMessage message = context.getMessage();
            SOAPHeader header = message.getSOAPHeader();
            if (header == null) {
                return true;
            }
            // Only the first packageHeader element gets the signature.
            Iterator<?> it = header.getChildElements(HEADER);
            if (!it.hasNext()) {
                return true;
            }
            SOAPElement packageHeader = (SOAPElement) it.next();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The signed bytes are the body as a default identity transformer writes it, so a
            // change to this serialization changes what is signed.
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(message.getSOAPBody()), new StreamResult(body));
            String signature = Base64.getEncoder().encodeToString(auth.sign(body.toByteArray()));
            packageHeader.setAttribute("sign", signature);
            // saveChanges commits the new attribute to the message.
            message.saveChanges();
            return true;
        } catch (Exception ex) {
            // A failure to serialize or sign stops the call with a ProtocolException instead of
            // sending the message unsigned.
            throw new ProtocolException(ex);
        }
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        return true;
    }

    @Override
    public void close(MessageContext context) {
    }

    @Override
    public Set<QName> getHeaders() {
        // Reports packageHeader as a header this handler processes.
        return Collections.singleton(HEADER);
    }
}
