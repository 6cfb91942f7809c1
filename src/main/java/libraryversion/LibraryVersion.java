/*
 * Holds a library name and version pair that must not be null. The pair is compared and hashed by
 * value so that equal pairs collapse within a set.
 */
package libraryversion;

import javax.annotation.Nonnull;

final class LibraryVersion {

    /** The reported library name. */
    private final String libraryName;

    /** The reported version. */
    private final String version;

    /**
     * Each argument is checked before its field is assigned. A null name therefore throws before
     * the version is looked at.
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
    public String getLibraryName() {
        return libraryName;
    }

    @Nonnull
    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "LibraryVersion{" + "libraryName=" + libraryName + ", version=" + version + "}";
    }

    @Override
    public boolean equals(Object o) {
        // An identity match returns true at once, without comparing any strings.
        if (o == this) {
            return true;
        }
        // Any LibraryVersion with an equal name and version compares equal, because fields are
        // read through getLibraryName() and getVersion().
        if (o instanceof LibraryVersion) {
            LibraryVersion that = (LibraryVersion) o;
            return (this.libraryName.equals(that.getLibraryName()))
                    && (this.version.equals(that.getVersion()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the two string hashes in with the multiplier 1000003, letting int overflow wrap.
        // Because the name is mixed in before the version, swapping them usually yields a
        // different hash.
        int h = 1;
        h *= 1000003;
        h ^= libraryName.hashCode();
        h *= 1000003;
        h ^= version.hashCode();
        return h;
    }

}
