// Stand-in for Minecraft's KeyMapping (host API; not the real class): a named binding to one GLFW key code.
package net.minecraft.client;

public class KeyMapping {
    private final int key;

    public KeyMapping(String name, int key) {
        this.key = key;
    }

    /** Matches on the key code alone; the stand-in's keyboard has no scan codes. */
    public boolean matches(int keyCode, int scanCode) {
        return keyCode == key;
    }
}
