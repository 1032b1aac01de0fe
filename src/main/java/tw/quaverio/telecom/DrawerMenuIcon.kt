package tw.quaverio.telecom

/**
 * Private to this file, so only code here can use it.
 */
internal enum class DrawerMenuIcon {
    GLOBE,
    KEY,
    SHIELD,
    LIGHTNING
}
