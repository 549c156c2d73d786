/*
 * ListPreference whose choice dialog shows a picture beside each entry. At construction it reads a
 * string array of file paths and turns each path into a drawable resource id; the array is named
 * by the last attribute of the WallpaperIds.secondaryIcons set. When the dialog is built, the
 * entries and those ids go to ImageListAdapter in the same order, so entry i gets icon i.
 */
package com.bradavex.tornadolivewallpaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import wallpaper.core.ImageListAdapter;
import wallpaper.core.WallpaperIds;

public class ImageListPreference extends ListPreference 
{
    private int[] iconResIds = null;

    public ImageListPreference(Context context, AttributeSet attrs) 
	{
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, WallpaperIds.secondaryIcons);
        // getIndexCount() - 1 picks the attribute at the last index that was found in the XML.
        String[] strValues = context.getResources().getStringArray(array.getResourceId(array.getIndexCount() - 1, -1));
        iconResIds = new int[strValues.length];
        for (int i = 0; i < strValues.length; i++) 
		{
            // Resource name between the last '/' prefix part and the file extension
            String drawable = strValues[i].substring(
					strValues[i].indexOf('/') + 1,
					strValues[i].lastIndexOf('.')
			);
            // The name runs from just after the first '/' to the last '.': "res/drawable/foo.png"
            // gives "drawable/foo". getIdentifier resolves that with a null type because the name
            // already carries the type. An unknown name gives 0.
            iconResIds[i] = context
					.getResources()
					.getIdentifier(drawable, null, context.getPackageName());
        }

        array.recycle();
    }

	@Override
    protected final void onPrepareDialogBuilder(AlertDialog.Builder builder) 
	{
        findIndexOfValue(this
				.getSharedPreferences()
				.getString(getKey(), "1"));

        // Passing this as the click listener lets ListPreference handle the tapped index as it
        // normally would.
        builder.setAdapter(
				new ImageListAdapter(
						getContext(),
						getEntries(),
						iconResIds
				),
				this
		);

        super.onPrepareDialogBuilder(builder);
    }
}
