/*
 * Declares no members, so implementing it adds no methods.
 */
package app.view;

public interface ViewContract {

}
