/**
 * Holds one colour as three signed Java bytes, so a channel value above 127 reads back as a
 * negative number.
 */
public final class ColorRgb {

    /**
     *
     * Red.
     */
    public byte red;

    /**
     *
     * Green.
     */
    public byte green;

    /**
     *
     * Blue.
     */
    public byte blue;
}
