/*
 * Declares an empty class in the serializer package; it has no fields or methods.
 */
package com.ixdevio.json_serializers;

public class JsonWriterItem {
}
