/*
 * Switches an emulated POS terminal between normal and error states through two HTTP paths,
 * forwarding each request to the EmulatorControl it was given. Any other path returns NOT_FOUND.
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

import ru.torteza.hdw.dev.EmulatorControl;

public class PosTerminalEmulatorHandler extends WebHandler {

    private static final Logger LOG = LoggerFactory.getLogger(PosTerminalEmulatorHandler.class.getName());

    private final EmulatorControl control;

    public PosTerminalEmulatorHandler(RequestContext context, EmulatorControl control) {
        super(context);
        // control is stored without a null check, so a null control only fails once a state path
        // is requested.
        this.control = control;
    }

    @Override
    public HandlerResponse handle(HttpRequest request, Map<String, String> params) throws HandlerException {
        // Request parameters are ignored; only the path selects the action.
        switch (request.getPath()) {
            case "/obvarel/local/emulator/posterminal/state/normal":
                control.setNormal();
                return HandlerResponse.ACCEPTED;
            case "/obvarel/local/emulator/posterminal/state/error":
                control.setError();
                return HandlerResponse.ACCEPTED;
            default:
                return HandlerResponse.NOT_FOUND;
        }
    }

    @Override
    public String toString() {
        return "PosTerminalEmulatorHandler{" +
                "control=" + control +
                '}';
    }
}
