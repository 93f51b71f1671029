/*
 * Holds the list of input elements that a barcode parser produces from one scan. Parsers either
 * create it empty and set the list, or pass the elements to the varargs constructor. A null list
 * is left out when the object is written as JSON.
 */
package ru.torteza.input.model.field.barcode;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Arrays;
import java.util.List;

import ru.torteza.input.model.InputElement;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BarcodeData2 {
    private List<InputElement> elements;

    public BarcodeData2() {
    }

    /**
     * With no arguments the list stays null rather than empty. Otherwise the list is a fixed-size
     * view over the passed array, so adding to it or removing from it throws.
     */
    public BarcodeData2(InputElement... elements) {
        if (elements.length > 0) {
            this.elements = Arrays.asList(elements);
        }

    }

    public final List<InputElement> getElements() {
        return this.elements;
    }

    public final void setElements(List<InputElement> elements) {
        this.elements = elements;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BarcodeData[elements=").append(elements).append(']');
        return sb.toString();
    }
}
