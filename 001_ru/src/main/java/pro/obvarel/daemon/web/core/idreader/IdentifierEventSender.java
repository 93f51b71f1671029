package pro.obvarel.daemon.web.core.idreader;

import pro.obvarel.daemon.webserver.RequestContext;
import pro.obvarel.daemon.webserver.Route;
import pro.obvarel.daemon.webserver.ServerEvent;

import ru.torteza.hdw.dev.idr.Identifier;
import ru.torteza.hdw.dev.idr.IdentifierListener;

/**
 * Pushes each identifier read (its type and value) as a server event on the success route, a read
 * error on the error route.
 */
public class IdentifierEventSender implements IdentifierListener {

    private final RequestContext context;

    public IdentifierEventSender(RequestContext context) {
        if (context == null) throw new IllegalArgumentException("RequestContext is null");
        this.context = context;
    }

    @Override
    public void notifyIdentifier(Identifier identifier) {
        context.sendEvent(new ServerEvent(new Route("/obvarel/local/reader/identifier/success"), identifier));
    }

    @Override
    public void notifyError() {
        context.sendEvent(new ServerEvent(new Route("/obvarel/local/reader/identifier/error"), null));
    }
}
