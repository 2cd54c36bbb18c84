/*
 * Reflective, recursive check of required message fields. A caller passes a deserialized response
 * and gets InvalidInputException if any required field is missing. A null message throws
 * NullPointerException at getClass.
 */
package com.pelvinex.cbp.external.common;

import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.InvalidInputException;

import java.lang.reflect.Field;

/**
 * Checks the fields of a message that carry {@link NullValueValidate}: each must be non-null and,
 * for a string, non-empty. The value of a checked field that is itself a message is checked the
 * same way.
 */
public final class NullAndEmptyValueValidator
{
  private NullAndEmptyValueValidator() {}
  
  /**
   * @throws InvalidInputException (INVALID_INPUT_FIELDS) for the first annotated field that is
   *         null or empty
   */
  public static void processAnnotations(Object message)
  {
    // getDeclaredFields returns only the class's own fields, so an annotation on an inherited
    // field is never checked.
    for (Field field : message.getClass().getDeclaredFields())
    {
      if (!field.isAnnotationPresent(NullValueValidate.class)) {
        continue;
      }
      // Needed because the message fields are private.
      field.setAccessible(true);
      Object value;
      try
      {
        value = field.get(message);
      }
      catch (IllegalAccessException e)
      {
        throw new IllegalStateException(e);
      }
      if (value == null || (value instanceof String && ((String)value).isEmpty())) {
        throw new InvalidInputException(SDKErrorType.INVALID_INPUT_FIELDS);
      }
      // Recurses into non-string values. For example, ReplenishODAResponse checks odaData, then
      // its iccPubKeyCert, then that certificate's string. A list value is walked as a List
      // object, not element by element.
      if (!(value instanceof String)) {
        processAnnotations(value);
      }
    }
  }
}
