/*
 * Mutable holder of one int, read and written in place.
 */
package melvilor.relaxandsleep.whitenoise.model;

public class IntBox {
    public int value;

    public IntBox(int value) {
        this.value = value;
    }
}
