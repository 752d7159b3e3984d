/*
 * Concrete properties type with no additions, so every setting starts null or false.
 */
package taldelin.config;

public class DefaultTaldeLinProperties extends AbstractTaldelinProperties {

}
