/*
 * A log4j WriterAppender whose writer passes each string given to write(String) to every
 * registered LogListener instead of buffering it. Listeners live in a HashSet, so adding one twice
 * does not duplicate calls, and the order of calls is unspecified.
 */
package ru.torteza.module.input.admin.log;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.WriterAppender;

@SuppressWarnings("serial")
public class ViewAppender extends WriterAppender implements Serializable {

    private Set<LogListener> listeners;

    public ViewAppender() {
        super();
        setWriter(new ViewWriter());
        listeners = new HashSet<LogListener>();
    }

    public void addListener(LogListener listener) {
        listeners.add(listener);
    }

    final class ViewWriter extends StringWriter {

        private ViewAppender owner;

        private ViewWriter() {
            this.owner = ViewAppender.this;
        }

        @Override
        public final void write(String str) {
            for (LogListener listener : owner.listeners) {
                listener.onLine(str);
            }
        }
    }
}
