package ru.torteza.emv;

/**
 * Authorisation response cryptogram
 */
public class AuthorisationResponseCryptogram {
}
