package tw.quaverio.telecom

/**
 * The nullable Int and Boolean are forwarded unchanged to clearDatabase.
 */
internal class ClearDatabaseFunction(private val receiver: Any) : Function2<Int?, Boolean, Unit> {
    override fun invoke(p0: Int?, p1: Boolean) = (receiver as MainViewModel).clearDatabase(p0, p1)
}
