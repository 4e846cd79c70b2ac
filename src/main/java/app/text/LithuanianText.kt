/*
 * Lowercases first, then swaps Lithuanian accented letters for base Latin ones, so "Šiauliai"
 * becomes "siauliai".
 */
package app.text

fun String.toAsciiLatin(): String =
    lowercase()
        .replace("ą", "a")
        .replace("č", "c")
        .replace("ę", "e")
        .replace("ė", "e")
        .replace("į", "i")
        .replace("š", "s")
        .replace("ų", "u")
        .replace("ū", "u")
        .replace("ž", "z")
