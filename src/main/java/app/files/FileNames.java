package app.files;

/**
 * Local file names for downloaded URLs.
 */
public final class FileNames {

    private FileNames() {
    }

    /**
     * The last path segment of the URL, query and fragment dropped, with every character other
     * than letters, digits, dot, dash and underscore replaced by '_'.
     */
    public static String toFileName(String url) {
        String name = url;
        // The query is dropped before the fragment.
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // "download" is used when nothing is left, for example for an empty URL.
        return name.isEmpty() ? "download" : name;
    }
}
