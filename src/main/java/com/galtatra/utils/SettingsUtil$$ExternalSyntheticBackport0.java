/*
 * Declares an empty, final class with no fields or methods in this package.
 */
package com.galtatra.utils;

public final class SettingsUtil$$ExternalSyntheticBackport0 {}
