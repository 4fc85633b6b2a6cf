/*
 * Value types for attributes; UserAttributes stores the constant's name(), such as "DATE", in the
 * attribute_type column.
 */
package app.analytics.attributes;

/**
 * The type an attribute value is sent as; the user_attribute table stores its name.
 */
public enum AttributeType {
    STRING,
    BOOLEAN,
    INTEGER,
    LONG,
    DOUBLE,
    FLOAT,
    BIG_DECIMAL,
    DATE
}
