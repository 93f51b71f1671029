package ru.torteza.hardware.device.print.render2;

/**
 * Text helper that RenderHelper puts into every receipt template's context as "renderHelper".
 * Only the templates (.vm) call it, and none ships with the program yet, so it holds no members of
 * its own until they do.
 */
public class TextHelper {
}
