package app.lang;

/**
 * Escapes text for a double-quoted field of a stats line.
 */
public final class Escapes {
    public static final Escaper ESCAPER = new Escaper();

    private Escapes() {
    }

    public static final class Escaper {
        /** Backslash-escapes quotes, backslashes and line breaks; null stays null. */
        public String translate(CharSequence input) {
            if (input == null) {
                return null;
            }
            // The 8 spare chars leave room for a few escapes before the builder grows; each escape
            // adds one char, e.g. a"b (3 chars) becomes a\"b (4).
            StringBuilder sb = new StringBuilder(input.length() + 8);
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    // Other control characters pass through as they are; only these five are
                    // escaped.
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }
    }
}
