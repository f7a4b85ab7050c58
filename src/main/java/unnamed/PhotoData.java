/*
 * Holds a photo's id, title, owner and two flags. Equality and hashing use only the id, so two
 * entries with the same id count as the same photo.
 */
package unnamed;

/** Lightweight information corresponding to a photo. */
public final class PhotoData
{
    public int id;
    public String title, owner;

    public boolean flagged = false, favorite = false;

    public PhotoData(int id, String title, String owner)
    {
        this.id = id;
        this.title = title;
        this.owner = owner;
    }

    public final boolean equals(Object obj)
    {
        return obj instanceof PhotoData ? ((PhotoData) obj).id == id : false;
    }

    public final int hashCode()
    {
        return id;
    }
}
