package unnamed;

/** Lightweight information corresponding to a photo. */
public final class Photo2
{
    public int id;
    public String title, url;

    public boolean flagged = false, viewed = false;

    public Photo2(int id, String title, String url)
    {
        this.id = id;
        this.title = title;
        this.url = url;
    }

    public final boolean equals(Object obj)
    {
        return obj instanceof Photo2 ? ((Photo2) obj).id == id : false;
    }

    public final int hashCode()
    {
        return id;
    }
}
