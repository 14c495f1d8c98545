/*
 * Holds a value that the supplied creator builds once, on the first get. It uses double-checked
 * locking on a volatile field so that concurrent callers all receive the same result.
 */
package sharex;

public final class Lazy<T> {
    private final Creator<T> creator;
    private volatile T value = null;

    interface Creator<T> {
        T create();
    }

    public Lazy(Creator<T> creator) {
        this.creator = creator;
        // A null creator is rejected at construction rather than at the first get.
        if (this.creator == null) {
            throw new IllegalArgumentException("creator null!");
        }
    }

    public final T get() {
        if (this.value == null) {
            synchronized (this) {
                if (this.value == null) {
                    this.value = this.creator.create();
                    // A null result throws and leaves the field null, so the next get calls the
                    // creator again.
                    if (this.value == null) {
                        throw new IllegalArgumentException("creator return null!");
                    }
                }
            }
        }
        return this.value;
    }
}
