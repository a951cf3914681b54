/*
 * Shared accent colour, built by GameMath.rgb from three colour component values.
 */
package app.ui;

public final class Palette {

    public static final int accentColor = GameMath.rgb(0xC6, 0x21, 0x4E); // #C6214E
}
