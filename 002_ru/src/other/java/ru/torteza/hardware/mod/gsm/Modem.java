/*
 * Groups enums for modem reply codes, activity states and registration states; getActivity maps
 * reply numbers onto ActivityStatus by ordinal, so that order matters.
 */
package ru.torteza.hardware.mod.gsm;

class Modem {

    public enum ResultCode {Ok, Error, NoCarrier, Busy, NoDialtone, CmeError};

    public enum ActivityStatus {Ready, Unavailable, Unknown, Ringing, CallInProgress, Sleep};

    public enum Registration {NotRegistered, RegisteredHomeNetwork, NotRegisteredAnsSearchingOperator, RegistrationDenied, RegisteredRoaming};
}
