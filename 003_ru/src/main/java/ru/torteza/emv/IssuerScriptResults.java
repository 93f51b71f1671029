package ru.torteza.emv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Issuer script results of a transaction: five bytes per script, in the order run.
 */
public class IssuerScriptResults {

    private final List<IssuerScriptResult> results = new ArrayList<IssuerScriptResult>();

    public void add(IssuerScriptResult result) {
        results.add(result);
    }

    public byte[] getBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (IssuerScriptResult r : results) {
            byte[] b = r.getBytes();
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }
}
