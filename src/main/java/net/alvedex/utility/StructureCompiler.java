/*
 * Declares an empty public utility class with no fields or methods.
 */
package net.alvedex.utility;

public class StructureCompiler {
}
