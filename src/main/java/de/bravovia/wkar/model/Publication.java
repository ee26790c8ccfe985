/*
 * Holds one publication's fields, its issues in the order they are added, an active flag and a
 * thumbnail cached the same way as in Issue: getThumb decodes a bundled placeholder while img is
 * null, and loadThumb replaces it with the image from ImageService. getIssuesCountAsText turns the
 * issue count into German text for the list rows.
 */
package de.bravovia.wkar.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import de.bravovia.wkar.R;
import de.bravovia.wkar.service.ImageService;

import java.util.ArrayList;

public class Publication {
    public Integer PUBLICATION_ID;
    public Integer CUSTOMER_ID;
    public String TITLE;
    public String THUMB;
    public String BASEDIR;
    public Bitmap img;
    /**
     * Starts false; JSONParser marks the first publication active, and setActivePublication leaves
     * at most one flagged.
     */
    public Boolean active = false;
    private Context context;
    private ArrayList<Issue> issues;
    private ImageService imgService;

    public Publication(Integer CUSTOMER_ID, Integer PUBLICATION_ID, String TITLE, String THUMB, String BASEDIR, Context context) {
        this.CUSTOMER_ID = CUSTOMER_ID;
        this.PUBLICATION_ID = PUBLICATION_ID;
        this.TITLE = TITLE;
        this.THUMB = THUMB;
        this.BASEDIR = BASEDIR;
        this.issues = new ArrayList<Issue>();
        this.context = context;
        Log.v("NWZPlus", "Publication Contructor: " + this.TITLE);
    }

    public void addIssue(Issue issue) {
        this.issues.add(issue);
    }

    /**
     * Returns the live list, so changes made by the caller alter getIssuesCount and the count
     * text.
     */
    public ArrayList<Issue> getIssues() {
        return this.issues;
    }

    public String getTitle() {
        return TITLE;
    }

    public Integer getPublicationId() {
        return PUBLICATION_ID;
    }

    public Bitmap getThumb() {
        if (img == null) {
            img = BitmapFactory.decodeResource(context.getResources(), R.drawable.dummy);
        }
        return img;
    }

    public void loadThumb() {
        Log.v("NWZplus", "Publication getThumb()");
        imgService = ImageService.getInstance(context);
        img = imgService.getImage(this.BASEDIR, this.THUMB);
    }

    public Integer getIssuesCount() {
        return this.issues.size();
    }

    /**
     * For example 0 issues give "keine Ausgaben", 1 gives "1 Ausgabe" and 3 give "3 Ausgaben".
     */
    public String getIssuesCountAsText() {
        String res;
        if (issues.size() == 0) {
            res = "keine Ausgaben";
        } else if (issues.size() == 1) {
            res = "1 Ausgabe";
        } else {
            res = issues.size() + " Ausgaben";
        }
        return res;
    }

    @Override
    public String toString() {
        // Used in JSONParser's log output; a publication titled Foo with id 7 prints as "Foo - 7".
        return this.TITLE + " - " + this.PUBLICATION_ID;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Boolean getActive() {
        return this.active;
    }
}
