/*
 * Lets HTTP requests simulate an identifier being read. The "value" parameter becomes a barcode or
 * smart-card identifier, depending on the path, and is passed to IdentifierNotifier as if a device
 * had read it.
 */
package pro.obvarel.daemon.web.core.emulator;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.daemon.web.WebHandler;
import pro.obvarel.daemon.webserver.HttpRequest;
import pro.obvarel.daemon.webserver.RequestContext;
import pro.obvarel.daemon.webserver.handler.HandlerException;
import pro.obvarel.daemon.webserver.handler.HandlerResponse;

import ru.torteza.hdw.dev.idr.Identifier;
import ru.torteza.hdw.dev.idr.IdentifierNotifier;

public class EmulatorHandler extends WebHandler {

    private static final Logger LOG = LoggerFactory.getLogger(EmulatorHandler.class.getName());

    public EmulatorHandler(RequestContext context) {
        super(context);
    }

    @Override
    public HandlerResponse handle(HttpRequest request, Map<String, String> params) throws HandlerException {
        // The value is checked before the path, so even an unknown path without a value fails with
        // a HandlerException rather than NOT_FOUND.
        final String text = params.get("value");
        if (text == null || text.isEmpty())
            throw new HandlerException("Get param 'value' is not found");

        // For example, the card path with value=1234 notifies a SmartCard identifier with text
        // "1234"; any other path returns NOT_FOUND.
        switch (request.getPath()) {
            case "/obvarel/local/emulator/barcode":
                IdentifierNotifier.notifyIdentifier(new Identifier(Identifier.Type.Barcode, text));
                return HandlerResponse.ACCEPTED;
            case "/obvarel/local/emulator/card":
                IdentifierNotifier.notifyIdentifier(new Identifier(Identifier.Type.SmartCard, text));
                return HandlerResponse.ACCEPTED;
            default:
                return HandlerResponse.NOT_FOUND;
        }
    }

    @Override
    public String toString() {
        return "EmulatorHandler{" +
                '}';
    }


}
