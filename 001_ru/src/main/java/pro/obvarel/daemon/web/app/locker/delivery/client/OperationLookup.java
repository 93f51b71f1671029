/*
 * Resolves a parcel query of code type, code and token to a client operation; the handler treats
 * null as not found.
 */
package pro.obvarel.daemon.web.app.locker.delivery.client;

import pro.obvarel.daemon.webserver.handler.HandlerException;
import pro.obvarel.model.point.postamat.operation.PostamatClientOperation;

public interface OperationLookup {
    PostamatClientOperation findOperation(ParcelQuery query) throws HandlerException;
}
