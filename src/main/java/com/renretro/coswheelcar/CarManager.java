package com.renretro.coswheelcar;

/**
 * Commands for the car's control system, e.g. opening or closing lights.
 */
public class CarManager {
    /**
     * Only names the commands. No codes or actions are attached here.
     */
    public static enum Command{
        OPEN_HEADLIGHT,
        CLOSE_HEADLIGHT,
        OPEN_BACKLIGHT,
        CLOSE_BACKLIGHT,
        OPEN_SMARTLIGHT,
        CLOSE_SMARTLIGHT,
        CHANGE_GEARRANGE
    }

}
