/*
 * A queued job that downloads one photo at a given size through a Streamer, decodes it into an
 * Image and passes it to m_callback. The request URL is the shared base plus width, height, photo
 * id and resample parameters, with square=1 added when width equals height. The dimensions come
 * from Photo for the size code. The job is also the ImageSink registered with its Streamer:
 * setDimensions forwards directly, while setImage forwards and sets m_cancelled, so run() will not
 * deliver a second image. Two jobs are equal when both the photo id and the size match.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Job that downloads a single image and hands it to a callback.
public final class QueuedImage extends Job implements ImageSink 
{
    public ImageSink    m_callback;
    public int          m_flickrId;
    public int          m_size;
    public int          m_width;
    public int          m_height;
    private boolean     m_cancelled = false;
    
    /**
     * Built once in the static initializer and shared by every job.
     */
    private static String   m_baseUrl;
    
    private Streamer    m_submitter;
    
    // Initialize shared constants
    static 
    {
        StringBuffer urlBuffer = new StringBuffer();
        AppModel.getInstance();
        
        urlBuffer.append("http://photos.example/services/rest/v1/");
        urlBuffer.append("downloadimage.php?");
        m_baseUrl = urlBuffer.toString();
    }
    
    public QueuedImage(ImageSink in_callback, int in_photoId, int in_size) 
    {
        m_callback = in_callback;
        m_flickrId = in_photoId;
        m_size = in_size;
        
        m_width = Photo.getWidth(m_size);
        m_height = Photo.getHeight(m_size);
    }

    // private helper to build the image download request URL
    private String buildUrl()
    {
        String requestUrl;
        requestUrl = "width=" + m_width + "&" + "height=" + m_height;
        requestUrl += "&flickrid=" + m_flickrId;
        requestUrl += "&resample=1";
        
        if (m_width == m_height) 
        {
            // Request a square thumbnail
            requestUrl += "&square=1";
        }
        return m_baseUrl + requestUrl;
    }

    /**
     * Jobs match on photo id and size code; the callback is ignored.
     */
    public final boolean equals(Object item) 
    {
        if (item instanceof QueuedImage)
        {
            if (m_flickrId == ((QueuedImage)item).m_flickrId 
                    && m_size == ((QueuedImage)item).m_size) 
            {
                return true;
            }
            else 
            {
                return false;
            }
        } 
        else 
        {
            return false;
        }
    }

    public final String toString() 
    {
        // Used as a key of the form id_width_height.
        return m_flickrId + "_" + m_width + "_" + m_height;
    }
    
    // Wrapped callback interface; once an image was set, the download result is not delivered
    public final void setImage(int in_size, Image in_image) 
    {
        m_cancelled = true;
        m_callback.setImage(in_size, in_image);
    }

    public final void setDimensions(int in_size, int in_dimension) 
    {
        m_callback.setDimensions(in_size, in_dimension);
    }

    // Download the image and pass it to the callback unless an image was already set
    public final void run() 
    {
        InputStream in_stream = null;
        
        // The Streamer is created on the first run and kept for later runs, with this job
        // registered as its listener for the size.
        if (m_submitter == null) 
        {
            m_submitter = new Streamer(true, false);
            m_submitter.setListener(m_size, this);
        }
        
        try 
        {
            String requestUrl = buildUrl();
            
            DebugLog.log("QueuedImage start: " + requestUrl, 3, DebugLog.CAT_JOB);
            
            // request the input stream thru getInputStream
            in_stream = m_submitter.getInputStream(requestUrl);
            
            Image image = null;
            // Skipped when setImage has already been called on this job, so the callback does not
            // receive a second image.
            if (!m_cancelled) 
            {
                if (in_stream != null) 
                {
                    // A null stream still reaches the callback, with a null image.
                    image = Image.createImage(in_stream);
                }
                // callback
                this.m_callback.setImage(m_size, image);
            }
        }
        catch (Exception ex) 
        {
            // Failures are logged, and the callback is not called.
            ex.printStackTrace();
            DebugLog.log("ImageCacheRunner error: " + ex.toString() + " " + m_flickrId, 1);
        } 
        finally 
        {
            // The Streamer is closed, and the stream too when one was obtained; errors while
            // closing the stream are ignored.
            m_submitter.close();
            if (in_stream != null) 
            {
                try 
                {
                    in_stream.close();
                } 
                catch (Exception ex) 
                { }
            }
        }
    }
}
