// Small working replacement for the application's bench timer.
package imagemed.util;

/** Notes the nanoseconds since its start at numbered marks. */
public class BenchTimer {

    private final long start = System.nanoTime();
    private final StringBuilder numbers = new StringBuilder();

    public void benchTime(int mark) {
        numbers.append(mark).append('=').append(System.nanoTime() - start).append(';');
    }

    public String getNumbers() {
        return numbers.toString();
    }
}
