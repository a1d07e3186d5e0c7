// Part of the stand-in layout renderer (layoutlib.jar): the context that views are built with.
package android.content;

/**
 * Declares no members, unlike Android's Context with its resources and services.
 */
public abstract class Context {
}
