/*
 * Holds one empty static method tagged with a Kotlin version annotation.
 */
package compat;

import kotlin.SinceKotlin;

public final class ApiMarker {

    @SinceKotlin(
        version = "1.6"
    )
    public static void noOp() {
    }
}
