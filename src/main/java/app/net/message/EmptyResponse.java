/*
 * Response type with no fields beyond the base status and error fields.
 */
package app.net.message;

public class EmptyResponse extends Response  {
}
