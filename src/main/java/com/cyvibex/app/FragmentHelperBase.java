/*
 * Declares an empty abstract base class with no members or behavior.
 */
package com.cyvibex.app;

public abstract class FragmentHelperBase {
}
