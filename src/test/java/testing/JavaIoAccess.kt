package testing

import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

/**
 * Opens java.io to the class path at run time, as `--add-opens java.base/java.io=ALL-UNNAMED` on
 * the test JVM would: Robolectric moves `FileDescriptor.fd` when a ParcelFileDescriptor closes,
 * which every ContentResolver stream does. Drop this once the surefire argLine carries the flag.
 */
object JavaIoAccess {

    @Suppress("DEPRECATION")
    fun open() {
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe")
            .apply { isAccessible = true }
            .get(null) as sun.misc.Unsafe
        val field = MethodHandles.Lookup::class.java.getDeclaredField("IMPL_LOOKUP")
        val lookup = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as MethodHandles.Lookup
        lookup.findVirtual(Module::class.java, "implAddOpensToAllUnnamed", MethodType.methodType(Void.TYPE, String::class.java))
            .invoke(Any::class.java.module, "java.io")
    }
}
