package ru.torteza.hardware.device.cashin.validator;

import java.io.IOException;

/**
 * Link to a bill validator that can be probed and asked for its identity.
 */
public interface ValidatorApi {

    void test() throws IOException;

    ValidatorInfo getValidatorInfo() throws IOException;
}
