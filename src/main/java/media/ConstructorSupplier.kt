package media

import extractor.Extractor
import java.lang.reflect.Constructor

/** Finds an optional extension's extractor constructor by class name. */
class ConstructorSupplier(private val className: String, private vararg val parameterTypes: Class<*>) {
    /** Throws ClassNotFoundException while the extension is absent. */
    fun getConstructor(): Constructor<out Extractor> =
        Class.forName(className).asSubclass(Extractor::class.java).getConstructor(*parameterTypes)
}
