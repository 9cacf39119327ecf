/*
 * Declares an empty public class with no members.
 */
package com.lanranex;

public class DataBindingTriggerClass { }
