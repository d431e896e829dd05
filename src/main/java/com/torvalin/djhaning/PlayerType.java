/*
 * Enumerates player kinds; STREAM is its single constant.
 */
package com.torvalin.djhaning;

public enum PlayerType {
    STREAM
}
