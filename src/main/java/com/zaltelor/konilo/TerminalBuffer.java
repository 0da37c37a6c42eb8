package com.zaltelor.konilo;

import java.util.ArrayList;
import java.util.List;

/**
 * The terminal's screen text. A line feed starts a new line, a carriage return goes back to
 * column 0 so that what follows overwrites, and a line wraps at the column count. Other control
 * characters do not show. Writers may be on any thread.
 */
public final class TerminalBuffer {
    private final int columns;
    private final List<StringBuilder> lines = new ArrayList<>();
    private int column;

    public TerminalBuffer(int columns) { this.columns = columns; clear(); }

    public synchronized void write(String text) {
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (character == '\n') { lines.add(new StringBuilder()); column = 0; }
            else if (character == '\r') column = 0;
            else if (!Character.isISOControl(character)) {
                if (column == columns) { lines.add(new StringBuilder()); column = 0; }
                StringBuilder line = lines.get(lines.size() - 1);
                if (column < line.length()) line.setCharAt(column, character); else line.append(character);
                column++;
            }
        }
    }

    public synchronized String render() { return String.join("\n", lines); }

    public synchronized void clear() { lines.clear(); lines.add(new StringBuilder()); column = 0; }
}
