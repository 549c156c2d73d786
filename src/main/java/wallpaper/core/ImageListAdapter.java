/*
 * List adapter that draws each entry as an image beside its text. For every position, getView
 * inflates the listitem layout, sets the image from resourceIds at the same index, and sets the
 * label from the entry text.
 */
package wallpaper.core;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradavex.tornadolivewallpaper.R;

public final class ImageListAdapter extends ArrayAdapter 
{
    private int[] resourceIds;

    public ImageListAdapter(Context context, CharSequence[] charSequences, int[] resourceIds) 
	{
        // resourceIds needs at least as many elements as charSequences, because getView indexes
        // both with the same pos.
        super(context, R.layout.listitem, charSequences);
        this.resourceIds = resourceIds;
    }

    @Override
    public final View getView(int pos, View convertView, ViewGroup parent) 
	{
        // convertView is never reused, so each call inflates a fresh row. The cast requires the
        // adapter's context to be an Activity.
        View view = ((Activity) getContext())
				.getLayoutInflater()
				.inflate(R.layout.listitem, parent, false);

        ((ImageView) view.findViewById(R.id.image)).setImageResource(resourceIds[pos]);
        ((TextView) view.findViewById(R.id.check)).setText((CharSequence) getItem(pos));

        return view;
    }
}
