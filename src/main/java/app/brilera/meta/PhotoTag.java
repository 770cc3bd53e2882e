/*
 * Empty marker interface; it declares no methods or constants.
 */
package app.brilera.meta;

public interface PhotoTag {

}
