/*
 * Maps an rtmp-rooted XML document to its server element, skipping unknown elements because strict
 * is false.
 */
package welratec.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root
import welratec.model.xmlmodels.Server

@Root(name = "rtmp", strict = false)
class ChannelStatusXML {
    @field:Element(name = "server")
    var server: Server? = null
}
