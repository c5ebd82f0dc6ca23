package org.apache.hadoop.fs.shell.trace.impl;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.htrace.Span;
import org.apache.htrace.SpanReceiver;

/**
 * Prints each span it receives in a readable form: description, trace, span and parent ids, start
 * time and duration.
 */
public class PrettyPrintSpanReceiver implements SpanReceiver {
  private final PrintStream out = System.out;

  @Override
  public void receiveSpan(Span span) {
    String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
        .format(new Date(span.getStartTimeMillis()));
    out.println(String.format("[span] %s%n  trace id: %x, span id: %x, parent id: %x%n"
        + "  start: %s, duration: %d ms", span.getDescription(), span.getTraceId(),
        span.getSpanId(), span.getParentId(), start, span.getAccumulatedMillis()));
  }

  @Override
  public void close() {
    out.flush();
  }
}
