/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.zenvinex.service.data;

public class PlaceholderType {
}
