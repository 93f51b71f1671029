/*
 * Turns a receipt template string into an ordered list of print blocks: plain text, self-closing
 * img tags and self-closing barcode tags. parce splits the template on the tag pattern to get the
 * text between tags. It then walks the same pattern with a matcher, and for each tag it adds the
 * block that tag describes followed by the next text piece, so text and tags keep their order.
 * Attribute values come from double-quoted src, size, type, value and params attributes. Any
 * failure while parsing gives a single text block holding the whole template.
 */
package ru.torteza.hdw.dev.printer.pos.pblock;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class TemplateParser {

    public static List<PrintBlock> parce(String template, Logger log) {
        List<PrintBlock> result = new LinkedList<>();
        try {
            // The literal template <empty/> produces no blocks at all.
            if ("<empty/>".equals(template.trim())) {
                return result;
            }
            // The split and the matcher below use the same regex, so res holds the text around
            // each tag in order. A template that starts with a tag gives an empty first piece.
            // split drops trailing empty pieces, so res can have fewer entries than the tag count
            // plus one.
            String[] res = template.split("(<img[^>]+\\/>)|(<barcode[^>]+\\/>)");
            if (res.length > 0) {
                result.add(new TextPrintBlock(res[0]));
            }
            // textIndex points at the last text piece already added, and each tag moves it forward
            // by one.
            int textIndex = 0;
            Matcher tagMatcher = Pattern.compile("(<img[^>]+\\/>)|(<barcode[^>]+\\/>)").matcher(template);
            while (tagMatcher.find()) {
                // Group 1 is set for img tags and group 2 for barcode tags.
                if (tagMatcher.group(1) != null) {
                    String img = tagMatcher.group(1);
                    Matcher mscr = Pattern.compile("src=\"([^\"]+)\"").matcher(img);
                    if (mscr.find()) {
                        String src = mscr.group(1);
                        if (!src.isEmpty()) {
                            Matcher matcher = Pattern.compile("size=\"([^\"]+)\"").matcher(img);
                            int imageSize = BarcodePrintBlock.SIZE_NORMAL;
                            if (matcher.find()) {
                                String sizeStr = matcher.group(1);
                                if ("double".equalsIgnoreCase(sizeStr)) {
                                    imageSize = BarcodePrintBlock.SIZE_DOUBLE;
                                } else if ("double-width".equalsIgnoreCase(sizeStr)) {
                                    imageSize = BarcodePrintBlock.SIZE_DOUBLE_WIDTH;
                                } else if ("double-height".equalsIgnoreCase(sizeStr)) {
                                    imageSize = BarcodePrintBlock.SIZE_DOUBLE_HEIGHT;
                                }
                            }
                            result.add(new ImagePrintBlock(src, imageSize, log));
                        }
                    }
                    // The guard stops at the end of res, which happens when the template ends with
                    // a tag.
                    if (textIndex < res.length - 1) {
                        result.add(new TextPrintBlock(res[++textIndex]));
                    }
                } else {
                    String barcode = tagMatcher.group(2);
                    Matcher msize = Pattern.compile("size=\"([^\"]+)\"").matcher(barcode);
                    int size = BarcodePrintBlock.SIZE_NORMAL;
                    if (msize.find()) {
                        String sizeStr = msize.group(1);
                        if ("double".equalsIgnoreCase(sizeStr)) {
                            size = BarcodePrintBlock.SIZE_DOUBLE;
                        } else if ("double-width".equalsIgnoreCase(sizeStr)) {
                            size = BarcodePrintBlock.SIZE_DOUBLE_WIDTH;
                        } else if ("double-height".equalsIgnoreCase(sizeStr)) {
                            size = BarcodePrintBlock.SIZE_DOUBLE_HEIGHT;
                        }
                    }
                    Matcher mvalue = Pattern.compile("value=\"([^\"]+)\"").matcher(barcode);
                    if (mvalue.find()) {
                        String value = mvalue.group(1);
                        Matcher mtype = Pattern.compile("type=\"([^\"]+)\"").matcher(barcode);
                        if (mtype.find()) {
                            String typesrc = mtype.group(1);
                            // type stays null for any name other than pdf417, dm or qrcode. In
                            // that case the tag adds no block, but the text after it is still
                            // added.
                            String type = null;
                            if ("pdf417".equalsIgnoreCase(typesrc)) {
                                type = BarcodePrintBlock.TYPE_PDF417;
                            } else if ("dm".equalsIgnoreCase(typesrc)) {
                                type = BarcodePrintBlock.TYPE_DATA_MATRIX;
                            } else if ("qrcode".equalsIgnoreCase(typesrc)) {
                                type = BarcodePrintBlock.TYPE_QRCODE;
                            }
                            if (type != null) {
                                result.add(new BarcodePrintBlock(type, value, size, getParams(barcode), log));
                            }
                        }
                    }
                    if (textIndex < res.length - 1) {
                        result.add(new TextPrintBlock(res[++textIndex]));
                    }
                }
            }
        } catch (Throwable ex) {
            result.add(new TextPrintBlock(template));
        }
        return result;
    }

    /**
     * Reads params="k1=v1,k2=v2" into a map and skips entries that do not split into exactly two
     * parts on '='. For example, "a=1,b,c=2=3" gives only a=1.
     */
    private static Map<String, String> getParams(String barcode) {
        Map<String, String> res = new HashMap<>();
        Matcher mparams = Pattern.compile("params=\"([^\"]+)\"").matcher(barcode);
        if (mparams.find()) {
            String params = mparams.group(1);
            for (String param : params.split(",")) {
                String vals[] = param.split("=");
                if (vals.length == 2) {
                    res.put(vals[0], vals[1]);
                }
            }
        }
        return res;
    }
}
