/*
 * Declares a public class with no fields, constructors or methods of its own.
 */
package com.zalnodor.scamp.audio;

public class JSpeexFileWriter {
}
