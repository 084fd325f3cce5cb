/*
 * Mutable wrapper around one int, exposed as a public field.
 */
package melvilor.relaxandsleep.whitenoise.model;

public class IntValue {
    public int value;

    public IntValue(int value) {
        this.value = value;
    }
}
