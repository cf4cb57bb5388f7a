// Stands in for the DV control library's MovWrapper (com.jieli.lib.dv.control), which can't be had.
package com.jieli.lib.dv.control.player;

/**
 * Nothing in the app creates one; it hands on to the AVI writer.
 */
public class MovWrapper {
    private final AviWrapper mWriter = new AviWrapper();

    public boolean write(int type, byte[] data) {
        return mWriter.write(type, data);
    }

    public boolean close() {
        mWriter.destroy();
        return true;
    }
}
