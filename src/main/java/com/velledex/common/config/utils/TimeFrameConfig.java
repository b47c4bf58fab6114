package com.velledex.common.config.utils;

import com.velledex.common.config.MoboConfigBase;

/**
 * A time window, as offsets in milliseconds from the start of a day.
 */
public class TimeFrameConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    private long start;
    private long end;

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    @Override
    public void validate() {
        // Equal start and end pass as an empty window; nothing caps end at one day (86,400,000
        // ms).
        if (start < 0 || end < start) {
            throw new IllegalArgumentException("Invalid time frame: start=" + start + " end=" + end);
        }
    }
}
