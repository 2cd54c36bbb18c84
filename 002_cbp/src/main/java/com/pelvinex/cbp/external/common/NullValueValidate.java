package com.pelvinex.cbp.external.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a message field that must be present: NullAndEmptyValueValidator rejects the message
 * when the field is null or an empty string.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NullValueValidate
{
}
