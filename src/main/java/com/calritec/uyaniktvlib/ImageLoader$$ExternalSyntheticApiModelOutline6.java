/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.calritec.uyaniktvlib;

public abstract class ImageLoader$$ExternalSyntheticApiModelOutline6 {}
