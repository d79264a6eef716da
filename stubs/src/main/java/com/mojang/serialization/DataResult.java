// Stand-in for DataFixerUpper's DataResult (host API; not the real class): a value, or an error with an optional partial value.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {
    static <R> DataResult<R> success(R result) { return new Success<>(result); }
    /**
     * Unlike DataFixerUpper, which keeps the message supplier and builds the text only when it is
     * asked for, both error factories here call it at once.
     */
    static <R> DataResult<R> error(Supplier<String> message) { return new Error<>(message.get(), null); }
    static <R> DataResult<R> error(Supplier<String> message, R partialResult) { return new Error<>(message.get(), partialResult); }

    Optional<R> result();
    Optional<R> partialResult();
    /** Internal (real: Optional of an Error object): the error text, if any. */
    Optional<String> error();

    default boolean isSuccess() { return this instanceof Success; }
    default boolean isError() { return this instanceof Error; }

    default Optional<R> resultOrPartial(Consumer<String> onError) {
        if (this instanceof Error<R> e) {
            onError.accept(e.message());
            return e.partialResult();
        }
        return result();
    }

    default R getOrThrow() {
        if (this instanceof Error<R> e) {
            throw new IllegalStateException(e.message());
        }
        return result().orElseThrow();
    }

    /**
     * Success and Error carry no lifecycle here, unlike the real records.
     */
    record Success<R>(R value) implements DataResult<R> {
        public Optional<R> result() { return Optional.of(value); }
        public Optional<R> partialResult() { return Optional.of(value); }
        public Optional<String> error() { return Optional.empty(); }
    }

    record Error<R>(String message, R partial) implements DataResult<R> {
        public Optional<R> result() { return Optional.empty(); }
        public Optional<R> partialResult() { return Optional.ofNullable(partial); }
        public Optional<String> error() { return Optional.of(message); }
    }
}
