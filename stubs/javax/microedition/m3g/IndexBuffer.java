/*
 * Stand-in for the M3G renderer (JSR-184): the base of triangle index lists.
 */
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
