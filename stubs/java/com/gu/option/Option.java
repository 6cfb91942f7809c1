// Stand-in for com.gu:option's Option, called by the directory chooser library.
package com.gu.option;

public class Option<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> none() {
        return new Option<>(null);
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(value);
    }

    public static <T> Option<T> option(T value) {
        return new Option<>(value);
    }

    /** The value, or null for none (the chooser's listener getter returns it as is). */
    public T get() {
        return value;
    }

    public void foreach(UnitFunction<T> f) {
        if (value != null) f.apply(value);
    }
}
