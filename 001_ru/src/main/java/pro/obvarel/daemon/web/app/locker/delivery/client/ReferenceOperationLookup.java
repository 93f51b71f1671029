package pro.obvarel.daemon.web.app.locker.delivery.client;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

import pro.obvarel.daemon.references.ReferenceStore;
import pro.obvarel.model.point.postamat.operation.PostamatClientOperation;
import pro.obvarel.model.point.postamat.operation.PostamatClientOperations;

/**
 * Finds a client operation among the pending ones of the references: the SHA-256 of the code must
 * match the operation's, and for a query of kind 3 the SHA-256 of the token too.
 */
public class ReferenceOperationLookup implements OperationLookup {

    private final ReferenceStore references;

    public ReferenceOperationLookup(ReferenceStore references) {
        this.references = references;
    }

    @Override
    public PostamatClientOperation findOperation(ParcelQuery query) {
        PostamatClientOperations operations = references.getReferences().getPostamatClientOperations();
        if (operations == null || operations.getOperations() == null) return null;
        String code = sha256(query.getCode());
        for (PostamatClientOperation operation : operations.getOperations()) {
            if (!code.equalsIgnoreCase(operation.getCodeSha256())) continue;
            if (query.getType() == 3 && !sha256(query.getToken()).equalsIgnoreCase(operation.getAccessTokenSha256())) continue;
            return operation;
        }
        return null;
    }

    private static String sha256(String text) {
        return DigestUtils.sha256Hex(text.getBytes(StandardCharsets.UTF_8));
    }
}
