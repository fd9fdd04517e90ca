// Stand-in for the Siemens device API (com.siemens.mp), which no package registry serves:
// the phone's built-in icons; this stand-in hands out a blank one.
package com.siemens.mp.resource;

import javax.microedition.lcdui.Image;

public class Resource {
    /**
     * The type is ignored.
     */
    public static Image getCenterKeyIcon(int type) {
        return Image.createImage(8, 8);
    }
}
