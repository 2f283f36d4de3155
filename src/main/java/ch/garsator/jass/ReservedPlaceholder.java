/*
 * Declares an empty final class with no members.
 */
package ch.garsator.jass;

public final class ReservedPlaceholder {}
