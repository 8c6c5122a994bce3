package welratec.model.xmlmodels

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * One <stream> of the stat page. The page marks a stream that is publishing with an empty
 * <active/> element, so active is non-null exactly when that element is present.
 */
@Root(name = "stream", strict = false)
class Stream {
    @field:Element(name = "name", required = false)
    var name: String? = null

    @field:Element(name = "active", required = false)
    var active: Active? = null

    @Root(name = "active", strict = false)
    class Active
}
