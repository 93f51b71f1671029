/*
 * Tracks the open lines of each locker controller and serves them over HTTP. A listener registered
 * in the constructor receives controller state changes and keeps only the open lines wired to a
 * door of the postamat model from the reference store. It stores the result per controller number
 * and pushes the whole set as a server event. The status path returns the stored states, ordered
 * by controller number.
 */
package pro.obvarel.daemon.web.core.locker;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import pro.obvarel.daemon.references.ReferenceStore;
import pro.obvarel.daemon.web.WebHandler;
import pro.obvarel.daemon.webserver.HttpRequest;
import pro.obvarel.daemon.webserver.RequestContext;
import pro.obvarel.daemon.webserver.Route;
import pro.obvarel.daemon.webserver.ServerEvent;
import pro.obvarel.daemon.webserver.handler.Endpoint;
import pro.obvarel.daemon.webserver.handler.HandlerException;
import pro.obvarel.daemon.webserver.handler.HandlerResponse;
import pro.obvarel.model.point.postamat.layout.PostamatCellDto;
import pro.obvarel.model.point.postamat.door.PostamatDoorContactsDto;
import pro.obvarel.model.point.postamat.door.PostamatDoorDto;
import pro.obvarel.model.point.postamat.layout.PostamatModuleDto;

import ru.ralriro.model.locker.controller.ControllerLinesState;
import ru.torteza.locker2.Locker;
import ru.torteza.locker2.LockerListener;

public class LockerHandler extends WebHandler {

    private final Locker locker;
    private final ReferenceStore references;
    /**
     * Holds the latest filtered state per controller number. The TreeMap keeps values ordered by
     * that number, and a new state for the same controller replaces the old one.
     */
    private final Map<Integer, ControllerLinesState> lockerStates = new TreeMap<>();

    public LockerHandler(RequestContext context, Locker locker, ReferenceStore references) {
        super(context);
        if (locker == null) throw new IllegalArgumentException("Locker is null");
        if (references == null) throw new IllegalArgumentException("ReferencesStorage is null");
        this.locker = locker;
        this.locker.addListener(new StateListener());
        this.references = references;
    }

    @Override
    public HandlerResponse handle(HttpRequest request, Map<String, String> params) throws HandlerException {
        switch (request.getPath()) {
            case "/obvarel/local/system/device/locker/status":
                // Until the first state change arrives, the returned collection is empty.
                return new HandlerResponse(lockerStates.values());
        }
        return HandlerResponse.NOT_FOUND;
    }

    private class StateListener implements LockerListener {

        @Override
        public synchronized void onStateChanged(ControllerLinesState state) {
            lockerStates.put(state.getControllerNumber(), filterOpenLines(state));
            context.sendEvent(new ServerEvent(
                    new Route(new Endpoint("/obvarel/local/system/device/locker"), "/status"),
                    lockerStates.values()));
        }

        // Keeps only the open lines that are wired to a door known from the references
        private ControllerLinesState filterOpenLines(ControllerLinesState state) {
            // The door set is rebuilt on every call from all cells of every module, taking both
            // front and back doors.
            Set<PostamatDoorDto> knownDoors = new HashSet<>();
            // With no postamat model or no open lines, the state passes through unfiltered.
            if (references.getReferences().getPostamatModel() != null &&
                    !state.getOpenLines().isEmpty()) {
                for (PostamatModuleDto kit : references.getReferences().getPostamatModel().getModules()) {
                    for (PostamatCellDto cell : kit.getCells()) {
                        if (cell.getFrontDoor() != null) knownDoors.add(cell.getFrontDoor());
                        if (cell.getBackDoor() != null) knownDoors.add(cell.getBackDoor());
                    }
                }

                Set<Integer> openLines = new TreeSet<>();
                for (int openLine : state.getOpenLines()) {
                    if (isLineMatch(knownDoors, state.getControllerNumber(), openLine)) {
                        openLines.add(openLine);
                    }
                }

                // The new state keeps the context token and controller number; an open line with
                // no matching door is dropped.
                return new ControllerLinesState(state.getContextToken(), state.getControllerNumber(), openLines);
            } else {
                return state;
            }
        }

        /**
         * A linear scan over the known doors; a door without contacts never matches.
         */
        private boolean isLineMatch(Set<PostamatDoorDto> knownDoors, int c, int l) {
            for (PostamatDoorDto door : knownDoors) {
                PostamatDoorContactsDto contacts = door.getDoorContacts();
                if (contacts != null && contacts.getControllerNumber() == c && contacts.getLineNumber() == l) {
                    return true;
                }
            }
            return false;
        }
    }
}
