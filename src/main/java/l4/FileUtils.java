package l4;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /** The part of the file's name after its last dot, or "" when it has none. */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
