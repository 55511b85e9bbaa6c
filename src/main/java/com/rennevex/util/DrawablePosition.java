package com.rennevex.util;

/**
 * Position of a drawable relative to its view.
 */
public enum DrawablePosition {TOP, BOTTOM, LEFT, RIGHT}
