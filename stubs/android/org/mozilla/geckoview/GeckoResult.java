// Stand-in for GeckoView (a native renderer that cannot run here): only the members the app calls.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

/**
 * A value or an error that arrives once. Consumers added before it arrives run when it does, and
 * consumers added after run at once.
 */
public class GeckoResult<T> {

    public interface Consumer<T> {
        void accept(T value);
    }

    private boolean complete;

    private T value;

    private Throwable exception;

    private final List<Runnable> waiting = new ArrayList<>();

    public static <U> GeckoResult<U> fromValue(final U value) {
        final GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public synchronized void complete(final T value) {
        finish(value, null);
    }

    public synchronized void completeExceptionally(final Throwable exception) {
        finish(null, exception);
    }

    private void finish(final T value, final Throwable exception) {
        if (complete) {
            throw new IllegalStateException("result already complete");
        }
        complete = true;
        this.value = value;
        this.exception = exception;
        for (Runnable consumer : waiting) {
            consumer.run();
        }
        waiting.clear();
    }

    public void accept(final Consumer<T> valueConsumer) {
        accept(valueConsumer, null);
    }

    public synchronized void accept(final Consumer<T> valueConsumer, final Consumer<Throwable> exceptionConsumer) {
        final Runnable consumer = () -> {
            if (exception == null) {
                if (valueConsumer != null) {
                    valueConsumer.accept(value);
                }
            } else if (exceptionConsumer != null) {
                exceptionConsumer.accept(exception);
            }
        };
        if (complete) {
            consumer.run();
        } else {
            waiting.add(consumer);
        }
    }
}
