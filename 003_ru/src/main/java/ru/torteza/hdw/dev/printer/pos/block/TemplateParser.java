/*
 * Turns a print template into an ordered list of text, image and barcode blocks. Self-closing img
 * and barcode tags divide the template: String.split with the tag pattern gives the text pieces,
 * and a matcher walks the same tags in order. After each tag the next text piece is appended, so
 * text and tags stay interleaved. Attributes are pulled from each tag with small regexes. A tag
 * whose required attributes are missing or invalid adds no block of its own.
 */
package ru.torteza.hdw.dev.printer.pos.block;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Парсит шаблон печати
 */
public final class TemplateParser {

    /**
     * Разбивает шаблон на множество информационных блоков печати
     *
     * @param template - шаблон печати.
     */
    public static List<PrintBlock> parseTemplate(final String template, final Logger log) {
        List<PrintBlock> result = new LinkedList<>();
        try {
            // A template that trims to exactly <empty/> gives an empty list; a null template
            // throws here and falls to the catch below.
            if ("<empty/>".equals(template.trim())) {
                return result;
            }
            String[] parts;
            // split drops trailing empty strings, so a template ending in a tag has one piece
            // fewer than the number of tags plus one. A leading tag gives an empty first piece.
            // Example: A<img src="x"/>B gives pieces A and B, then the blocks text A, image x,
            // text B.
            if ((parts = template.split("(<img[^>]+\\/>)|(<barcode[^>]+\\/>)")).length > 0) {
                result.add(new TextPrintBlock(parts[0]));
            }
            Matcher matcher;
            // index points at the last text piece already added; it grows only after a tag, and a
            // guard stops it from running past the pieces.
            int index = 0;
            final Pattern splitPattern = Pattern.compile("(<img[^>]+\\/>)|(<barcode[^>]+\\/>)");

            for (matcher = splitPattern.matcher(template); matcher.find(); ) {
                Matcher extractor;
                if (matcher.group(1) != null) {
                    String img = matcher.group(1);
                    extractor = Pattern.compile("src=\"([^\"]+)\"").matcher(img);
                    if (extractor.find()) {
                        String src = extractor.group(1);
                        if (!src.isEmpty()) {
                            // 0 - обычный, 1 - двойная ширина, 2 - двойная высота, 3 - двойной размер
                            int size = 0;
                            extractor = Pattern.compile("size=\"([^\"]+)\"").matcher(img);
                            if (extractor.find()) {
                                String extractedSize = extractor.group(1);
                                // Size words match case-insensitively: double gives 3,
                                // double-width 1, double-height 2, and anything else leaves 0.
                                if ("double".equalsIgnoreCase(extractedSize)) {
                                    size = 3;
                                } else if ("double-width".equalsIgnoreCase(extractedSize)) {
                                    size = 1;
                                } else if ("double-height".equalsIgnoreCase(extractedSize)) {
                                    size = 2;
                                }
                            }
                            result.add(new ImagePrintBlock(src, size, log));
                        }
                    }
                    // The following text piece is added even when the image tag was skipped for a
                    // missing or empty src.
                    if (index < parts.length - 1) {
                        result.add(new TextPrintBlock(parts[++index]));
                    }
                } else {
                    String barcode = matcher.group(2);
                    int size = 0;
                    extractor = Pattern.compile("size=\"([^\"]+)\"").matcher(barcode);
                    if (extractor.find()) {
                        String extractedSize = extractor.group(1);
                        if ("double".equalsIgnoreCase(extractedSize)) {
                            size = 3;
                        } else if ("double-width".equalsIgnoreCase(extractedSize)) {
                            size = 1;
                        } else if ("double-height".equalsIgnoreCase(extractedSize)) {
                            size = 2;
                        }
                    }
                    // A barcode needs both value and type. The type is matched case-insensitively
                    // and stored in lower case; any other type drops the tag without a block or a
                    // log entry.
                    extractor = Pattern.compile("value=\"([^\"]+)\"").matcher(barcode);
                    if (extractor.find()) {
                        String value = extractor.group(1);
                        extractor = Pattern.compile("type=\"([^\"]+)\"").matcher(barcode);
                        if (extractor.find()) {
                            String typeSource = extractor.group(1);
                            String type = null;
                            if ("pdf417".equalsIgnoreCase(typeSource)) {
                                type = "pdf417";
                            } else if ("dm".equalsIgnoreCase(typeSource)) {
                                type = "dm";
                            } else if ("qrcode".equalsIgnoreCase(typeSource)) {
                                type = "qrcode";
                            }
                            if (type != null) {
                                result.add(new BarcodePrintBlock(type, value, size, parseParams(barcode), log));
                            }
                        }
                    }
                    // As with images, the next text piece follows even when the barcode tag
                    // produced no block.
                    if (index < parts.length - 1) {
                        result.add(new TextPrintBlock(parts[++index]));
                    }
                }
            }
        } catch (Throwable e) {
            // On any error the whole template is appended as one text block after whatever blocks
            // were already built. With a null template that block holds null and prints nothing.
            result.add(new TextPrintBlock(template));
        }
        return result;
    }

    /**
     * Reads params="k=v,k2=v2" into a map. An entry that does not split into exactly two parts at
     * = is dropped, for example a=b=c or a=. A repeated key keeps its last value, and a tag
     * without params gives an empty map.
     */
    private static Map<String, String> parseParams(final String barcode) {
        final Map<String, String> result = new HashMap<>();
        Matcher extractor;
        if ((extractor = Pattern.compile("params=\"([^\"]+)\"").matcher(barcode)).find()) {
            String params = extractor.group(1);
            for (String param : params.split(",")) {
                String[] pair;
                if ((pair = param.split("=")).length == 2) {
                    result.put(pair[0], pair[1]);
                }
            }
        }
        return result;
    }
}
