/*
 * Checks that the reference lookup finds an operation for a parcel query only by comparing SHA-256
 * hashes. For kind 2 it compares the typed code, and for kind 3 it also compares the access token,
 * against hashes read from a references JSON file.
 */
package pro.obvarel.daemon.web.app.locker.delivery.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.obvarel.daemon.references.ReferenceStore;

class ReferenceOperationLookupTest {

    @TempDir
    Path dir;

    @Test
    void codeAndForKindThreeTokenMustMatchTheirHashes() throws Exception {
        Path file = dir.resolve("references.json");
        // The file holds one operation, id 11, with only the hex SHA-256 of code 1234 and of token
        // tok, not the plain values.
        Files.writeString(file, "{\"postamatClientOperations\":{\"operations\":[{\"operationId\":11,\"codeSha256\":\""
                + DigestUtils.sha256Hex("1234") + "\",\"accessTokenSha256\":\"" + DigestUtils.sha256Hex("tok") + "\"}]}}");
        ReferenceOperationLookup lookup = new ReferenceOperationLookup(new ReferenceStore(file.toFile()));

        // A kind 2 query is matched on the code alone, so a null token still finds operation 11,
        // while code 4321 finds nothing.
        assertEquals(11, lookup.findOperation(new ParcelQuery(2, "1234", null)).getOperationId());
        assertNull(lookup.findOperation(new ParcelQuery(2, "4321", null)));
        // A kind 3 query also needs the token hash to match: the right code with token other gives
        // null.
        assertEquals(11, lookup.findOperation(new ParcelQuery(3, "1234", "tok")).getOperationId());
        assertNull(lookup.findOperation(new ParcelQuery(3, "1234", "other")));
    }
}
