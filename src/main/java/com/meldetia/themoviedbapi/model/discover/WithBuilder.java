/*
 * Joins ints or strings into one string in call order, with and adding a "," before the value and
 * or adding a "|". Example: new WithBuilder(12).and(18).or("x").build() gives "12,18|x". toString
 * returns the same text.
 */
package com.meldetia.themoviedbapi.model.discover;

public class WithBuilder {

    StringBuilder value = new StringBuilder();

    public WithBuilder(int data) {
        value.append(data);
    }

    public WithBuilder(String data) {
        value.append(data);
    }

    public String build() {
        return value.toString();
    }

    @Override
    public String toString() {
        return build();
    }

    public WithBuilder and(int data) {
        value.append(",").append(data);
        return this;
    }

    public WithBuilder and(String data) {
        value.append(",").append(data);
        return this;
    }

    public WithBuilder or(int data) {
        value.append("|").append(data);
        return this;
    }

    public WithBuilder or(String data) {
        value.append("|").append(data);
        return this;
    }
}
