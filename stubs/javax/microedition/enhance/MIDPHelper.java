/*
 * Stand-in for javax.microedition.enhance.MIDPHelper, which no registry serves: written from the
 * game's calls only. b(Class, String) opens a resource of the game's class path.
 */
package javax.microedition.enhance;

import java.io.InputStream;

public final class MIDPHelper
{
    private MIDPHelper() {
    }

    /**
     * The resource's stream, or null. A class of the boot loader (String.class) finds nothing in
     * the game's classes, so the loader that holds this class is asked next.
     */
    public static InputStream b(final Class owner, final String name) {
        InputStream stream = owner.getResourceAsStream(name);
        if (stream == null) {
            stream = MIDPHelper.class.getResourceAsStream(name);
        }
        return stream;
    }
}
