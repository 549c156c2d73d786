/*
 * Preference row that shows an icon taken from layout attributes and lets code replace it later.
 * The constructor reads the drawable at index 0 of the WallpaperIds.primaryIcons attribute set.
 * setIcon stores a new drawable and calls notifyChanged only when it differs. onBindView puts the
 * current icon into the row's ImageView.
 */
package com.bradavex.tornadolivewallpaper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import wallpaper.core.WallpaperIds;

public class IconPreferenceScreen extends Preference {
    private Drawable icon;

    public IconPreferenceScreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The preference_icon layout is where onBindView looks for the R.id.icon ImageView.
        setLayoutResource(R.layout.preference_icon);
        TypedArray array = context.obtainStyledAttributes(attrs, WallpaperIds.primaryIcons, defStyle, 0);
        icon = array.getDrawable(0);
        // The TypedArray is returned to the pool once the drawable has been taken; the drawable
        // stays in the field.
        array.recycle();
    }

    @Override
    public final Drawable getIcon() 
	{
        return icon;
    }

	@Override
    public final void setIcon(Drawable drawable) 
	{
        // Handles two cases: clearing an icon that was set, and setting one that equals() reports
        // as different. Setting null over null, or an equal drawable, does nothing and triggers no
        // rebind.
        if ((drawable == null && icon != null) || (drawable != null && !drawable.equals(icon))) 
		{
            this.icon = drawable;
            notifyChanged();
        }
    }

    @Override
    public final void onBindView(View view) 
	{
        super.onBindView(view);
        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        // If the layout has no R.id.icon view, binding still finishes, just without an icon.
        if (imageView != null)
            imageView.setImageDrawable(icon);
    }
}
