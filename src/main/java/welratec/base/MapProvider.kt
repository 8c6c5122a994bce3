/*
 * Enumerates two map providers, one for Google and one for OSM.
 */
package welratec.base

enum class MapProvider {
    MAP_PROVIDER_GOOGLE,
    MAP_PROVIDER_OSM,
}
