package ru.torteza.hardware.device.print.queue;

/**
 * How the paper is cut after a document: fully after the last one, partly between documents.
 */
public enum CutType {
    FullCut,
    PartialCut
}
