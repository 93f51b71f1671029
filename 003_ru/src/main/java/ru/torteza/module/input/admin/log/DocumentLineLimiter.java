package ru.torteza.module.input.admin.log;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

/**
 * DocumentLineLimiter limits the number of lines kept by a {@link javax.swing.text.Document Document}.
 * <p>
 * When the limit is exceeded, lines are removed from the start of the Document, so the "tail" lines are retained.
 * </p>
 */
public final class DocumentLineLimiter implements DocumentListener {

    private int maxLines;
    private boolean removeFromStart;

    public DocumentLineLimiter(int maximumLines) {
        this(maximumLines, true);

    }

    private DocumentLineLimiter(int maximumLines, boolean isRemoveFromStart) {
        if (maximumLines <= 0) {
            throw new IllegalArgumentException("Maximum lines must be greater than 0");
        }
        // Always above zero, because both this constructor and setMaxLines reject zero and
        // negative values.
        maxLines = maximumLines;
        removeFromStart = true;
    }

    private int getMaxLines() {
        return this.maxLines;
    }

    private void setMaxLines(int maximumLines) {
        if (maximumLines <= 0) {
            throw new IllegalArgumentException("Maximum lines must be greater than 0");
        }
        this.maxLines = maximumLines;
    }


    @Override
    public final void insertUpdate(final DocumentEvent e) {
        // The trim is deferred because a Swing Document cannot be changed from inside its own
        // listener callback. Trimming later also lets each insert finish first.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public final void run() {
                trimLines(e);
            }
        });
    }

    /**
     * The removals made by trimLines arrive here and do nothing, so trimming never starts another
     * trim.
     */
    @Override
    public final void removeUpdate(DocumentEvent e) {
// Do nothing

    }


    @Override
    public final void changedUpdate(DocumentEvent e) {
// Do nothing

    }


    /**
     * The document is taken from the event, so one limiter can be attached to several documents.
     */
    private void trimLines(DocumentEvent e) {
        Document doc = e.getDocument();
        Element map = doc.getDefaultRootElement(); // Get all the lines
        Element line;
        // One line is removed on each pass until the count is within the limit. For example, with
        // a limit of 500 and 503 lines, three passes run.
        while (map.getElementCount() > this.maxLines) {
            if (removeFromStart) {
// Line to remove is the first line we have stored
                line = map.getElement(0);
                // The end offset includes the line's newline, so removing from 0 to end also drops
                // the line break.
                int end = line.getEndOffset();
// Remove from the beginning of the line to the end - ie the whole line
                try {
                    doc.remove(0, end);
                } catch (BadLocationException ex) {
// ignored
                }
            }
// We must be retaining the "head".
            else {
// Get the last line in the Document
                line = map.getElement(map.getElementCount() - 1);
                int start = line.getStartOffset();
                int end = line.getEndOffset();
// Remove just the last line, backing off the start position by one (to skip the newline char left on the previous line). The
// data length has the length of one NL char added already, so no need to adjust for it.
                try {
                    doc.remove(start - 1, end - start);
                } catch (BadLocationException ex) {
// ignored
                }
            }
        }
    }


    private static void removeFirstLine(Document doc, Element map) {
// Get the first line we have stored
        Element line = map.getElement(0);
        int end = line.getEndOffset();
        try {
            doc.remove(0, end);
        } catch (BadLocationException ex) {
// ignored
        }
    }


    private static void removeLastLine(Document doc, Element map) {
// Get the last line in the Document
        Element line = map.getElement(map.getElementCount() - 1);
        int start = line.getStartOffset();
        int end = line.getEndOffset();
        try {
            doc.remove(start - 1, end - start);
        } catch (BadLocationException ex) {
// ignored
        }
    }

}
