/*
 * Empty interface declaring no methods, so implementing it adds no obligations.
 */
package app.ui;

public interface Marker2
{
}
