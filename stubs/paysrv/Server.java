/*
 * Stand-in for the payment server (an outside server that commands the terminals; not here), for
 * the kiosk's WS connector (ru.torteza.srv.connector.ws.WSConnector). SOAP 1.1 over plain http at
 * /ws2/BusinessService: each request element of the connector's BusinessService is read with its
 * JAXB class and answered with the element and type its @WebResult names, and every answer carries
 * a packageHeader with the server date, the status bits (1 online, 2 update, 4 VPN, 8 queue, 0x80
 * ads) and the reference version of the settings. Signatures are not checked. Each request is
 * logged and kept whole in the folder `received`. Answers come from the data folder: a boolean
 * answer is true (received); references from `references.xml`; getOperations, checkCopy and
 * verify by looking up `operations.xml`; another typed answer from `<operation>.xml` (the answer
 * element, as the server sends it), a number from the setting of the operation's name, else a
 * fault. Files are served over http under /server/simages?img=NAME, /server/sfiles?file=NAME and
 * /server/files/NAME from the folder `files`; an update folder's list.xml and list.crc are made
 * from its files when it holds none.
 * The settings file is read again for each request. Start: java ... paysrv.Server [paysrv.properties]
 * (with -Djava.library.path=target/native: a package header reads the hardware id).
 */
package paysrv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceProvider;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.torteza.reference.adv.Banner;
import ru.torteza.srv.api.oth.FindOperationResult;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;
import ru.torteza.srv.connector.ws.BusinessService;
import ru.torteza.srv.connector.ws.stub.CheckCopyRequest;
import ru.torteza.srv.connector.ws.stub.FindOperationRequest;
import ru.torteza.srv.connector.ws.stub.OperationCopy;
import ru.torteza.srv.connector.ws.stub.OperationCopyResult;
import ru.torteza.srv.connector.ws.stub.PackageHeader;
import ru.torteza.srv.connector.ws.stub.ReferencesStub;
import ru.torteza.srv.connector.ws.stub.VerifyRequest;
import ru.torteza.srv.connector.ws.stub.advanced.InputElement;
import ru.torteza.system.util.Crc32Util;

@WebServiceProvider(serviceName = "BusinessServiceService", portName = "BusinessServicePort", targetNamespace = Server.NS)
@ServiceMode(Service.Mode.MESSAGE)
public class Server implements Provider<SOAPMessage> {

    static final String NS = "http://soft-logic.ru";

    /** The request element's name to the connector's method. */
    private static final Map<String, Method> OPS = new HashMap<>();
    private static final JAXBContext JAXB;

    static {
        Set<Class<?>> types = new HashSet<>();
        types.add(PackageHeader.class);
        types.add(Operations.class);
        for (Method m : BusinessService.class.getMethods()) {
            OPS.put(((WebParam) m.getParameterAnnotations()[0][0]).name(), m);
            for (Class<?> c : new Class<?>[] {m.getParameterTypes()[0], m.getReturnType()}) {
                if (!c.isPrimitive()) {
                    types.add(c);
                }
            }
        }
        try {
            JAXB = JAXBContext.newInstance(types.toArray(new Class<?>[0]));
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /** The operations file: each operation the server holds, its state for the status enquiry and its copy. */
    @XmlRootElement(name = "operations")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Operations {
        @XmlElement(name = "operation")
        public List<Op> list = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Op {
        @XmlAttribute
        public int state;
        @XmlElement
        public OperationCopy copy;
    }

    private final File settingsFile;
    private final Properties given;

    /** Settings read from the file again for each request (or given once, without a file). */
    public Server(File settingsFile, Properties given) {
        this.settingsFile = settingsFile;
        this.given = given;
    }

    public static void main(String[] args) throws Exception {
        File f = new File(args.length > 0 ? args[0] : "stubs/paysrv/paysrv.properties");
        HttpServer http = new Server(f, null).start();
        System.out.println("paysrv: http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort()
                + "/ws2/BusinessService, settings " + f.getAbsolutePath());
    }

    /** Starts the http server at the settings' host and port (0: a free one). */
    public HttpServer start() throws IOException {
        Properties p = settings();
        HttpServer http = HttpServer.create(new InetSocketAddress(p.getProperty("host", "127.0.0.1"),
                Integer.parseInt(p.getProperty("port", "18081"))), 0);
        HttpContext ws = http.createContext("/ws2/BusinessService");
        // the connector sends its requests gzipped (Content-Encoding: gzip)
        ws.getFilters().add(Filter.beforeHandler("gzip", ex -> {
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                try {
                    ex.setStreams(new GZIPInputStream(ex.getRequestBody()), null);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }));
        Endpoint.create(this).publish(ws);
        http.createContext("/server/", this::serveFile);
        http.start();
        return http;
    }

    Properties settings() {
        Properties p = new Properties();
        if (given != null) {
            p.putAll(given);
        }
        if (settingsFile != null) {
            try (InputStream in = new FileInputStream(settingsFile)) {
                p.load(in);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return p;
    }

    /** A folder of the settings (relative to the settings file's folder), under the data folder by default. */
    File folder(Properties p, String key, String def) {
        File base = settingsFile == null ? null : settingsFile.getAbsoluteFile().getParentFile();
        String data = p.getProperty("data", "data");
        File dataDir = new File(data).isAbsolute() ? new File(data) : new File(base, data);
        if (key.equals("data")) {
            return dataDir;
        }
        String v = p.getProperty(key);
        if (v == null) {
            return new File(dataDir, def);
        }
        return new File(v).isAbsolute() ? new File(v) : new File(base, v);
    }

    @Override
    public SOAPMessage invoke(SOAPMessage request) {
        Properties p = settings();
        String op = "?";
        try {
            Element body = firstElement(request.getSOAPBody());
            Method m = OPS.get(body.getLocalName());
            if (m == null) {
                throw new IllegalArgumentException("unknown request " + body.getLocalName());
            }
            op = m.getName();
            Unmarshaller u = JAXB.createUnmarshaller();
            Element h = firstElement(request.getSOAPHeader());
            PackageHeader in = h == null ? null : u.unmarshal(h, PackageHeader.class).getValue();
            Class<?> type = m.getParameterTypes()[0];
            Object req = type.isPrimitive() ? body.getTextContent().trim() : u.unmarshal(body, type).getValue();
            File kept = keep(p, op, request);
            System.out.println(new Date() + " " + op + " point=" + (in == null ? "-" : in.getPoint())
                    + " rv=" + (in == null ? "-" : in.getReferenceVersion()) + " kept " + kept.getName());

            Object answer = answer(p, m, req);
            PackageHeader out = new PackageHeader();
            out.setPoint(in == null ? 0 : in.getPoint());
            out.setServerDate(new Date());
            out.setStatus(Integer.decode(p.getProperty("status", "1")));
            out.setReferenceVersion(Long.parseLong(p.getProperty("referenceVersion", "1")));
            SOAPMessage reply = MessageFactory.newInstance().createMessage();
            Marshaller mm = JAXB.createMarshaller();
            mm.marshal(new JAXBElement<>(new QName(NS, "packageHeader"), PackageHeader.class, out), reply.getSOAPHeader());
            Class<?> rt = m.getReturnType();
            rt = rt == boolean.class ? Boolean.class : rt == int.class ? Integer.class : rt == long.class ? Long.class : rt;
            mm.marshal(new JAXBElement(new QName(NS, m.getAnnotation(WebResult.class).name()), rt, answer), reply.getSOAPBody());
            reply.saveChanges();
            return reply;
        } catch (Exception ex) {
            System.out.println(new Date() + " " + op + " fault: " + ex);
            try {
                SOAPMessage fault = MessageFactory.newInstance().createMessage();
                SOAPFault f = fault.getSOAPBody().addFault();
                f.setFaultString(String.valueOf(ex.getMessage()));
                return fault;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Object answer(Properties p, Method m, Object req) throws Exception {
        String op = m.getName();
        File data = folder(p, "data", null);
        switch (op) {
            case "ping":
                return Integer.parseInt((String) req) > 0;
            case "references": {
                ReferencesStub r = (ReferencesStub) read(new File(data, "references.xml"), ReferencesStub.class);
                r.setVersion(Long.parseLong(p.getProperty("referenceVersion", "1")));
                // a banner without its checksum gets that of its file (files/banners/URL)
                for (Banner b : r.getBanners() == null ? new Banner[0] : r.getBanners()) {
                    File f = new File(folder(p, "files", "files"), "banners/" + b.getUrl());
                    if (b.getCrc() == 0 && f.isFile()) {
                        b.setCrc(Crc32Util.computeCrc32(f));
                    }
                }
                return r;
            }
            case "checkCopy": {
                OperationCopyResult r = new OperationCopyResult();
                Op o = find(data, ((CheckCopyRequest) req).getIdOperation(), null, null, null);
                r.setOperations(o == null ? new OperationCopy[0] : new OperationCopy[] {o.copy});
                return r;
            }
            case "getOperations": {
                FindOperationRequest f = (FindOperationRequest) req;
                Op o = find(data, null, f.getBigCheck() != null ? f.getBigCheck() : String.valueOf(f.getCheck()), f.getAccount(), f.getPoint());
                FindOperationResult r = new FindOperationResult();
                r.setState(-1);
                if (o != null) {
                    r.setState(o.state);
                    r.setIdOperation((long) o.copy.getIdOperation());
                    r.setTimeProcess(o.copy.getDate());
                    r.setService(o.copy.getService() == null ? null : o.copy.getService().getName());
                }
                return r;
            }
            case "verify": {
                VerifyRequest v = (VerifyRequest) req;
                for (Op o : operations(data)) {
                    if (o.copy.getService() != null && o.copy.getService().getId() == v.getIdService() && o.copy.getForm() != null) {
                        for (InputElement e : v.getElements().values()) {
                            if (e.getValue() != null && e.getValue().equals(o.copy.getForm().get(e.getKey()))) {
                                return new VerifyResult(VerifyResultType.Ok, o.copy.getSumResult() == null ? null : o.copy.getSumResult().getOutProv());
                            }
                        }
                    }
                }
                return new VerifyResult(VerifyResultType.NotFound);
            }
            default:
                break;
        }
        Class<?> rt = m.getReturnType();
        if (rt == boolean.class) {
            return true;
        }
        if (rt.isPrimitive()) {
            String v = p.getProperty(op);
            if (v == null) {
                throw new IllegalStateException("no setting " + op);
            }
            return rt == int.class ? (Object) Integer.valueOf(v) : (Object) Long.valueOf(v);
        }
        return read(new File(data, op + ".xml"), rt);
    }

    private static Object read(File f, Class<?> type) throws Exception {
        if (!f.isFile()) {
            throw new IllegalStateException("no data " + f.getName());
        }
        return JAXB.createUnmarshaller().unmarshal(new StreamSource(f), type).getValue();
    }

    private static List<Op> operations(File data) throws Exception {
        return ((Operations) read(new File(data, "operations.xml"), Operations.class)).list;
    }

    /** An operation by its id, or by its check number (or id) with the account among its form's values and its point. */
    private static Op find(File data, Long id, String check, String account, Short point) throws Exception {
        for (Op o : operations(data)) {
            OperationCopy c = o.copy;
            if (id != null) {
                if (c.getIdOperation() == id) {
                    return o;
                }
                continue;
            }
            boolean number = check.equals(String.valueOf(c.getCheckNumber())) || check.equals(String.valueOf(c.getIdOperation()));
            boolean acc = account == null || (c.getForm() != null && c.getForm().containsValue(account));
            boolean pt = point == null || c.getPoint() == null || c.getPoint().getId() == point;
            if (number && acc && pt) {
                return o;
            }
        }
        return null;
    }

    private File keep(Properties p, String op, SOAPMessage request) throws Exception {
        File dir = folder(p, "received", "received");
        dir.mkdirs();
        File f = new File(dir, new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + "-" + op + ".xml");
        for (int i = 1; f.exists(); i++) {
            f = new File(dir, f.getName().replace(".xml", "") + "-" + i + ".xml");
        }
        try (OutputStream out = new FileOutputStream(f)) {
            request.writeTo(out);
        }
        return f;
    }

    /** /server/simages?img=NAME, /server/sfiles?file=NAME and /server/files/NAME from the files folder. */
    private void serveFile(HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        String path = ex.getRequestURI().getPath();
        String name = path.startsWith("/server/files/") ? path.substring("/server/files/".length())
                : q != null && q.indexOf('=') > 0 ? URLDecoder.decode(q.substring(q.indexOf('=') + 1), "UTF-8") : "";
        File dir = folder(settings(), "files", "files");
        File f = new File(dir, name);
        boolean inside = !name.isEmpty() && f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        byte[] body = !inside ? null : f.isFile() ? Files.readAllBytes(f.toPath())
                : f.getParentFile().isDirectory() && f.getName().matches("list\\.(xml|crc)") ? list(f.getParentFile(), f.getName()) : null;
        System.out.println(new Date() + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + (body != null ? " 200" : " 404"));
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /**
     * An update folder's list.xml (each file below it: name, CRC32, size, mtime) and list.crc (the
     * list's CRC32, size and the newest mtime), made from the folder when it holds none.
     */
    private static byte[] list(File dir, String which) throws IOException {
        StringBuilder xml = new StringBuilder("<list>\n");
        long mtime = 0;
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                String name = dir.toPath().relativize(f).toString().replace(File.separatorChar, '/');
                if (!name.equals("list.xml") && !name.equals("list.crc")) {
                    mtime = Math.max(mtime, f.toFile().lastModified());
                    xml.append("<file name=\"").append(name).append("\" crc=\"").append(Crc32Util.computeCrc32(f.toFile()))
                            .append("\" size=\"").append(f.toFile().length()).append("\" mtime=\"").append(f.toFile().lastModified()).append("\"/>\n");
                }
            }
        }
        byte[] b = xml.append("</list>\n").toString().getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(b);
        return which.equals("list.xml") ? b : (crc.getValue() + " " + b.length + " " + mtime).getBytes(StandardCharsets.UTF_8);
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }
}
