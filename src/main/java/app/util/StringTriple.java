/*
 * Holds three strings fixed at construction and exposes each through a getter; there are no
 * setters, so the values never change afterwards.
 */
package app.util;

public class StringTriple {
    private String first;
    private String second;
    private String third;

    public StringTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }

    public String getThird() {
        return third;
    }

}
