/*
 * Declares an empty final class with no fields or methods.
 */
package cc.midetor.app;

public final class RouteCheck$$ExternalSyntheticBackport0 {
}
