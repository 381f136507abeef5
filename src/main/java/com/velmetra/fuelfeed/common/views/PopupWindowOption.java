package com.velmetra.fuelfeed.common.views;

/**
 * One choice of a popup list: the text shown and the object it stands for.
 */
public class PopupWindowOption {
    private final String displayName;
    /**
     * Any object, null included; createItem tags rows with it.
     */
    private final Object value;

    public PopupWindowOption(String displayName, Object value) {
        this.displayName = displayName;
        this.value = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Object getValue() {
        return value;
    }
}
