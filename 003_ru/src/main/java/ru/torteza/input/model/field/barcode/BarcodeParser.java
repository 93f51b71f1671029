/*
 * Declares the common parse contract for barcode decoders and lets Jackson pick the concrete
 * parser from the "@cls" property: "bp-block" selects BlockParser, "bp-regex" selects RegexParser
 * and "bp-erc" selects ERCParser.
 */
package ru.torteza.input.model.field.barcode;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import ru.torteza.input.model.field.barcode.mur.ERCParser;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@cls"
)
@JsonSubTypes({@JsonSubTypes.Type(value = BlockParser.class, name = "bp-block"), @JsonSubTypes.Type(value = RegexParser.class, name = "bp-regex"), @JsonSubTypes.Type(value = ERCParser.class, name = "bp-erc")})
@JsonInclude(JsonInclude.Include.NON_NULL)
public interface BarcodeParser extends Serializable {
    long serialVersionUID = 0L;

    // Turns raw scanned text into input elements, or throws BarcodeException when the text fails
    // the parser's checks.
    BarcodeData2 parse(String data) throws BarcodeException;
}
