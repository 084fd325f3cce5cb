/*
 * Mutable holder of one string in a public field; the constructor accepts any value.
 */
package melvilor.relaxandsleep.whitenoise.model;

public class TextValue {
    public String text;

    public TextValue(String text) {
        this.text = text;
    }
}
