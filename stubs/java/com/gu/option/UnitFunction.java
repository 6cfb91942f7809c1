// Stand-in for com.gu:option's UnitFunction, called by the directory chooser library.
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
