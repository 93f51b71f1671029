/*
 * Creates a SmartCardReader whose formatter is named in an optional YAML file, falling back to the
 * Long formatter.
 */
package ru.torteza.hdw.dev.idr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.PatternSyntaxException;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

import ru.torteza.hdw.CreatingException;

public class SmartCardReaderFactory {
    public static SmartCardReader create(File configuration) throws CreatingException {
        // A missing or unreadable file is not an error: the reader then uses the Long formatter.
        if (configuration.canRead()) {
            Yaml yaml = new Yaml(new Constructor(SmartCardReaderConfig.class, new LoaderOptions()));
            try (FileInputStream is = new FileInputStream(configuration)) {
                SmartCardReaderConfig config = yaml.load(is);
                // An unknown formatter name gives CreatingException from FormatterFactory; an
                // absent name gives a null type, on which the switch there throws
                // NullPointerException.
                return new SmartCardReader(FormatterFactory.create(config.getFormatter()));
            } catch (IOException | PatternSyntaxException e) {
                throw new CreatingException(e);
            }
        }
        return new SmartCardReader(FormatterFactory.create("Long"));
    }
}
