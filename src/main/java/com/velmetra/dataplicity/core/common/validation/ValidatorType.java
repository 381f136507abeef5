/*
 * Names validator kinds with fixed string keys. As interface fields they are implicitly public,
 * static and final, so any class can read them without an instance, and each key is told apart
 * only by its exact string value.
 */
package com.velmetra.dataplicity.core.common.validation;

public interface ValidatorType {
    public static final String DECIMAL_NUMBER = "decimal_number";
    public static final String EMAIL = "email";
    public static final String EMAIL_SANITY = "email_sanity";
    public static final String INTEGER_NUMBER = "integer_number";
    public static final String REQUIRED = "required";
    public static final String UNSIGNED_DECIMAL_NUMBER = "usigned_decimal_number";
}
