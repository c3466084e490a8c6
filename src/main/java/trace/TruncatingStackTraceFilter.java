/*
 * Shortens stack traces to a maximum depth. A trace within the limit is returned unchanged. A
 * longer one is tried against the filters in order until a result fits, and a result that is still
 * too long is cut by a truncator built with the same depth.
 */
package trace;

public class TruncatingStackTraceFilter implements StackTraceFilter {
    private final int maxDepth;
    private final StackTraceFilter[] filters;
    private final StackTraceTruncator truncator;

    public TruncatingStackTraceFilter(int i, StackTraceFilter... stackTraceFilterArr) {
        this.maxDepth = i;
        this.filters = stackTraceFilterArr;
        this.truncator = new StackTraceTruncator(i);
    }

    @Override
    public StackTraceElement[] filter(StackTraceElement[] stackTraceElementArr) {
        StackTraceElement[] filtered = stackTraceElementArr;
        if (filtered.length <= this.maxDepth) {
            return filtered;
        }
        int length = this.filters.length;
        StackTraceElement[] filtered1 = stackTraceElementArr;

        for (int i = 0; i < length; i++) {
            StackTraceFilter filter = filters[i];

            if (filtered1.length <= this.maxDepth) {
                break;
            }
            // Each filter receives the original trace, not the previous output. For example, with
            // depth 10 and a 30-frame trace, a first filter giving 15 frames leaves the loop
            // running, and a second giving 8 ends it with 8 frames.
            filtered1 = filter.filter(stackTraceElementArr);
        }
        if (filtered1.length > this.maxDepth) {
            filtered1 = this.truncator.truncate(filtered1);
        }
        return filtered1;
    }
}
