/*
 * Keeps the lowercase strings that are sent apart from the uppercase enum names.
 */
package com.bravovel.meetix

/** value is what registration sends as "gender". */
enum class Gender(val value: String) {
    MALE("male"), FEMALE("female")
}
