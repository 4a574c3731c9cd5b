// Small working replacement for the application's command line option parser.
package imagemed.util;

/** Parses options of a spec such as "s:f:r": a letter followed by ':' takes an argument. */
public class GetOpt {

    private final String[] argv;
    private final String spec;
    private int index;
    private String argument;
    private int error;

    public GetOpt(String[] argv, String spec) {
        this.argv = argv;
        this.spec = spec;
    }

    /** The next option letter, "?" for an unknown one or a missing argument, null after the last. */
    public String getNextOption() {
        argument = null;
        if (index >= argv.length || argv[index].length() < 2 || argv[index].charAt(0) != '-') {
            return null;
        }
        String word = argv[index++];
        char option = word.charAt(1);
        int at = option == ':' ? -1 : spec.indexOf(option);
        boolean takesArgument = at >= 0 && spec.startsWith(":", at + 1);
        if (takesArgument) {
            argument = word.length() > 2 ? word.substring(2) : index < argv.length ? argv[index++] : null;
        }
        // one option a word: a flag stands alone, an argument is joined to its letter or follows it
        if (at < 0 || (takesArgument ? argument == null : word.length() > 2)) {
            error++;
            return "?";
        }
        return String.valueOf(option);
    }

    public String getArgument() {
        return argument;
    }

    public int getError() {
        return error;
    }
}
