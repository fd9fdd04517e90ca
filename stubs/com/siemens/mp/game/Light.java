// Stand-in for the Siemens device API (com.siemens.mp), which no package registry serves:
// the display backlight of the phone; this machine has none.
package com.siemens.mp.game;

public class Light {
    private static boolean on;

    public static void setLightOn() {
        on = true;
    }
}
