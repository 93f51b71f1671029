package ru.torteza.ecard;

import java.io.FileNotFoundException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import ru.torteza.ecard.model.Request;
import ru.torteza.ecard.model.Response;

/**
 * Exchange with the card service program through its XML files: a request is written as XML to
 * the file the program reads, and its response is read from the file the program writes.
 */
public class TransportApi {

    public static void sendRequest(Request request, String filePath) throws JAXBException, FileNotFoundException {
        StringWriter xml = new StringWriter();
        JAXBContext.newInstance(Request.class).createMarshaller().marshal(request, xml);
        Connector.write(xml.toString(), filePath);
    }

    public static Response getResponse(String filePath) throws JAXBException, InterruptedException {
        String xml = Connector.read(filePath);
        return (Response) JAXBContext.newInstance(Response.class).createUnmarshaller().unmarshal(new StringReader(xml));
    }
}
