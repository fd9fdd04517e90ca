// Stand-in for the Siemens device API (com.siemens.mp), which no package registry serves:
// a command with an icon for the centre key; MicroEmulator shows its label only.
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Image;

public class Command extends javax.microedition.lcdui.Command {
    private final Image icon;

    public Command(String label, int commandType, int priority, Image icon) {
        super(label, commandType, priority);
        this.icon = icon;
    }
}
