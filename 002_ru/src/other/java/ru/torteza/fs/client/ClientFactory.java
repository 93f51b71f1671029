/*
 * Picks the FiscalClient implementation: only ConnectorType.PRODUCTION gives an HttpFiscalClient
 * built from both producers. Any other type, including null, returns a TestFiscalClient and
 * ignores the producers.
 */
package ru.torteza.fs.client;

import java.io.IOException;

import ru.torteza.fs.client.model.producers.AuthParamsProducer;
import ru.torteza.fs.client.model.producers.RalriroParamsProducer;

public final class ClientFactory {
    public static FiscalClient getFiscalClient(final ConnectorType type,
                                               final AuthParamsProducer authParamsProducer,
                                               final RalriroParamsProducer ralriroParamsProducer) throws IOException {

        if (ConnectorType.PRODUCTION.equals(type)) {
            return new HttpFiscalClient(authParamsProducer, ralriroParamsProducer);
        } else {
            return new TestFiscalClient();
        }
    }
}
