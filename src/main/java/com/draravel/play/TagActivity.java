/*
 * Base for tag-editing screens. It sets the title, turns off casting, clears the window background
 * after immersive setup and closes the screen on the Up button. It also offers a writeTag helper
 * and two wrappers around the save button, and both wrappers do nothing until a subclass assigns
 * saveButton.
 */
package com.draravel.play;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.MenuItem;
import android.view.Window;

import unnamed.R;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public abstract class TagActivity extends MusicActivity {

    /**
     * Never assigned here; while it is null, showSaveButton and updateNetworkState are no-ops.
     */
    protected FloatingActionButton saveButton;

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setTitle(R.string.edit_tags_uppercase);
    }

    /**
     * Determine to update an existing field or add a new field with the specific value.
     *
     * @param tags  Tags object
     * @param field Field to be updated
     * @param value New value
     * @throws TagException If the tag lib throw an exception
     */
    protected final void writeTag(Tag tags, FieldKey field, String value) throws TagException {
        // Uses setField when the field is already present and addField otherwise, so callers need
        // not check; any TagException from the tag library reaches the caller.
        if (tags.hasField(field)) {
            tags.setField(field, value);
        } else {
            tags.addField(field, value);
        }
    }

    @Override
    protected boolean isCastEnabled() {
        return false;
    }

    @Override
    protected final void setImmersiveMode() {
        // The base immersive setup runs first, and only then is the background cleared.
        super.setImmersiveMode();
        Window window = getWindow();
        // Clear the window background
        if (window != null) {
            window.setBackgroundDrawable(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        // Only home is acted on, yet true is returned for every item, so all options are reported
        // as consumed here.
        switch (aItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return true;
    }

    protected final void showSaveButton() {
        if (saveButton != null) {
            saveButton.show();
        }
    }

    protected final void updateNetworkState() {
        if (saveButton != null) {
            saveButton.hide();
        }
    }
}
