package tw.quaverio.telecom

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The nullable Int and Boolean are forwarded unchanged to clearDatabase.
 */
internal class ClearDatabaseFunction(receiver: Any) : FunctionReferenceImpl(2, receiver, MainViewModel::class.java, "clearDatabase", "clearDatabase(Ljava/lang/Integer;Z)V", 0), Function2<Int?, Boolean, Unit> {
    override fun invoke(p0: Int?, p1: Boolean) = (receiver as MainViewModel).clearDatabase(p0, p1)
}
