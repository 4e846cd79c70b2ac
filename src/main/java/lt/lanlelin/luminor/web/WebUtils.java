/*
 * An empty holder class whose private constructor blocks any instances.
 */
package lt.lanlelin.luminor.web;

public final class WebUtils {

    private WebUtils() {
    }

}
