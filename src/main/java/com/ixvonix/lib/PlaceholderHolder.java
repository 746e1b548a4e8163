/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.ixvonix.lib;

public class PlaceholderHolder {
}
