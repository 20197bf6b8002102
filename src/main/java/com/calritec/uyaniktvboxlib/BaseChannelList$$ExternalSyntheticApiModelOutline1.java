/*
 * Declares an empty abstract class in this package, with no fields or methods.
 */
package com.calritec.uyaniktvboxlib;

public abstract class BaseChannelList$$ExternalSyntheticApiModelOutline1 {
}
