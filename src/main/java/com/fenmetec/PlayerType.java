/*
 * Holds a single value, so every podcast track plays one way.
 */
package com.fenmetec;

/**
 * How podcast tracks are played: STREAM plays them from the network.
 */
enum PlayerType {
    STREAM
}
