package unnamed;

/** Lightweight information corresponding to a photo. */
public final class PhotoData
{
    public int id;
    public String title, url;

    public boolean flagged = false, viewed = false;

    public PhotoData(int id, String title, String url)
    {
        this.id = id;
        this.title = title;
        this.url = url;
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
