package com.teldatro.kernel.shared;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * marks public methods & classes that are only used in test. &lt;br/>
 * called from java test code. &lt;br/>
 * defaults to same visibility to the annotated entity if &lt;br/> no test code perspective visibility has declared. &lt;br/>
 */
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.CLASS)
public @interface OnlyTest {
	
	
}
