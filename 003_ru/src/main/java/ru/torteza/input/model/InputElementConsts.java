package ru.torteza.input.model;

import java.io.Serializable;

/**
 * Common base of input elements and fields.
 */
public abstract class InputElementConsts implements Serializable {

    private static final long serialVersionUID = 1L;
}
