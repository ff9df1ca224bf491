/*
 * Maps a navigation type string to its enum constant, falling back to NATIVE for any unrecognised
 * value.
 */
package com.example.flutter_scaffold

/**
 * 各种跳转网页的方式
 */
enum class NavigateType(val type: String) {
    NATIVE("NATIVE"),
    WEB("WEB");

    companion object {
        fun fromType(type: String): NavigateType {
            return values().firstOrNull { it.type == type } ?: NATIVE
        }
    }
}
