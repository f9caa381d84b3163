// Stand-in for GeckoView (a native renderer that cannot run here): only the members the app calls.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

/**
 * A value that arrives once. Consumers added before it arrives run when it does, and consumers
 * added after run at once. Nothing here fails, so exception consumers are never called.
 */
public class GeckoResult<T> {

    public interface Consumer<T> {
        void accept(T value);
    }

    private boolean complete;

    private T value;

    private final List<Consumer<T>> waiting = new ArrayList<>();

    public static <U> GeckoResult<U> fromValue(final U value) {
        final GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public synchronized void complete(final T value) {
        if (complete) {
            throw new IllegalStateException("result already complete");
        }
        complete = true;
        this.value = value;
        for (Consumer<T> consumer : waiting) {
            consumer.accept(value);
        }
        waiting.clear();
    }

    public void accept(final Consumer<T> valueConsumer) {
        accept(valueConsumer, null);
    }

    public synchronized void accept(final Consumer<T> valueConsumer, final Consumer<Throwable> exceptionConsumer) {
        if (complete) {
            valueConsumer.accept(value);
        } else {
            waiting.add(valueConsumer);
        }
    }
}
