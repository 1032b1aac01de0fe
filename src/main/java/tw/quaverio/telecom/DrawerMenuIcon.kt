package tw.quaverio.telecom

/**
 * Private to this file, so only code here can use it.
 */
private enum class DrawerMenuIcon {
    GLOBE,
    KEY,
    SHIELD,
    LIGHTNING
}
