/*
 * Lists Java modifier keywords as constants that ModifierSpec annotations use to name modifiers.
 */
package meta;

public enum ModifierKind {
   PUBLIC, PROTECTED, PRIVATE, ABSTRACT, DEFAULT, STATIC, FINAL, TRANSIENT, VOLATILE, SYNCHRONIZED, NATIVE, STRICTFP;
}
