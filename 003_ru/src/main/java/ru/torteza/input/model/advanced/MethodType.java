package ru.torteza.input.model.advanced;

/**
 * HTTP method for opening a URL.
 */
public enum MethodType {
    GET, POST
}
