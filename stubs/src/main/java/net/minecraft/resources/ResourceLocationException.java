// Stand-in for Minecraft's ResourceLocationException (host API; not the real class): thrown for malformed ids.
package net.minecraft.resources;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
