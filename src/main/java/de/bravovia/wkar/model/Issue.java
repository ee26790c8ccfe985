/*
 * Holds one issue's fields as parsed by JSONParser and a cached thumbnail bitmap. getThumb falls
 * back to a bundled placeholder image until loadThumb replaces img with the picture ImageService
 * returns for BASEDIR and THUMB, so callers see the placeholder until loadThumb has run.
 */
package de.bravovia.wkar.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import de.bravovia.wkar.R;
import de.bravovia.wkar.service.ImageService;

public class Issue {

    public Integer ISSUE_ID;
    public String TITLE;
    public String THUMB;
    public String URL;
    public String BASEDIR;
    public String DATE;
    public Bitmap img;
    private Context context;
    private ImageService imgService;

    public Issue(Integer ISSUE_ID, String TITLE, String THUMB, String URL, String BASEDIR, String DATE, Context context) {
        this.ISSUE_ID = ISSUE_ID;
        this.TITLE = TITLE;
        this.THUMB = THUMB;
        this.URL = URL;
        this.BASEDIR = BASEDIR;
        this.DATE = DATE;
        this.context = context;
        Log.v("NWZPlus", "Issue Contructor: " + this.TITLE);
    }

    public String getTitle() {
        return TITLE;
    }

    public Integer getIssueID() {
        return ISSUE_ID;
    }

    public String getUrl() {
        return URL;
    }

    public String getDate() {
        return DATE;
    }

    /**
     * The placeholder is decoded once and cached in img; if loadThumb later stores null, the next
     * call decodes it again.
     */
    public Bitmap getThumb() {
        if (img == null) {
            img = BitmapFactory.decodeResource(context.getResources(), R.drawable.dummy);
        }
        return img;
    }

    /**
     * Overwrites whatever getThumb cached, so the next getThumb returns the loaded image instead
     * of the placeholder.
     */
    public void loadThumb() {
        Log.v("NWZplus", "Publication getThumb()");
        imgService = ImageService.getInstance(context);
        img = imgService.getImage(this.BASEDIR, this.THUMB);
    }
}
