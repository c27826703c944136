package com.renriria.sdk;

/**
 * Enum to hold all the possible states for a view.
 */
enum ViewState {

    /**
     * The view state when loading is still being done.
     */
    LOADING("Loading"),

    /**
     * The default state of the view when it is not in one of the below states.
     */
    DEFAULT("Default"),

    /**
     * The view state when the dimensions of the view has been changed on the webview.
     */
    RESIZED("Resized"),

    /**
     * The view state when the view has been exapnded on top of the web content.
     */
    EXPANDED("Expanded"),

    /**
     * The view state when the view has been hidden on the webview.
     */
    HIDDEN("Hidden");

    private final String label;

    ViewState(String label) {
        this.label = label;
    }

    /**
     * toString returns the readable label rather than the constant name, so EXPANDED prints as
     * "Expanded". MraidBridge.setState would lowercase that to "expanded".
     */
    @Override
    public String toString() {
        return label;
    }
}
