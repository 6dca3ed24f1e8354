package eu.mc.sync.update;

/**
 * The newest release of MC-Sync published on Modrinth that this Minecraft version and mod loader
 * can use, as far as the mod knows.
 */
public final class AvailableUpdate {

    /**
     * Built by ModrinthCatalog.toUpdate only with a parsed version and a non-blank, trimmed file
     * name.
     */
    private final ModVersion version;
    private final String fileName;

    public AvailableUpdate(ModVersion version, String fileName) {
        this.version = version;
        this.fileName = fileName;
    }

    public ModVersion getVersion() {
        return version;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return "MC-Sync " + version + " (" + fileName + ")";
    }
}
