package ru.torteza.srv.connector.ws;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * JAX-WS client of the processing server's BusinessService, built from BusinessService.wsdl
 * (beside this class); the endpoint address is set on each port by the connector.
 */
@WebServiceClient(name = "BusinessServiceService", targetNamespace = "http://soft-logic.ru", wsdlLocation = "BusinessService.wsdl")
public class BusinessServiceService extends Service {

    private static final QName SERVICE = new QName("http://soft-logic.ru", "BusinessServiceService");

    private static final QName PORT = new QName("http://soft-logic.ru", "BusinessServicePort");

    public BusinessServiceService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    @WebEndpoint(name = "BusinessServicePort")
    public BusinessService getBusinessServicePort() {
        return super.getPort(PORT, BusinessService.class);
    }
}
