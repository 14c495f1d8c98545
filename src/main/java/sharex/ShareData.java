/*
 * A serializable bundle of share fields. putToIntent copies only title, content, imgPath, url and
 * type into intent extras under keys with the same names. The other fields are not put on the
 * intent.
 */
package sharex;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public final class ShareData implements Serializable {

    private static final long serialVersionUID = 1;
    public String title;
    public String content;
    public String imgPath;
    public String url;
    public int type;

    public String source;
    public String summary;
    public int flags = 0;
    public boolean showDialog = false;
    public ArrayList<String> tags;
    public boolean pinned = false;
    public Map extras;


    public final void putToIntent(Intent intent) {
        intent.putExtra("title", this.title);
        intent.putExtra("content", this.content);
        intent.putExtra("imgPath", this.imgPath);
        intent.putExtra("url", this.url);
        intent.putExtra("type", this.type);
    }


}
