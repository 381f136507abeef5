package com.velmetra.dataplicity.core.common;

/**
 * One piece of a linkified text: the text, an optional tap action and an optional colour.
 * ViewUtils.linkifyView fills in the span range.
 */
public class SpannablePart {
    String text;
    Runnable action;
    /**
     * Boxed so that null can mean the text keeps its own colour.
     */
    private Integer color;
    /**
     * Both range fields stay null until the range is set, so check them before unboxing to int.
     */
    private Integer spanStart;
    private Integer spanEnd;

    public SpannablePart(String text, Runnable action) {
        this.text = text;
        this.action = action;
    }

    public SpannablePart(int color, String text, Runnable action) {
        this(text, action);
        this.color = color;
    }

    /**
     * Null when the part keeps the text's own colour.
     */
    public Integer getColor() {
        return color;
    }

    public Integer getSpanStart() {
        return spanStart;
    }

    public void setSpanStart(int spanStart) {
        this.spanStart = spanStart;
    }

    public Integer getSpanEnd() {
        return spanEnd;
    }

    public void setSpanEnd(int spanEnd) {
        this.spanEnd = spanEnd;
    }
}
