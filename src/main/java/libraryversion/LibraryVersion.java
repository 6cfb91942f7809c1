package libraryversion;

import javax.annotation.Nonnull;

import libraryversion.f_2;

final class LibraryVersion extends f_2 {

    /** The reported library name. */
    private final String libraryName;

    /** The reported version. */
    private final String version;

    /**
     * Both fields are checked for null here, so equals, hashCode and the getters never see null.
     */
    LibraryVersion(String libraryName, String version) {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.libraryName = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.version = version;
    }

    @Nonnull
    @Override
    public String b() {
        return libraryName;
    }

    @Nonnull
    @Override
    public String c() {
        return version;
    }

    @Override
    public String toString() {
        return "LibraryVersion{" + "libraryName=" + libraryName + ", version=" + version + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any f_2 with an equal name and version compares equal, whatever its class, because
        // fields are read through b() and c().
        if (o instanceof f_2) {
            f_2 that = (f_2) o;
            return (this.libraryName.equals(that.b()))
                    && (this.version.equals(that.c()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the name, then the version, with the multiplier 1000003, so swapping them changes
        // the hash.
        int h = 1;
        h *= 1000003;
        h ^= libraryName.hashCode();
        h *= 1000003;
        h ^= version.hashCode();
        return h;
    }

}
