// Stand-in for DataFixerUpper's Either (the library is not available here): a value that is either a left or a right.
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * DataFixerUpper's Either also offers map, mapLeft, left() and right(); this stub has only ifLeft
 * besides equals, hashCode and toString.
 */
public final class Either<L, R> {
    private final L left;
    private final R right;

    private Either(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(Objects.requireNonNull(value), null);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, Objects.requireNonNull(value));
    }

    public Either<L, R> ifLeft(Consumer<? super L> consumer) {
        if (this.left != null) {
            consumer.accept(this.left);
        }
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Either<?, ?> either && Objects.equals(this.left, either.left) && Objects.equals(this.right, either.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.left, this.right);
    }

    @Override
    public String toString() {
        return this.left != null ? "Left[" + this.left + "]" : "Right[" + this.right + "]";
    }
}
