/*
 * Loads class-path resources as raw bytes or as images and caches each one under its name, so a
 * later load of the same name returns the cached object. getInstance hands out one shared loader
 * created on first use. A load that fails prints its trace, returns null and caches nothing.
 * Entries stay cached until release or releaseImagesExcept removes them.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Reads class-path resources by bare name. What it loads stays kept under its name, and a later
 * load of that name returns it, until release or releaseImagesExcept drops it.
 */
public final class ResourceLoader {
    private static ResourceLoader instance = null;
    /**
     * names and loaded are parallel lists: the entry at index i of one belongs to index i of the
     * other, and every add or remove touches both.
     */
    private final Vector names = new Vector();
    private final Vector loaded = new Vector();

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public final byte[] loadData(String name) {
        int i = names.indexOf(name);
        // A name cached as the other kind of object falls through to a fresh load, and keep then
        // replaces that entry, so a name holds one resource at a time.
        if (i >= 0 && loaded.elementAt(i) instanceof byte[]) {
            return (byte[]) loaded.elementAt(i);
        }
        try {
            // The leading "/" roots the name at the top of the class path. A missing resource
            // gives a null stream, whose read throws and ends in the catch below.
            InputStream in = getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            in.close();
            byte[] data = out.toByteArray();
            keep(name, data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final Image loadImage(String name) {
        int i = names.indexOf(name);
        if (i >= 0 && loaded.elementAt(i) instanceof Image) {
            return (Image) loaded.elementAt(i);
        }
        try {
            Image image = Image.createImage("/" + name);
            keep(name, image);
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void release(String name) {
        int i = names.indexOf(name);
        if (i >= 0) {
            names.removeElementAt(i);
            loaded.removeElementAt(i);
        }
    }

    public final void releaseImagesExcept(String[] keep) {
        // Walking backwards keeps the unvisited lower indices valid when removeElementAt shifts
        // the later entries down.
        for (int i = names.size() - 1; i >= 0; i--) {
            // Data that is not an image always stays; an image stays only if its name equals an
            // entry of keep.
            boolean kept = !(loaded.elementAt(i) instanceof Image);
            for (int k = 0; k < keep.length; k++) {
                kept |= keep[k].equals(names.elementAt(i));
            }
            if (!kept) {
                names.removeElementAt(i);
                loaded.removeElementAt(i);
            }
        }
    }

    private void keep(String name, Object resource) {
        // Removing any earlier entry first keeps each name listed once, so indexOf finds the
        // current resource.
        release(name);
        names.addElement(name);
        loaded.addElement(resource);
    }
}
