package com.pelmevex.android;

/**
 * This interface is used as constants for the controller type used in the redemption screen.
 * 
 *  Use ControlStyle.NONE if you use your control buttons.
 *  Use ControlStyle.EMBEDDED if you want to use the embedded controls provided by PelmeVex.
 *  Use ControlStyle.FULSCREEN if you want to use the fullscreen controls provided by PelmeVex.
 */
public interface ControlStyle {
    /**
     * The PelmeVex SDK does not display any controls.
     */
    public static final int NONE = 0;
    
    /**
     * PelmeVex SDK will display its embedded controls.
     */
    public static final int EMBEDDED = 1;
    
    /**
     *  PelmeVex SDK will use the Fullscreen media player internal controls 
     */
    public static final int FULSCREEN = 2;
}
