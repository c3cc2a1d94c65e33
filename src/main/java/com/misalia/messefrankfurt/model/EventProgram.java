/*
 * Wraps a program name and its sort position as a list model, using the name as both id and title,
 * and orders programs by position, then by name.
 */
package com.misalia.messefrankfurt.model;

import com.misalia.messefrankfurt.utils.SortUtils;

public class EventProgram extends AbstractBaseModel implements Comparable<EventProgram> {
    public static final String TAG = "EventProgram";

    private final String program;
    private final int pos;

    /**
     * The long position is narrowed to int by a cast.
     */
    public EventProgram(String program, long pos) {
        this.program = program;
        this.pos = (int) pos;
    }

    @Override
    public String getId() {
        return program;
    }

    @Override
    public String getContentType() {
        return TAG;
    }

    @Override
    public String getDisplayTitle() {
        return program;
    }

    @Override
    public int compareTo(EventProgram o) {
        // Equal positions fall back to alphabetical order by program text.
        int compare = SortUtils.compareInt(pos, o.pos);
        if (compare == 0) compare = SortUtils.compareText(program, o.program);
        return compare;
    }
}
