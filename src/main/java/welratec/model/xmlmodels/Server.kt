package welratec.model.xmlmodels

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * The <server> element of the streaming server's stat page: its applications, each with the
 * streams it is publishing under <live>.
 */
@Root(name = "server", strict = false)
class Server {
    @field:ElementList(inline = true, entry = "application", type = Application::class, required = false)
    var application: List<Application>? = null

    @Root(name = "application", strict = false)
    class Application {
        @field:Element(name = "name", required = false)
        var name: String? = null

        @field:Element(name = "live", required = false)
        var live: Live? = null
    }

    @Root(name = "live", strict = false)
    class Live {
        @field:ElementList(inline = true, entry = "stream", type = Stream::class, required = false)
        var stream: List<Stream>? = null
    }
}
